/*
 * Sync error whose default user text depends on current network availability.
 */
package com.zendelix.sdk.api.sync.engine

public class NetworkError internal constructor(
    message: String? = null,
) : SyncError(message)
