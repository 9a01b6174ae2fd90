package com.zendelix.sdk.api.sync.engine

/**
 * Unknown error
 */
public class UnknownSyncError internal constructor(
    message: String? = null,
) : SyncError(message)
