/*
 * Sync error whose user message falls back to the sync-cancelled string.
 */
package com.zendelix.sdk.api.sync.engine

public class SyncCancelledError internal constructor(
    message: String? = null,
) : SyncError(message)
