/*
 * Lets a screen start cleanup of pending sync data and see when it ends. getCleanupResult lazily
 * builds and registers a single CleanupLiveData, runCleanup asks it to refresh, which runs the
 * repository cleanup for the running track id asynchronously and sets true on completion, and
 * onCleared unregisters it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.trackrecorder.TrackRecorderPreferences

class CleanupViewModel(application: Application) : AndroidViewModel(application) {

    private var cleanupResult: BroadcastLiveData<Boolean>? = null

    override fun onCleared() {
        super.onCleared()

        cleanupResult?.unregister()
    }

    /**
     * Call this before runCleanup, which does nothing while no live data has been created.
     */
    fun getCleanupResult(): LiveData<Boolean> {
        return cleanupResult ?: CleanupLiveData(getApplication()).apply {
            register()
            cleanupResult = this
        }
    }

    fun runCleanup() {
        cleanupResult?.refreshData()
    }

    class CleanupLiveData(application: Application) : BroadcastLiveData<Boolean>(application) {

        override fun refreshData() {
            RepositoryManager.instance(getApplication())
                .utils()
                .cleanupPendingSyncData(TrackRecorderPreferences(getApplication()).runningTrackId)
                .async(this::onCleanupFinished)
        }

        private fun onCleanupFinished(unit: Unit?) {
            value = true
        }
    }
}
