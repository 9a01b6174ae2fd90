package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.extensions.toBoundingBox
import app.live.MapContentLiveData
import app.live.OrientationLiveData
import app.live.UserMapConfigViewModel
import app.map.OoiMapLoader
import app.map2.LocationFix
import app.map2.MapConfig
import app.models.MapRotation
import app.models.OfflineMapOverlay
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap

/**
 * Map content and location data are shared instances obtained via getInstance; this model
 * registers them on first use and unregisters them when cleared.
 */
class MapViewModel(application: Application) : AndroidViewModel(application) {

    private var mapStateData: MapContentLiveData? = null

    private var locationState: UserMapConfigViewModel? = null

    private var selectionState: OrientationLiveData? = null

    override fun onCleared() {
        super.onCleared()
        // The selection data is not registered here, so it is not unregistered either.
        mapStateData?.unregister()
        locationState?.unregister()
    }

    fun getSelection(): LiveData<MapRotation> {
        if (selectionState == null) {
            selectionState = OrientationLiveData.getInstance(getApplication<Application>())
        }
        return selectionState!!
    }

    val  mapState: LiveData<OoiMapLoader>
        get() {
            if (mapStateData == null) {
                val mapStateViewModel = MapContentLiveData.getInstance(getApplication<Application>())
                mapStateViewModel.register()
                mapStateData = mapStateViewModel
            }

            return mapStateData!!
        }

    /**
     * These calls do nothing until mapState has been accessed once.
     */
    fun selectSnippet(snippetId: String?) {
        mapStateData?.selectInteractiveSnippet(snippetId)
    }

    fun zoomToBounds(currentZoom: Double, bounds: LatLngBounds) {
        mapStateData?.updateMapLayers(currentZoom, bounds.toBoundingBox())
    }

    fun selectMap(mapConfig: MapConfig, mapboxMap: MapboxMap) {
        mapStateData?.applyMapOverlay(mapConfig, mapboxMap)
    }

    val mapItems: List<OfflineMapOverlay.OfflineMapEntry>
        get() = mapStateData?.offlineMapsItems ?: emptyList()

    val locations: LiveData<LocationFix>
        get() {
            if (locationState == null) {
                val locationViewModel = UserMapConfigViewModel.getInstance(getApplication<Application>())
                locationViewModel.register()
                locationState = locationViewModel
            }

            return locationState!!
        }

    fun pause() {
        mapStateData?.refreshData()
    }

    fun stopTracking() {
        locationState?.refreshData()
    }
}
