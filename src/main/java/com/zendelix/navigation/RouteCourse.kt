/*
 * Derives navigation progress from one route and one location match. Cumulative feature lengths
 * give the route length, and the matched feature, node and plumb point turn that into covered and
 * remaining distance. Those distances feed the finish check, the time estimates and each
 * crossing's distance ahead. Speed comes from the raw fix or the bundle average and times the
 * crossing announcements. Properties are recomputed on each read, and the timed ones use the
 * current clock, so one object can answer differently later.
 */
package com.zendelix.navigation

import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.matching.LocationMatch
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.navigation.OutputChannel
import location.TrackRecorderStates.RecordingState

/**
 * Where the user is on the navigated [route]: the latest [locationMatch], covered and remaining
 * distances (m) and the crossings ahead.
 */
class RouteCourse(
    val route: GeoJsonFeatureCollection,
    val locationMatch: LocationMatch,
    val state: RecordingState,
    val dataBundle: DataCollectorBundle,
) {
    /** A crossing feature of the route with its distance (m) from the current position along the route. */
    class RouteCrossing(val featureIndex: Int, val crossing: Crossing, val distance: Float)

    /**
     * A route with no feature list is treated as empty, which leaves featureStarts as [0] and
     * routeDistance at 0.
     */
    private val features get() = route.getFeatures() ?: emptyList()

    /** Distance along the route from its start to the start of each feature. */
    private val featureStarts: DoubleArray by lazy {
        /**
         * One slot more than there are features, so the last entry is the whole length: features
         * of 100 m and 50 m give [0, 100, 150].
         */
        val starts = DoubleArray(features.size + 1)
        features.forEachIndexed { i, f -> starts[i + 1] = starts[i] + GeoJsonUtils.length(f) }
        starts
    }

    val onRoute: Boolean get() = locationMatch.onRoute
    val isOnRoute: Boolean get() = onRoute
    val wasEverOnRouteBefore: Boolean get() = locationMatch.wasEverOnRouteBefore
    val previousMatchWasOnRoute: Boolean get() = locationMatch.wasOnRoute
    val previousMatchWasWrongDirection: Boolean get() = locationMatch.wrongDirection
    /**
     * True only once the wrong-direction start lies at least WRONG_DIRECTION_DELAY_MS in the past;
     * with no start time it is false.
     */
    val isWrongDirection: Boolean
        get() = locationMatch.wrongDirectionSinceMillis?.let { System.currentTimeMillis() - it >= WRONG_DIRECTION_DELAY_MS } == true
    val offRouteMillis: Long get() = locationMatch.offRouteSinceMillis?.let { System.currentTimeMillis() - it } ?: 0L

    val routeDistance: Float get() = featureStarts.last().toFloat()

    val coveredDistance: Float
        get() {
            // Feature start, plus the line length from the feature's first coordinate to the
            // matched node, plus the straight hop from that node to the plumb point: 100 + 30 + 5
            // = 135 m. Without a feature the result is 0; without a node or coordinates it is the
            // feature start.
            val fi = locationMatch.featureIndex ?: return 0f
            val li = locationMatch.locationIndex ?: return featureStarts[fi].toFloat()
            val coords = features.getOrNull(fi)?.joinedCoordinates() ?: return featureStarts[fi].toFloat()
            val part = if (li > 0) GeoJsonUtils.length(LineString.builder().coordinates(coords.subList(0, li + 1)).build()) else 0.0
            val rest = coords.getOrNull(li)?.asLocation()?.distanceTo(locationMatch.location) ?: 0f
            return (featureStarts[fi] + part + rest).toFloat()
        }

    /**
     * Clamped so that a position past the route end reads 0 rather than a negative distance.
     */
    val remainingDistance: Float get() = (routeDistance - coveredDistance).coerceAtLeast(0f)

    val finishReached: Boolean get() = locationMatch.isMatch && remainingDistance <= FINISH_RADIUS_M

    /**
     * Raw GPS speed when it is reported and positive, otherwise the collected average.
     */
    private val speed: Double
        get() = if (locationMatch.rawLocation.hasSpeed() && locationMatch.rawLocation.speed > 0) locationMatch.rawLocation.speed.toDouble()
        else dataBundle.averageSpeed

    /**
     * Speeds at or below MIN_SPEED fall back to DEFAULT_SPEED: 600 m at 0.2 m/s gives 600 / 1.2 =
     * 500 s, so 500000 ms.
     */
    val remainingTimeMillis: Long
        get() = (remainingDistance / (if (speed > MIN_SPEED) speed else DEFAULT_SPEED) * 1000).toLong()

    /** Bearing from the raw position to the nearest route point, while not on the route. */
    val directionToRoute: Float?
        get() = if (locationMatch.featureIndex == null || onRoute) null
        else RouteMatching.trueNorthBearing(locationMatch.rawLocation.bearingTo(locationMatch.location))

    private fun crossingAt(index: Int, channel: OutputChannel?): RouteCrossing? {
        val feature = features.getOrNull(index) ?: return null
        if (!NavigationUtils.isCrossingFeature(feature, channel)) return null
        val crossing = runCatching { ObjectMappers.getSharedMapper().convertValue(feature.getProperties(), Crossing::class.java) }.getOrNull() ?: return null
        return RouteCrossing(index, crossing, (featureStarts[index] - coveredDistance).toFloat())
    }

    /** The next crossing ahead on the route announced on [channel]. */
    fun nextCrossing(channel: OutputChannel): RouteCrossing? {
        val from = locationMatch.featureIndex ?: return null
        // Starts at the matched feature and skips negative distances. A crossing already passed
        // (covered 135 m, feature start 100 m, distance -35) is never returned.
        for (i in from until features.size) {
            crossingAt(i, channel)?.takeIf { it.distance >= 0 }?.let { return it }
        }
        return null
    }

    /** The crossing at the start of the route, with the distance to it. */
    val startCrossing: RouteCrossing?
        get() = crossingAt(0, null)?.let { RouteCrossing(it.featureIndex, it.crossing, kotlin.math.abs(it.distance)) }

    /**
     * No fallback speed here: at or below MIN_SPEED the result is Long.MAX_VALUE, which
     * shouldAnnounceBeforeCrossing reads as unknown time. 50 m at 5 m/s gives 10000 ms.
     */
    fun approximatedMillisTo(crossing: RouteCrossing): Long =
        if (speed > MIN_SPEED) (crossing.distance / speed * 1000).toLong() else Long.MAX_VALUE

    fun shouldAnnounceAtCrossing(crossing: RouteCrossing): Boolean =
        crossing.distance <= AT_CROSSING_RADIUS_M || approximatedMillisTo(crossing) <= NavigationUtils.TIME_TO_CROSSING_FOR_SPEAK_AT

    fun shouldAnnounceBeforeCrossing(crossing: RouteCrossing): Boolean {
        val millis = approximatedMillisTo(crossing)
        // When the time is unknown, a distance between AT_CROSSING_RADIUS_M and
        // BEFORE_CROSSING_RADIUS_M triggers the early announcement instead.
        return millis in NavigationUtils.MIN_TIME_TO_CROSSING_FOR_SPEAK_BEFORE..NavigationUtils.MAX_TIME_TO_CROSSING_FOR_SPEAK_BEFORE ||
            (millis == Long.MAX_VALUE && crossing.distance in AT_CROSSING_RADIUS_M..BEFORE_CROSSING_RADIUS_M)
    }

    private companion object {
        const val WRONG_DIRECTION_DELAY_MS = 5000L
        const val FINISH_RADIUS_M = 30f
        const val AT_CROSSING_RADIUS_M = 20f
        const val BEFORE_CROSSING_RADIUS_M = 100f
        const val MIN_SPEED = 0.3
        const val DEFAULT_SPEED = 1.2
    }
}
