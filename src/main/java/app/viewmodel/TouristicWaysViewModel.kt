/*
 * Lazily creates and registers one touristic ways loader, returns it on every later call and
 * unregisters it in onCleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.objects.platformdata.PlatformDataObject

class TouristicWaysViewModel(application: Application) : AndroidViewModel(application) {

    private var touristicWays: BroadcastLiveData<List<PlatformDataObject>>? = null

    override fun onCleared() {
        super.onCleared()
        touristicWays?.unregister()
    }

    fun getTouristicWays(): LiveData<List<PlatformDataObject>> =
        touristicWays ?: TouristicWaysLoader(getApplication<Application>()).also {
            it.register()
            touristicWays = it
        }

    /**
     * Does nothing before getTouristicWays has created the loader; afterwards it reruns that
     * loader's refreshData.
     */
    fun reload() {
        touristicWays?.refreshData()
    }
}
