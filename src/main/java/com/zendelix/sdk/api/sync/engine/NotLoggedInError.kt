/*
 * Sync error that asSyncError produces by default; unmessaged it reads as login required.
 */
package com.zendelix.sdk.api.sync.engine

public class NotLoggedInError internal constructor(
    message: String? = null,
) : SyncError(message)
