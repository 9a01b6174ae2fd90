/*
 * Sync error with no default text, so userErrorMessage returns only its message.
 */
package com.zendelix.sdk.api.sync.engine

public class NeedsResyncError internal constructor(
    message: String? = null,
) : SyncError(message)
