/*
 * Loads a URL for a 3D view of a flight and exposes it as LiveData. loadFlight3DUrl creates and
 * registers one Flight3DUrlLoader on its first call and returns that same loader afterwards, so
 * later calls with another id or virtualReality flag still get the first loader; onCleared
 * unregisters it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData

public class Flight3DViewModel(application: Application) : AndroidViewModel(application) {

    private var flightUrlSource: BroadcastLiveData<String?>? = null

    override fun onCleared() {
        super.onCleared()
        flightUrlSource?.unregister()
    }

    fun loadFlight3DUrl(id: String, virtualReality: Boolean): LiveData<String?> {
        return flightUrlSource ?: Flight3DUrlLoader(id, virtualReality, getApplication()).also {
            flightUrlSource = it
            it.register()
        }
    }

    internal class Flight3DUrlLoader(private val id: String, private val virtualReality: Boolean, application: Application) : BroadcastLiveData<String?>(application) {

        override fun refreshData() {
            oax.projectX()
                .flight3DUrl(id, virtualReality)
                .async { postUrl(it) }
        }

        private fun postUrl(url: String?) {
            value = url
        }
    }
}
