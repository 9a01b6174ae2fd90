/*
 * Connects an elevation profile view to the map and to the fragment's view model. View callbacks
 * arrive through the Listener overrides. Every map change is queued with requestMapResult and
 * carried out by a companion helper that receives the presenter and the MapInteraction. A single
 * tagged marker follows the graph position, and the highlighted locations are drawn as one trail.
 * On detach, both the marker and the trails are removed.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

import app.action2.ActionRequest
import androidx.fragment.app.viewModels
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.map.MapBoxFragment.MapInteraction
import app.map.GeoJsonLayer
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import app.fragments.MapModuleFragment
import app.menu.Navigator
import viewmodel.MapModuleViewModel

/**
 * Handles [ElevationProfileView] logic and synchronizes high-level components
 *
 * Foreign:
 *
 * - [ElevationProfileViewModel] - receives the selected snippet
 * - the map - draws the geojson and handles the marker when moving along the graph
 */
open class ElevationProfilePresenter(
    val moduleFragment: MapModuleFragment
) : ElevationProfileView.Listener {

    /**
     * Obtained with viewModels() on moduleFragment, so it is scoped to that fragment and shared
     * with anything else that gets it the same way.
     */
    val viewModel: MapModuleViewModel by moduleFragment.viewModels()

    /**
     * May be null; every map call below goes through ?. and is silently skipped when there is no
     * controller.
     */
    val mapInteractions = moduleFragment.mapController

    private val context = moduleFragment.requireContext()

    // view

    override fun onAttached() {}

    override fun onDetached() {
        // Cleanup is queued like any other map request, so it runs only once the map result is
        // delivered, not synchronously here.
        mapInteractions?.requestMapResult {
            onViewDestroyed(this, it)
        }
    }

    override fun onSelectionBoundsChanged(bbox: BoundingBox) {
        mapInteractions?.requestMapResult {
            fitBounds(bbox, it)
        }
    }

    override fun onInteractionEnded() {
        // Uses the null-location branch of onMarkerMoved, so ending an interaction always removes
        // the marker.
        onMarkerMoved(null, null)
    }

    override fun onInteractionStarted() {}

    override fun onHighlightLocations(locations: List<ApiLocation>, hexColorString: String) {
        mapInteractions?.requestMapResult {
            drawTrack(locations, this, hexColorString, it)
        }
    }

    override fun onHelpRequested(key: String, action: ActionRequest.Action) {
        Navigator.navigate(moduleFragment, ActionRequest.Config(key, action))
    }

    override fun onMarkerMoved(location: ApiLocation?, markerTitle: String?) {
        if (location == null) {
            clearMarker()
            return
        }
        // A non-null location with a null markerTitle draws nothing, and any existing marker stays
        // where it was.
        mapInteractions?.requestMapResult {
            showTitledMarker(markerTitle, this, location, it)
        }
    }

    override fun onSnippetSelected(ooiSnippet: OoiSnippet) {
        viewModel.selectSnippet(ooiSnippet, true)
    }

    // marker handling

    /**
     * Overrides the track color passed to [onHighlightLocations] when not null.
     */
    open fun getMarkerTitle(): String? = null

    /**
     * Reuses the marker stored under MARKER_TAG, so repeated moves update one marker's title and
     * position instead of adding a new one each time.
     */
    fun upsertMarker(mapInteraction: MapInteraction, location: ApiLocation, text: String) {
        val existing = mapInteraction.getMarker(MARKER_TAG)
        if (existing != null) {
            existing.title = text
            existing.position = LatLng(location.latitude, location.longitude)
        } else {
            mapInteraction.addMarker(
                MARKER_TAG, MarkerOptions()
                    .title(text)
                    .position(LatLng(location.latitude, location.longitude))
                    .icon(IconFactory.getInstance(context).defaultMarker())
            )
        }
    }

    /**
     * Subclasses may return a layer mode; null makes drawTrack fall back to
     * GeoJsonLayer.GEOJSON_SINGLE.
     */
    open fun getGeoJsonMode(): GeoJsonLayer? = null

    fun clearMarker() {
        mapInteractions?.requestMapResult { removeMarker(it) }
    }

    companion object {
        /**
         * The same tag is used by upsertMarker, removeMarker and onViewDestroyed, so all of them
         * act on the one marker.
         */
        private const val MARKER_TAG = "elevation_profile_marker"

        private fun drawTrack(locations: List<ApiLocation>, presenter: ElevationProfilePresenter, color: String, mapInteraction: MapInteraction) {
            // Trails are cleared before replacing, so each highlight replaces the previous track
            // instead of adding to it.
            val builder = mapInteraction.snippetUpdater.clearTrails()
            val layer = builder.replaceTrails(
                locations,
                presenter.getMarkerTitle() ?: color,
                presenter.getGeoJsonMode() ?: GeoJsonLayer.GEOJSON_SINGLE
            )
            mapInteraction.applySnippetChanges(layer)
        }

        private fun fitBounds(box: BoundingBox, mapInteraction: MapInteraction) {
            mapInteraction.zoomToBoundsAnimated(box, true)
        }

        private fun removeMarker(mapInteraction: MapInteraction) {
            mapInteraction.removeMarker(MARKER_TAG)
        }

        private fun showTitledMarker(title: String?, presenter: ElevationProfilePresenter, location: ApiLocation, mapInteraction: MapInteraction) {
            // The marker is shown only when a title exists, so a null title leaves the map as it
            // was.
            if (title != null) {
                presenter.upsertMarker(mapInteraction, location, title)
            }
        }

        private fun onViewDestroyed(presenter: ElevationProfilePresenter, mapInteraction: MapInteraction) {
            mapInteraction.removeMarker(MARKER_TAG)
            // Clears the trails and applies the change immediately with the presenter's context,
            // labelled with the fragment lifecycle step it belongs to.
            mapInteraction.snippetUpdater
                .clearTrails()
                .apply(presenter.context, "MapModuleFragment#onDestroyView()")
        }
    }
}
