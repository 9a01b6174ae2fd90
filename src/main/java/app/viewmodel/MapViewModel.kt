/*
 * Holds the map screen's state: shared map-content, user map-config and orientation live data,
 * each fetched lazily from its getInstance, plus the search result shown on the map and a busy
 * flag for picked suggestions. Map content and config are registered on first access and
 * unregistered in onCleared, and most map commands go to the map-content instance through a safe
 * call. Search suggestions flow through showOoiSuggestion or showPoint into showSnippet, which can
 * cancel a pending load and hands the snippet to the map content.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.ui.fragments.SnippetFactory
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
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

class MapViewModel(application: Application) : AndroidViewModel(application) {

    private var mapStateData: MapContentLiveData? = null

    private var userMapConfig: UserMapConfigViewModel? = null

    private var orientationData: OrientationLiveData? = null

    override fun onCleared() {
        super.onCleared()
        // The orientation data is not registered here, so it is not unregistered either.
        mapStateData?.unregister()
        userMapConfig?.unregister()
    }

    fun getOrientation(): LiveData<MapRotation> {
        if (orientationData == null) {
            orientationData = OrientationLiveData.getInstance(getApplication<Application>())
        }
        return orientationData!!
    }

    /**
     * Reading this getter has a side effect: the first read fetches and registers the shared map
     * content, and only after that do the safe-call commands below reach it.
     */
    val ooiMapLoader: LiveData<OoiMapLoader>
        get() {
            if (mapStateData == null) {
                val mapContentData = MapContentLiveData.getInstance(getApplication<Application>())
                mapContentData.register()
                mapStateData = mapContentData
            }

            return mapStateData!!
        }

    /**
     * These calls do nothing until ooiMapLoader has been accessed once.
     */
    fun selectSnippet(snippetId: String?) {
        mapStateData?.selectInteractiveSnippet(snippetId)
    }

    fun updateMapLayers(currentZoom: Double, bounds: LatLngBounds) {
        mapStateData?.updateMapLayers(currentZoom, bounds.toBoundingBox())
    }

    fun selectMap(mapConfig: MapConfig, mapboxMap: MapboxMap) {
        mapStateData?.applyMapOverlay(mapConfig, mapboxMap)
    }

    val offlineMaps: List<OfflineMapOverlay.OfflineMapEntry>
        get() = mapStateData?.offlineMapsItems ?: emptyList()

    /**
     * Like ooiMapLoader, the first read fetches and registers the shared config, and
     * refreshMapConfig does nothing before that.
     */
    val mapConfigProvider: LiveData<LocationFix>
        get() {
            if (userMapConfig == null) {
                val userMapConfigViewModel = UserMapConfigViewModel.getInstance(getApplication<Application>())
                userMapConfigViewModel.register()
                userMapConfig = userMapConfigViewModel
            }

            return userMapConfig!!
        }

    enum class State { IDLE, BUSY }

    private val state = MutableLiveData(State.IDLE)
    private val oax by lazy { OAX(getApplication<Application>()) }
    private var shownSnippet: OoiSnippet? = null

    /** BUSY while the content of a picked search suggestion loads. */
    fun getState(): LiveData<State> = state

    /** Marks [snippet] as the search result on the map (null clears it); [cancelPending] drops a suggestion still loading. */
    fun showSnippet(snippet: OoiSnippet?, cancelPending: Boolean) {
        // Cancels requests of this view model's own client, such as a snippet load started by
        // showOoiSuggestion, and puts the state back to IDLE.
        if (cancelPending) {
            oax.cancel()
            state.value = State.IDLE
        }
        // The next line casts ooiMapLoader instead of using the safe-call field, so it creates and
        // registers the map content if nothing has read it yet.
        shownSnippet = snippet
        (ooiMapLoader as MapContentLiveData).showSnippetPath(snippet)
    }

    fun isSnippetShown(): Boolean = shownSnippet != null

    fun showOoiSuggestion(suggestion: OoiSuggestion) {
        // A suggestion without an id falls back to its point; if the point is null too, nothing is
        // shown and the state stays as it was.
        val id = suggestion.id ?: return showPoint(suggestion.point)
        state.value = State.BUSY
        oax.contents().loadOoiSnippet(id).async { snippet ->
            state.value = State.IDLE
            // A null snippet from the load also falls back to the point; false is passed because
            // the state was already reset on the line above.
            if (snippet != null) showSnippet(snippet, false) else showPoint(suggestion.point)
        }
    }

    fun showLocationSuggestion(suggestion: LocationSuggestion) = showPoint(suggestion.point)

    fun showCoordinateSuggestion(suggestion: CoordinateSuggestion) = showPoint(suggestion.point)

    private fun showPoint(point: ApiLocation?) {
        // Wraps the location in a generated snippet and passes true, so a suggestion load still
        // pending is cancelled and cannot replace it.
        point?.let { showSnippet(SnippetFactory.locationSnippet(getApplication<Application>(), it), true) }
    }

    /** Loads the map content of the visible area again. */
    fun reloadMarkers() {
        mapStateData?.refreshData()
    }

    /**
     * Like showSnippet, the cast creates the map content on first use; clearRegions calls this
     * with an empty list.
     */
    fun setRegions(regions: List<Region>) {
        (ooiMapLoader as MapContentLiveData).showRegions(regions)
    }

    fun clearRegions() = setRegions(emptyList())

    /**
     * Same call as reloadMarkers.
     */
    fun refreshOverlays() {
        mapStateData?.refreshData()
    }

    fun refreshMapConfig() {
        userMapConfig?.refreshData()
    }
}
