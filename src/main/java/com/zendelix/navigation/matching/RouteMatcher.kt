/*
 * Passes each position to RouteMatching together with the previous match and the indices of
 * features once matched on route, then keeps the result. Synchronized so that concurrent fixes
 * cannot interleave those updates.
 */
package com.zendelix.navigation.matching

import android.location.Location
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection

/** Matches consecutive positions against one [route], keeping the previous match as context. */
class RouteMatcher(val route: GeoJsonFeatureCollection) {
    private var previousMatch: LocationMatch? = null
    private val matchedIndices = mutableSetOf<Int>()

    @Synchronized
    fun match(location: Location): LocationMatch {
        val match = RouteMatching.matchLocation(route, location, previousMatch, matchedIndices)
        if (match.onRoute) match.featureIndex?.let { matchedIndices.add(it) }
        previousMatch = match
        return match
    }
}
