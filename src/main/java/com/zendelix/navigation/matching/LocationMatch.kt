package com.zendelix.navigation.matching

import android.location.Location
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.WayType

/**
 * Result of matching one raw GPS position against a route: the matched feature and node, the
 * plumb point on the route ([location]) and the on/off-route history carried from earlier matches.
 */
data class LocationMatch(
    val featureIndex: Int?,
    val locationIndex: Int?,
    val distanceToRoute: Float,
    val rawLocation: Location,
    val location: Location,
    val wasEverOnRouteBefore: Boolean = false,
    val wasOnRoute: Boolean = false,
    val wrongDirection: Boolean = false,
    val wayType: WayType? = null,
    val inputType: InputType? = null,
    val onRouteSinceMillis: Long? = null,
    val offRouteSinceMillis: Long? = null,
    val wrongDirectionSinceMillis: Long? = null,
    val matchedFeatures: List<GeoJsonFeature> = emptyList(),
) {
    val matchedLocation: Location get() = location

    /** Route parts passed over since the previous match. */
    val skippedFeatures: List<GeoJsonFeature> get() = matchedFeatures

    /** Close enough to the route to count as a match. */
    val isMatch: Boolean
        get() = featureIndex != null && locationIndex != null &&
            distanceToRoute <= RouteMatching.distanceToMatchOnRoute(rawLocation, wayType ?: WayType.UNKNOWN, inputType)

    /** Matched for at least [ON_ROUTE_DELAY_MS], so single stray fixes do not count as back on route. */
    val onRoute: Boolean
        get() = isMatch && onRouteSinceMillis != null && System.currentTimeMillis() - onRouteSinceMillis >= ON_ROUTE_DELAY_MS

    companion object {
        const val ON_ROUTE_DELAY_MS = 5000L
    }
}
