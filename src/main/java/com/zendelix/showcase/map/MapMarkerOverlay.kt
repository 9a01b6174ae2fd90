/*
 * Lets the user drag a map marker to a new place. handleMapClick queries the loaded map content at
 * the clicked point and, on a hit, loads the result asynchronously for showMarkerSnippet. That
 * removes the snippet from the map, shows a copy of its marker image as a view on the MapView and
 * takes over the view's touch events. Finger moves report drag positions to the callback; lifting
 * the finger releases the touch events, removes the image after 500 ms and adds the snippet back
 * at the drop point if the moved snippet is valid.
 */
package com.zendelix.showcase.map

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.os.Build
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView

import app.extensions.toApiLocation
import app.extensions.toLatLng
import app.map.GeoJsonOverlays
import app.map.MapQueryResult
import app.map.OoiMapLoader

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * With a null callback every snippet is accepted and no drag or drop is reported.
 */
class MapMarkerOverlay(
    private val context: Context,
    private val mapboxMap: MapboxMap,
    private val mapView: MapView,
    private val mapInteraction: MapBoxFragment.MapInteraction,
    private val callback: MarkerDragCallback?
) {

    /**
     * Returns true for any query hit, before the snippet has loaded; false for no content or no
     * result, so the caller can handle the click otherwise.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun handleMapClick(mapContent: OoiMapLoader?, point: LatLng): Boolean {
        return mapContent?.queryAt(mapboxMap, point, true, true)?.let { query ->
            if (query.isNoResult) {
                return@let false
            }
            // The result may be null, in which case showMarkerSnippet leaves the map unchanged.
            query.createRequest(context).async { result ->
                showMarkerSnippet(this, result)
            }
            return@let true
        } ?: false
    }

    /**
     * In each method, from is the snippet's original point and to is the map position under the
     * finger.
     */
    interface MarkerDragCallback {
        fun acceptsSnippet(snippet: OoiSnippet, from: LatLng): Boolean

        fun onSnippetDrag(snippet: OoiSnippet, from: LatLng, to: LatLng)

        fun onSnippetDrop(snippet: OoiSnippet, from: LatLng, to: LatLng)
    }

    companion object {

        /**
         * Returns without any change when there is no snippet, no marker-symbol property, or no
         * style image with that name.
         */
        private fun showMarkerSnippet(mapMarkerOverlay: MapMarkerOverlay, feature: MapQueryResult.QueryHit?) {
            val snippet = feature?.snippet ?: return
            val markerSymbol = if (feature.feature.hasProperty("marker-symbol"))
                feature.feature.getStringProperty("marker-symbol")
            else
                null
            markerSymbol ?: return

            val markerImage = mapMarkerOverlay.mapboxMap.style?.getImage(markerSymbol) ?: return
            val location = snippet.point

            // Only an explicit false refuses the drag; snippet.point must be non-null here and at
            // the projection below, as !! throws otherwise.
            if (mapMarkerOverlay.callback?.acceptsSnippet(snippet, location!!.toLatLng()) == false) {
                return
            }

            val imageWidth = markerImage.width
            val imageHeight = markerImage.height

            // The marker image is shown as a separate view while the snippet is dragged
            val markerView: ImageView = ImageView(mapMarkerOverlay.context).apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    isForceDarkAllowed = false
                }
                setImageBitmap(markerImage)

                // The snippet is removed from the map while the view is built, so only the dragged
                // image is shown.
                with (mapMarkerOverlay.mapInteraction) {
                    applySnippetChanges(snippetUpdater.removeSnippetTarget(snippet))
                }
            }

            // The view is set so the image's bottom-right corner sits on the snippet point: a
            // point at (300, 500) with a 40 by 60 image puts the view at (260, 440).
            val pixelPosition = mapMarkerOverlay.mapboxMap.projection.toScreenLocation(location!!.toLatLng())
            markerView.apply {
                pivotX = 0f
                pivotY = 0f
                x = pixelPosition.x - imageWidth
                y = pixelPosition.y - imageHeight
            }
            mapMarkerOverlay.mapView.addView(markerView, FrameLayout.LayoutParams(markerImage.width, markerImage.height))

            // Replaces the MapView's touch listener and returns true for each event, so every
            // event goes to the drag and none to the map.
            mapMarkerOverlay.mapView.setOnTouchListener { _, event ->
                val pX: Float = event.x
                val pY: Float = event.y

                // Keeps the same corner anchor as the start, so the image's bottom-right corner
                // follows the finger.
                markerView.x = pX - imageWidth
                markerView.y = pY - imageHeight

                if (event.action == MotionEvent.ACTION_UP) {
                    // Clearing the listener ends the drag, so later touches reach the map again.
                    mapMarkerOverlay.mapView.setOnTouchListener(null)
                    // The image stays 500 ms after release before it is removed from the MapView.
                    mapMarkerOverlay.mapView.postDelayed({
                        removeMarkerView(mapMarkerOverlay, markerView)
                    }, 500L)

                    // The drop point is the finger position, the same anchor used to place the
                    // view when the drag started.
                    val finalLocation = mapMarkerOverlay
                        .mapboxMap
                        .projection.fromScreenLocation(PointF(pX, pY))
                    // A copy of the snippet with only the point changed to the drop position.
                    val finalSnippet = snippet.newBuilder()
                        .point(finalLocation.toApiLocation())
                        .build()

                    // An invalid moved snippet is not added back and no drop is reported.
                    if (finalSnippet.isValid) {
                        with (mapMarkerOverlay.mapInteraction) {
                            val updatePair =
                                if (snippet.type == OoiType.OTHER) {
                                    val mo = GeoJsonOverlays.waypointOverlay(
                                        mapMarkerOverlay.context,
                                        null,
                                        finalSnippet
                                    )
                                    snippetUpdater.addSnippetTarget(finalSnippet, mo)
                                } else {
                                    snippetUpdater.addSnippetTarget(finalSnippet)
                                }
                            applySnippetChanges(updatePair)
                        }

                        mapMarkerOverlay.callback?.onSnippetDrop(snippet, location.toLatLng(), finalLocation)
                    }
                } else if (event.action == MotionEvent.ACTION_MOVE) {
                    // Each move reports the map position under the finger; other actions, such as
                    // the first touch, only move the image.
                    val intermediateLocation = mapMarkerOverlay
                        .mapboxMap
                        .projection.fromScreenLocation(PointF(pX, pY))
                    mapMarkerOverlay.callback?.onSnippetDrag(snippet, location.toLatLng(), intermediateLocation)
                }
                true
            }
        }

        private fun removeMarkerView(mapMarkerOverlay: MapMarkerOverlay, markerView: ImageView) {
            mapMarkerOverlay.mapView.removeView(markerView)
        }
    }
}
