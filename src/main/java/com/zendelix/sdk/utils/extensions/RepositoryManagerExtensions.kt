package com.zendelix.sdk.utils.extensions

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.engine.SyncError

/**
 * Check if a sync has successfully synced the given repository.
 *
 * @param type The repository type to start the sync for.
 * @param callback The callback to fire on the main looper when the requested repositories
 * sync has finished. The callback is called with a request error or null if no error occurred.
 */
public fun RepositoryManager.requestSyncWithCallback(
    type: Repository.Type,
    callback: (SyncError?) -> Unit
) {
    requestSyncWithCallback(
        SyncTrigger.AUTOMATIC,
        type,
        false,
        callback
    )
}


public fun RepositoryManager.requestSyncWithCallback(
    types: List<Repository.Type>,
    callback: (SyncError?) -> Unit
) {
    requestSyncWithCallback(
        SyncTrigger.AUTOMATIC,
        types,
        false,
        callback
    )
}

public fun RepositoryManager.requestSyncWithCallback(
    syncTrigger: SyncTrigger,
    types: List<Repository.Type>,
    callback: (SyncError?) -> Unit
) {
    requestSyncWithCallback(
        syncTrigger,
        types,
        false,
        callback
    )
}

public fun RepositoryManager.requestSyncWithCallback(
    syncTrigger: SyncTrigger,
    type: Repository.Type,
    callback: (SyncError?) -> Unit
) {
    requestSyncWithCallback(
        syncTrigger,
        type,
        false,
        callback
    )
}

/**
 * Check if a sync has successfully synced the given repository.
 *
 * @param syncTrigger The trigger for creating the new sync.
 * @param type The repository type to start the sync for.
 * @param requestNewSync Request a new sync even if the current repositories sync is running.
 * @param callback The callback to fire on the main looper when the requested repositories
 * sync has finished. The callback is called with a request error or null if no error occurred.
 */
public fun RepositoryManager.requestSyncWithCallback(
    syncTrigger: SyncTrigger = SyncTrigger.AUTOMATIC,
    type: Repository.Type,
    requestNewSync: Boolean = false,
    callback: (SyncError?) -> Unit
) {
    requestSyncWithCallback(syncTrigger, listOf(type), requestNewSync, callback)
}

/**
 * Check if a sync has successfully synced the given repository.
 *
 * @param syncTrigger The trigger for creating the new sync.
 * @param types The repository types to start the sync for.
 * @param requestNewSync Request a new sync even if the current repositories sync is running.
 * @param callback The callback to fire on the main looper when the requested repositories
 * sync has finished. The callback is called with a request error or null if no error occurred.
 */
public fun RepositoryManager.requestSyncWithCallback(
    syncTrigger: SyncTrigger = SyncTrigger.AUTOMATIC,
    types: List<Repository.Type>,
    requestNewSync: Boolean = false,
    callback: (SyncError?) -> Unit
) {
    // All work runs on the main looper because the LiveData value and observer calls require the
    // main thread, and the callback is then delivered there too.
    Handler(Looper.getMainLooper()).post {
        val syncStatus = syncManager.syncStatusLiveData
        val requestedSyncStatus = syncStatus.value

        // When a new sync is wanted but one is still running, the call waits until the running
        // sync stops and then runs again once. That second call uses the default requestNewSync of
        // false, so it cannot loop.
        if (requestedSyncStatus != null && requestedSyncStatus.isRunning && requestNewSync) {
            syncStatus.observeForever(object : Observer<SyncStatus?> {
                override fun onChanged(value: SyncStatus?) {
                    if (value != null && !value.isRunning) {
                        syncStatus.removeObserver(this)
                        // The observer is removed before calling again, so the re-issued request
                        // is made only once.
                        requestSyncWithCallback(syncTrigger, types, callback = callback)
                    }
                }
            })
        } else {
            var hadCurrentRepo = false
            var requestedSyncWasRunning = false
            // observeForever fires at once with the current value, and that value may describe an
            // earlier sync. The flags below make sure only a sync that lists these types is
            // counted.
            syncStatus.observeForever(object : Observer<SyncStatus?> {
                override fun onChanged(value: SyncStatus?) {
                    // Once the status has shown a running sync or any current repositories, this
                    // flag stays set. A sync that stops before its first batch (not logged in,
                    // invalid token) never shows current repositories, and the progress of a fast
                    // batch may be merged away before the main thread sees it.
                    if (!hadCurrentRepo) {
                        hadCurrentRepo =
                            !(value == null || (value.currentRepositories.isNullOrEmpty() && !value.isRunning))
                    }
                    // A sync seen running since then that lists these types counts, also when only
                    // its finished status arrives.
                    requestedSyncWasRunning = requestedSyncWasRunning
                            || (hadCurrentRepo
                            && value != null && value.queriedRepositories?.containsAll(types) == true)

                    if (requestedSyncWasRunning) {
                        val doneRepositories = value?.doneRepositories
                        // Finishes when all requested types are done, or when the sync has stopped
                        // with an error. The observer then removes itself so the callback fires
                        // only once.
                        if (value != null &&
                            (doneRepositories?.containsAll(types) == true ||
                                    (!value.isRunning && value.syncError != null))
                        ) {
                            callback(value.syncError)
                            syncStatus.removeObserver(this)
                        }
                    }
                }
            })

            // The observer is registered before the sync is requested, so no status change from
            // this request can be missed.
            requestSync(syncTrigger, types)
        }
    }
}
