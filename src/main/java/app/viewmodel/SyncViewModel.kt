/*
 * Resets local data by clearing caches, safely resetting the repositories and forcing a community
 * sync, and exposes a busy flag while resetAll runs.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.live.UserMapConfigViewModel
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger

class SyncViewModel(application: Application) : AndroidViewModel(application) {
    private val oax = OAX(application)

    companion object {
        // Caches are cleared first, then the safe reset runs, and the forced community sync is
        // requested last.
        fun resetAll(application: Application) {
            val repositoryManager = RepositoryManager.instance(application)
            OAX(application).clearCache()
            UserMapConfigViewModel.getInstance(application).clearCache()
            repositoryManager.safeReset()
            repositoryManager.requestCommunitySync(SyncTrigger.FORCED)
        }
    }

    /**
     * Starts null before any reset, is true while a reset runs, and turns false once onResetDone
     * is reached.
     */
    private val busy = MutableLiveData<Boolean>(null)

    fun getBusy(): LiveData<Boolean> {
        return busy
    }

    fun resetData() {
        busy.value = true
        oax.util()
                .block { clearCaches(this@SyncViewModel) }
                .async { onResetDone() }
    }

    private fun clearCaches(viewModel: SyncViewModel) {
        resetAll(viewModel.getApplication<Application>())
    }

    private fun onResetDone() {
        busy.value = false
    }

}
