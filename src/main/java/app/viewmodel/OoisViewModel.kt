/*
 * Keeps one detailed OOI source for the latest requested id list. The source is rebuilt when the
 * list changes and unregistered on clear. reload reruns its load.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

class OoisViewModel(application: Application) : AndroidViewModel(application) {

    private var oois: BroadcastLiveData<List<OoiDetailed>>? = null
    private var lastIds: List<String>? = null

    override fun onCleared() {
        super.onCleared()

        oois?.unregister()
    }

    fun getOois(ids: List<String>): LiveData<List<OoiDetailed>> {
        // Lists are compared by content, so equal ids in the same order reuse the existing source.
        // The lastIds null check also forces a new source on the first call.
        if (oois != null && lastIds != null && lastIds == ids) {
            return oois!!
        }
        // The previous source is unregistered before the new one replaces it.
        oois?.unregister()

        val liveData = OoisLiveData(ids, getApplication())
        liveData.register()
        lastIds = ids
        oois = liveData

        return liveData
    }

    /**
     * Does nothing until getOois has created a source.
     */
    fun reload() {
        oois?.refreshData()
    }

    private class OoisLiveData(
        private val ids: List<String>,
        application: Application
    ) : BroadcastLiveData<List<OoiDetailed>>(application) {

        override fun refreshData() {
            oax.contents().loadOois(ids).async {
                setValue(it)
            }
        }
    }
}
