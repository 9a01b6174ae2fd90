/*
 * Sync error with only a message, so userErrorMessage gives it or null.
 */
package com.zendelix.sdk.api.sync.engine

public class DeleteOnServerFailedError internal constructor(
    message: String? = null,
) : SyncError(message)
