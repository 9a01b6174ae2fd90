/*
 * Sync error from InvalidTokenException; without a message it reads as login required.
 */
package com.zendelix.sdk.api.sync.engine

public class InvalidTokenError internal constructor(
    message: String? = null,
) : SyncError(message)
