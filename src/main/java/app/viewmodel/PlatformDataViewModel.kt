/*
 * Serves four lists of platform data objects, each loaded by its own live data subclass that is
 * created only when first requested. A getter builds, registers and caches its live data on the
 * first call and returns the cached instance afterwards, so all observers share one instance.
 * onCleared unregisters whatever was created. reset does the same and also clears the fields, so
 * the next getter call builds a new instance and registers it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.objects.platformdata.PlatformDataObject

class PlatformDataViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each field stays null until its getter runs and again after reset, and the null-safe calls
     * in onCleared and reset rely on that.
     */
    private var poles: BroadcastLiveData<List<PlatformDataObject>>? = null
    private var mountings: BroadcastLiveData<List<PlatformDataObject>>? = null
    private var footings: BroadcastLiveData<List<PlatformDataObject>>? = null
    private var reachabilities: BroadcastLiveData<List<PlatformDataObject>>? = null

    override fun onCleared() {
        super.onCleared()

        poles?.unregister()
        mountings?.unregister()
        footings?.unregister()
        reachabilities?.unregister()
    }

    fun poles(): LiveData<List<PlatformDataObject>> {
        // The elvis returns the cached instance. Only when the field is null does run build one,
        // register it and store it through also.
        return poles ?: run {
            PolesLiveData(
                getApplication()
            ).also {
                it.register()
                poles = it
            }
        }
    }

    fun mountings(): LiveData<List<PlatformDataObject>> {
        return mountings ?: run {
            MountingsLiveData(
                getApplication()
            ).also {
                it.register()
                mountings = it
            }
        }
    }

    fun footings(): LiveData<List<PlatformDataObject>> {
        return footings ?: run {
            FootingsLiveData(
                getApplication()
            ).also {
                it.register()
                footings = it
            }
        }
    }

    fun reachabilities(): LiveData<List<PlatformDataObject>> {
        return reachabilities ?: run {
            ReachabilitiesLiveData(
                getApplication()
            ).also {
                it.register()
                reachabilities = it
            }
        }
    }

    // Unregisters and drops the cached live data
    fun reset() {
        // Each field is unregistered before it is cleared, so no instance stays registered after
        // this class has lost its only reference to it.
        poles?.unregister()
        poles = null
        mountings?.unregister()
        mountings = null
        footings?.unregister()
        footings = null
        reachabilities?.unregister()
        reachabilities = null
    }

    @Suppress("unused")
    private class PolesLiveData(application: Application) :
        BroadcastLiveData<List<PlatformDataObject>>(application) {

        override fun refreshData() {
            // The load runs asynchronously and its callback assigns the list as the value. The
            // other three subclasses differ only in which load they call.
            oax.platformData().loadPoles().async { value = it }
        }
    }

    @Suppress("unused")
    private class MountingsLiveData(application: Application) :
        BroadcastLiveData<List<PlatformDataObject>>(application) {

        override fun refreshData() {
            oax.platformData().loadMountings().async { value = it }
        }
    }

    @Suppress("unused")
    private class FootingsLiveData(application: Application) :
        BroadcastLiveData<List<PlatformDataObject>>(application) {

        override fun refreshData() {
            oax.platformData().loadFootings().async { value = it }
        }
    }

    @Suppress("unused")
    private class ReachabilitiesLiveData(application: Application) :
        BroadcastLiveData<List<PlatformDataObject>>(application) {

        override fun refreshData() {
            oax.platformData().loadReachabilities().async { value = it }
        }
    }
}
