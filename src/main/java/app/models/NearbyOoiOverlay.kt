package app.models

import android.content.Context

import app.map.GeoJsonOverlays
import app.map.MapFeature

import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils

/**
 * A helper class that maps a list of [OoiDetailed] to a list of map features.
 */
class NearbyOoiOverlay(nearbyOois: List<OoiDetailed>? = emptyList()) {

    /**
     * A defensive copy of [nearbyOois] to avoid accidental modification.
     */
    val nearbyOois: List<OoiDetailed> = CollectionUtils.safeCopy(nearbyOois)

    /**
     * Null until the first createOverlays call; once set it is never cleared, so later calls reuse
     * the same map even with another Context.
     */
    private var overlaysByOoi: Map<OoiDetailed, List<MapFeature>>? = null

    /**
     * Returns a mapping of nearby ooi to map features.
     *
     * Note: This operation is potentially expensive, depending on how many items are part of
     * [nearbyOois]. The result will be cached for successive calls to this method.
     */
    fun createOverlays(context: Context): Map<OoiDetailed, List<MapFeature>> {
        if (overlaysByOoi == null) {
            //create a dictionary of tracks related to OOI and their matching layers in the map
            val map = HashMap<OoiDetailed, List<MapFeature>>()
            // The index is the position in nearbyOois, so the cut-off at 24 depends on list order,
            // not on how many oois produced layers.
            nearbyOois.forEachIndexed { index, ooi ->
                // the first 24 items get the full snippet layers, all others only a point overlay
                val layers = if (index < 24) {
                    GeoJsonOverlays.snippetLayersFull(
                        context,
                        ooi,
                        null,
                        showFirstTactical = false,
                        showPictograms = true
                    )
                } else {
                    GeoJsonOverlays.pointOverlay(
                        context,
                        ooi,
                        true
                    )
                }
                // An ooi whose layer call returns null gets no entry, so the result can hold fewer
                // keys than nearbyOois.
                layers?.let {
                    val overlays = mutableListOf<MapFeature>()
                    // Feature ids are "<ooi id>_<layer index>", e.g. "42_0", "42_1"; two oois with
                    // the same id would produce clashing feature ids.
                    it.forEachIndexed { i, layer ->
                        overlays += layer.toBuilder()
                            .setFeatureId("${ooi.id}_$i")
                            .build()
                    }
                    map[ooi] = overlays
                }
            }
            overlaysByOoi = map
        }

        return overlaysByOoi ?: hashMapOf()
    }
}
