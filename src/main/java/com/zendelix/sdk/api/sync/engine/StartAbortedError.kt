/*
 * Sync error with no resource fallback; userErrorMessage yields its message or null.
 */
package com.zendelix.sdk.api.sync.engine

public class StartAbortedError internal constructor(
    message: String? = null,
) : SyncError(message)
