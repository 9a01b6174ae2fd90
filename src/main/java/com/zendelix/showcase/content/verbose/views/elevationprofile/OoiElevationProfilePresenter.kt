/*
 * Extends the elevation profile presenter with drawer state and a map listener. The active flag is
 * set when the drawer opens and cleared when it closes. Opening and closing also refresh the
 * fragment insets, and closing removes the marker. The map listener is registered on attach and
 * removed on detach. Of its callbacks, only a style change has an effect: while the drawer is
 * open, it replays the close and open sequence through the map.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.location.Location
import android.view.View
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.map.MapBoxFragment.MapInteraction
import com.zendelix.showcase.map.MapFragment
import app.map2.MapConfig
import app.fragments.MapModuleFragment
import app.evlanor.MapLocationStatus

/**
 * Elevation profile presenter that follows the drawer state: clears the marker when the
 * drawer closes, updates the insets and redraws the profile when the map style changes.
 */
open class OoiElevationProfilePresenter(
    moduleFragment: MapModuleFragment
) : ElevationProfilePresenter(moduleFragment), OoiElevationProfileView.ProfileListener {

    /**
     * True only between onDrawerOpened and onDrawerClosed; onStyleChanged ignores style changes
     * while it is false.
     */
    private var active: Boolean = false

    /**
     * The insets provider may be null, in which case the inset refreshes below do nothing.
     */
    private val updater = moduleFragment.insetsProvider

    // lifecycle

    override fun onAttached() {
        // Registration here must be paired with the removal in onDetached, or the listener keeps
        // receiving map events after the view is gone.
        super.onAttached()
        mapInteractions?.addMapListener(mapListener)
    }

    override fun onDetached() {
        // The base class queues marker and trail removal first; after that, the listener is
        // unregistered.
        super.onDetached()
        mapInteractions?.removeMapListener(mapListener)
    }

    // drawer

    override fun onDrawerClosed() {
        // Cleared before the marker is removed, so a style change arriving now is ignored.
        active = false
        clearMarker()
        updater?.update()
    }

    override fun onDrawerOpened() {
        active = true
        updater?.update()
        // The activity can be null when the fragment is detached, in which case the landscape
        // expansion check is skipped.
        moduleFragment.activity?.let {
            if (ViewLayoutUtils.isLandscapeFullScreen(it)) {
                moduleFragment.onExpand()
            }
        }
    }

    // map listener

    private val mapListener = object : MapFragment.MapFragmentListener {
        // Returning null supplies no custom info view for markers.
        override fun onMarkerInfoView(fragment: MapFragment, key: String, marker: Marker): View? {
            return null
        }

        override fun onSnippetDragged(
            fragment: MapFragment,
            snippet: OoiSnippet,
            from: LatLng,
            to: LatLng
        ) {}

        override fun onSnippetInfoView(fragment: MapFragment, snippet: OoiSnippet): View? {
            return null
        }

        override fun onMapClusterClick(
            fragment: MapFragment,
            point: LatLng,
            snippets: List<OoiSnippet>
        ) {}

        override fun onLocationChanged(fragment: MapFragment, location: Location) {}

        override fun onMapEvent(fragment: MapFragment, action: MapFragment.MapEvent) {}

        override fun onStyleChanged(fragment: MapFragment, selectedMap: MapConfig) {
            // While the drawer is closed there is nothing on screen to refresh, so the change is
            // dropped.
            if (!active) return

            // redraw the profile on the new style
            mapInteractions?.requestMapResult {
                // The labelled this is needed because a plain this inside the object expression
                // would be the listener, not the presenter.
                onMapReady(this@OoiElevationProfilePresenter, it)
            }
        }

        override fun onSegmentLongPressed(fragment: MapFragment, segment: Segment, point: LatLng) {}

        override fun onMarkerTapped(fragment: MapFragment, key: String, marker: Marker) {}

        override fun onSnippetRangeSelected(
            fragment: MapFragment,
            snippet: OoiSnippet,
            from: LatLng,
            to: LatLng
        ) {}

        override fun onMapLongPress(fragment: MapFragment, point: LatLng, snippets: List<OoiSnippet>) {}

        override fun onLocationStateChanged(fragment: MapFragment, trackingMode: MapLocationStatus) {}

        override fun onSnippetDetailsRequested(fragment: MapFragment, snippet: OoiSnippet) {}

        override fun onSnippetSelected(fragment: MapFragment, snippet: OoiSnippet) {}

        // Returns true for every snippet tap, whatever the snippet.
        override fun onSnippetTapped(fragment: MapFragment, snippet: OoiSnippet, from: LatLng): Boolean {
            return true
        }

        override fun onSegmentTapped(fragment: MapFragment, segment: Segment, point: LatLng) {}

        override fun onSnippetDeselected(fragment: MapFragment, snippet: OoiSnippet) {}

        // Returns false for every map click, so clicks are never reported as consumed here.
        override fun onMapClickConsumed(fragment: MapFragment, point: LatLng): Boolean {
            return false
        }

        override fun onSnippetInfoClick(fragment: MapFragment, snippet: OoiSnippet?) {}

        override fun onMarkerDeselected(fragment: MapFragment, key: String, marker: Marker) {}

        override fun onMarkerSelected(fragment: MapFragment, key: String, marker: Marker) {}
    }

    companion object {
        private fun onMapReady(presenter: OoiElevationProfilePresenter, mapInteraction: MapInteraction) {
            // Closing and then opening clears the marker and refreshes the insets twice. It leaves
            // active true and calls onExpand again in landscape full screen. No track is redrawn
            // by these two calls themselves.
            presenter.onDrawerClosed()
            presenter.onDrawerOpened()
        }
    }
}
