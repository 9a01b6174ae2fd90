package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.map.MapFeature
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/** Selection, shown snippets and camera target of a map screen, kept across configuration changes. */
class MapModuleViewModel : ViewModel() {

    class SelectionState(
        val snippetTargets: Map<OoiSnippet, List<MapFeature>> = emptyMap(),
        val segmentTrails: Map<Segment, List<MapFeature>> = emptyMap(),
        val detailedRoutes: Map<OoiDetailed, List<MapFeature>> = emptyMap(),
    )

    class MapState(val snippets: List<OoiSnippet>)

    class CameraTarget(val apiLocation: ApiLocation?, val boundingBox: BoundingBox?)

    private val selection = MutableLiveData<SelectionState?>()
    private val state = MutableLiveData<MapState?>()
    private val camera = MutableLiveData<CameraTarget?>()
    private var userLocated = false

    val selectionState: LiveData<SelectionState?> get() = selection
    val mapState: LiveData<MapState?> get() = state
    val cameraTarget: LiveData<CameraTarget?> get() = camera

    var selectedSnippet: OoiSnippet? = null
        private set

    val snippets: List<OoiSnippet> get() = state.value?.snippets.orEmpty()

    fun setSnippets(snippets: List<OoiSnippet>) {
        state.value = MapState(snippets)
    }

    /** Selects [snippet] on the map; with [centerOnSnippet] the camera moves to it too. */
    @JvmOverloads
    fun selectSnippet(snippet: OoiSnippet, centerOnSnippet: Boolean = false) {
        selectedSnippet = snippet
        selection.value = SelectionState(snippetTargets = mapOf(snippet to emptyList()))
        if (centerOnSnippet) snippet.point?.let { camera.value = CameraTarget(it, null) }
    }

    /** Shows [pois] on the map and moves the camera to [bounds] when given. */
    fun setPois(pois: List<OoiSnippet>, bounds: BoundingBox?) {
        setSnippets(pois)
        bounds?.let { camera.value = CameraTarget(null, it) }
    }

    /** Clears the shown snippets, the selection and the camera target. */
    fun reset() {
        state.value = null
        clearSelectionFromMap()
        camera.value = null
    }

    fun clearSelectionFromMap() {
        selectedSnippet = null
        selection.value = SelectionState()
    }

    /**
     * Centres the map on [location]. A fix of the user's own location centres it only once, so the
     * map is not pulled back while the user pans; Pro users' map keeps following their position.
     */
    fun moveCamera(location: ApiLocation, fromUserLocation: Boolean = false, isProUser: Boolean = false) {
        if (fromUserLocation && userLocated && !isProUser) return
        if (fromUserLocation) userLocated = true
        camera.value = CameraTarget(location, null)
    }
}
