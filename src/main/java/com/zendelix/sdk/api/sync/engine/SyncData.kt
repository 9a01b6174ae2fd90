package com.zendelix.sdk.api.sync.engine

/** The outcome of a repository's server call during a sync: the [data], or the [error] that stopped it. */
class SyncData<out T>(
    val data: T? = null,
    errorCode: SyncError? = null,
) {
    val error: SyncError? = errorCode
}
