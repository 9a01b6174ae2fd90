package com.zendelix.sdk.api.sync.engine

/**
 * Sync error for a failed update on the server; without a message userErrorMessage returns null.
 */
public class UpdateOnServerFailedError internal constructor(
    message: String? = null,
) : SyncError(message)
