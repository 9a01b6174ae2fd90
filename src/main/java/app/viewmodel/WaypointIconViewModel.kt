/*
 * Holds one waypoint icon live data per view model, created and registered by the first getIcons
 * call and unregistered in onCleared; refresh does nothing before getIcons has run.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.objects.ooi.WaypointIcon

class WaypointIconViewModel(application: Application) : AndroidViewModel(application) {

    private var icons: BroadcastLiveData<List<WaypointIcon>>? = null

    override fun onCleared() {
        super.onCleared()
        icons?.unregister()
    }

    fun getIcons(): LiveData<List<WaypointIcon>> {
        return icons ?: WaypointIconLiveData(getApplication()).also { data ->
            icons = data
            data.register()
        }
    }

    fun refresh() {
        icons?.refreshData()
    }

    private class WaypointIconLiveData(application: Application) : BroadcastLiveData<List<WaypointIcon>>(application, null) {

        override fun refreshData() {
            // Each refresh loads the icon list and replaces the published value with it.
            oax.platformData().loadWaypointIcons()
                .async { icons -> value = icons }
        }
    }

}
