/*
 * Sync error holding only a message; with none set, userErrorMessage returns null.
 */
package com.zendelix.sdk.api.sync.engine

public class FetchFromServerFailedError internal constructor(
    message: String? = null,
) : SyncError(message)
