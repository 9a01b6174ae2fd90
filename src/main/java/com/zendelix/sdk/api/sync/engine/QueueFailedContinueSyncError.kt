package com.zendelix.sdk.api.sync.engine

/**
 *
 * @property clearKey Whether the stored key should be cleared.
 */
public class QueueFailedContinueSyncError internal constructor(
    public val clearKey: Boolean,
    message: String? = null,
) : SyncError(message)
