/*
 * Each refresh publishes an offline map state with status NONE and nothing else.
 */
package app.viewmodel

import android.app.Application
import app.live.BroadcastLiveData
import app.viewmodel.OfflineMapStateViewModel.OfflineMapState
import app.viewmodel.OfflineMapStateViewModel.Status

class NoneStateLiveData(application: Application) : BroadcastLiveData<OfflineMapState?>(application) {

    override fun refreshData() {
        value = OfflineMapState(Status.NONE, null)
    }

}
