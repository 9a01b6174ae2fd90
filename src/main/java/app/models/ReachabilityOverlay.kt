package app.models

import android.content.Context

import app.map.GeoJsonOverlays
import app.map.MapFeature

import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * A helper class that converts a reachability result into a list of layers.
 */
class ReachabilityOverlay(private val reachabilityOoi: OoiDetailed? = null) {

    private var cachedOverlays: Map<OoiDetailed, List<MapFeature>>? = null

    /**
     * A mapping you can use to show reachability data on the map.
     */
    fun createOverlays(context: Context): Map<OoiDetailed, List<MapFeature>> {
        // Built once; reachabilityOoi is fixed at construction, so the cached result stays valid.
        if (cachedOverlays == null) {
            val result = GeoJsonOverlays.reachabilityOverlay(reachabilityOoi)
            val map = mutableMapOf<OoiDetailed, List<MapFeature>>()
            // With no ooi, or when the overlay call returns null, the cached map is empty, and
            // later calls return that empty map without retrying.
            reachabilityOoi?.let {
                result?.let {
                    val overlays = mutableListOf<MapFeature>()
                    // Feature ids follow "<ooi id>_<layer index>", matching the other overlay
                    // helpers.
                    it.forEachIndexed { index, layer ->
                        overlays += layer.toBuilder()
                            .setFeatureId("${reachabilityOoi.id}_$index")
                            .build()
                    }
                    map[reachabilityOoi] = overlays
                }
            }
            cachedOverlays = map
        }

        return cachedOverlays ?: hashMapOf()
    }

    fun hasOoi() = reachabilityOoi != null
}
