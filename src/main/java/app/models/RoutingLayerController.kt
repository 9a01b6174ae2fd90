/*
 * Hides or shows a map style's lift and ferry routing layers according to the selected routing
 * profile and the route planner settings. The companion table links each profile to the layer ids
 * for its lift and ferry options. updateLayerVisibility first hides every layer named in that
 * table, then shows only those of the selected profile whose setting is on.
 */
package app.models

import android.content.Context

import com.mapbox.mapboxsdk.maps.Style

import com.mapbox.mapboxsdk.style.layers.PropertyFactory

import app.settings.RoutePlannerSettings

/**
 * Controls the visibility of the routing layers (lifts, ferries) of a map style.
 */
class RoutingLayerController(context: Context) {
    companion object {
        /**
         * Maps a profile name to a setting key to a layer id. Layer ids can be shared, e.g.
         * routing_ferry_cycling serves cycling, mountainBiking and racingBike, and cycling,
         * racingBike and motor have no lift entry.
         */
        private val routingLayersByProfile = mapOf(
            Pair(
                "hiking", mapOf(
                    Pair("route_planner_include_lifts", "routing_lift_hiking"),
                    Pair("route_planner_include_ferries", "routing_ferry_hiking")
                )
            ),
            Pair(
                "cycling", mapOf(
                    Pair("route_planner_include_ferries", "routing_ferry_cycling")
                )
            ),
            Pair(
                "mountainBiking", mapOf(
                    Pair("route_planner_include_lifts", "routing_lift_mountainBiking"),
                    Pair("route_planner_include_ferries", "routing_ferry_cycling")
                )
            ),
            Pair(
                "racingBike", mapOf(
                    Pair("route_planner_include_ferries", "routing_ferry_cycling")
                )
            ),
            Pair(
                "alpine", mapOf(
                    Pair("route_planner_include_lifts", "routing_lift_hiking"),
                    Pair("route_planner_include_ferries", "routing_ferry_hiking")
                )
            ),
            Pair(
                "motor", mapOf(
                    Pair("route_planner_include_ferries", "routing_ferry_motor")
                )
            )
        )
    }

    /**
     * Supplies the lift and ferry flags checked at the end of updateLayerVisibility.
     */
    private val routingOptions: RoutePlannerSettings = RoutePlannerSettings(context)

    /**
     * Set visibility for all routing layers
     */
    fun updateLayerVisibility(isRoutingOptionsEnabled: Boolean, style: Style, routingProfile: String?) {
        // Ensure that the style is fully loaded.
        if (!style.isFullyLoaded) {
            // Until the style is loaded, no layer is looked up, hidden or shown.
            return
        }

        // Set all layers to invisible.
        val allRoutingLayers = mutableListOf<String>()
        routingLayersByProfile.forEach { (_, value) ->
            allRoutingLayers.addAll(value.values)
        }
        // distinct skips repeat work on shared ids, and layers missing from the style come back
        // null and are passed over.
        allRoutingLayers.distinct().forEach { layerName ->
            style.getLayer(layerName)?.setProperties(PropertyFactory.visibility("none"))
        }

        // Set only selected profile layer to visible.
        if (!isRoutingOptionsEnabled || routingProfile.isNullOrBlank()) {
            // With options disabled or no profile given, every routing layer stays hidden.
            return
        }

        // An unknown profile name also leaves all routing layers hidden.
        val selectedProfileLayerMap = routingLayersByProfile[routingProfile] ?: return

        if (routingOptions.isIncludeLifts) {
            // For cycling, racingBike or motor this lookup is null, so the lift flag has no
            // effect.
            selectedProfileLayerMap["route_planner_include_lifts"]?.let { layerName ->
                style.getLayer(layerName)?.setProperties(PropertyFactory.visibility("visible"))
            }
        }
        if (routingOptions.isIncludeFerries) {
            selectedProfileLayerMap["route_planner_include_ferries"]?.let { layerName ->
                style.getLayer(layerName)?.setProperties(PropertyFactory.visibility("visible"))
            }
        }
    }
}
