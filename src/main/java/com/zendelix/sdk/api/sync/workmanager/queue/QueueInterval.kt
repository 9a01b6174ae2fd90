package com.zendelix.sdk.api.sync.workmanager.queue

/** When a [Queue] is synced: see [PeriodicInterval], [ImmediateInterval], [AfterSyncRepositoriesInterval]. */
sealed class QueueInterval

/** Sync right after objects are added. */
object ImmediateInterval : QueueInterval()

/** Sync after the repositories have been synced. */
object AfterSyncRepositoriesInterval : QueueInterval()
