/*
 * Sync error carrying only a message; userErrorMessage returns that message or null.
 */
package com.zendelix.sdk.api.sync.engine

public class CreateOnServerFailedError internal constructor(
    message: String? = null,
) : SyncError(message)
