/*
 * Combines WorkManager's tagged sync work infos and the repository manager's unsynced object ids
 * into one SyncStatus value. Each source callback rebuilds the current value through newBuilder(),
 * so fields set by one source survive updates from the other, and both reload the last complete
 * sync timestamp. Setup runs on the main thread, posting there when constructed elsewhere, because
 * setValue and addSource must be called on it. The value stays null until then.
 */
package com.zendelix.sdk.api.sync.workmanager.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MediatorLiveData
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus

/**
 * @suppress
 */
public class SyncStatusLiveData(private val context: Context) : MediatorLiveData<SyncStatus?>() {

    init {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            init()
        } else {
            Handler(Looper.getMainLooper()).post {
                init()
            }
        }
    }

    private fun init() {
        value = SyncStatus.builder()
            .lastCompleteSyncTimestamp(SyncManager.getInstance(context).loadLastCompleteSyncTimestamp())
            .build()

        val syncProgressLiveData = WorkManager.getInstance(context)
            .getWorkInfosByTagLiveData(SyncManager.WORK_TAG)
        addSource(syncProgressLiveData) { workInfoList ->
            var workInfo: WorkInfo? = workInfoList.find { it.state == WorkInfo.State.RUNNING }
            if (workInfo == null) {
                workInfo = workInfoList
                    .filter { it.state.isFinished }
                    .maxByOrNull { it.outputData.getLong("end_millis", 0L) }
            }
            if (workInfo == null) return@addSource

            // Finished work reports through its output data, running work through its progress
            // data.
            val data = if (workInfo.state.isFinished) workInfo.outputData else workInfo.progress

            value = (value?.newBuilder() ?: SyncStatus.builder())
                .running(!workInfo.state.isFinished)
                .syncError(data.getSyncError("sync_error"))
                .queriedRepositories(data.getRepositoryTypes("queried_repository_types"))
                .currentRepositories(data.getRepositoryTypes("current_repository_types"))
                .doneRepositories(data.getRepositoryResults("repository_results").keys.toList())
                .lastCompleteSyncTimestamp(SyncManager.getInstance(context).loadLastCompleteSyncTimestamp())
                .build()
        }

        val unsyncedObjectsLiveData = RepositoryManager.instance(context).unsyncedObjectsLiveData
        addSource(unsyncedObjectsLiveData) { unsyncedObjects ->
            value = (value?.newBuilder() ?: SyncStatus.builder())
                .unsyncedObjectIds(unsyncedObjects)
                .lastCompleteSyncTimestamp(SyncManager.getInstance(context).loadLastCompleteSyncTimestamp())
                .build()
        }
    }

}
