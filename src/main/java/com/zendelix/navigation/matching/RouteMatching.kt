package com.zendelix.navigation.matching

import android.location.Location
import com.zendelix.navigation.asLocation
import com.zendelix.navigation.copy
import com.zendelix.navigation.trueNorthBearing
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.WayType
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

internal object RouteMatching {

    private var previousInputType: InputType? = null
    private var previousWayType: WayType = WayType.UNKNOWN

    /**
     * Returns when the wrong-direction state began, or null if not moving against the route. This
     * needs both matches on route, a bearing and a speed of at least 1 m/s. An earlier start time
     * is kept, so the duration keeps accumulating.
     */
    private fun calculateWrongDirectionSinceMillis(
        featureCollection: GeoJsonFeatureCollection,
        newMatch: LocationMatch,
        lastMatch: LocationMatch?
    ): Long? {
        if (lastMatch == null) { return null }
        if (!newMatch.onRoute || !lastMatch.onRoute) { return null }
        if (!newMatch.matchedLocation.hasBearing()) { return null }
        if (!newMatch.matchedLocation.hasSpeed() || newMatch.matchedLocation.speed < 1) { return null }

        val nextLocation = findNextLocation(featureCollection, newMatch) ?: return null

        val calculatedBearing = newMatch.matchedLocation.bearingTo(nextLocation.asLocation()).toInt()
        val trueNorthBearing = newMatch.matchedLocation.trueNorthBearing.toInt()
        // Without an accuracy value, 1° is assumed. The check below only trusts bearings better
        // than 25°.
        val bearingAccuracy = if (newMatch.matchedLocation.hasBearingAccuracy()) newMatch.matchedLocation.bearingAccuracyDegrees else 1f

        // The bearing difference is wrapped, so for example 350° against 10° gives 20 and
        // does not count as opposite.
        val rawBearingDifference = abs(calculatedBearing - trueNorthBearing) % 360
        val bearingDifference = min(rawBearingDifference, 360 - rawBearingDifference)
        if (bearingAccuracy > 0f && bearingAccuracy < 25f && bearingDifference > 135) {
            return lastMatch.wrongDirectionSinceMillis ?: System.currentTimeMillis()
        } else {
            return null
        }
    }

    /**
     * Converts the match's feature and node indices into an index within the whole collection's
     * joined coordinates. The result is the first later node that is not at the matched position.
     */
    private fun findNextLocation(
        featureCollection: GeoJsonFeatureCollection,
        match: LocationMatch
    ): ApiLocation? {
        match.locationIndex ?: return null

        var featureIndex = match.locationIndex!!
        match.featureIndex ?: return null

        for (i in 0 until match.featureIndex!!) {
            featureIndex += featureCollection.features[i].joinedCoordinates().size
        }
        val joinedCoordinates = featureCollection.joinedCoordinates()

        // Example: 20 joined nodes and a global index of 17 give the 2 nodes after it. At the last
        // node the result is null.
        val remainingLocations = joinedCoordinates.size - featureIndex - 1
        if (remainingLocations <= 0) { return null }
        return joinedCoordinates.takeLast(remainingLocations).firstOrNull { it.asLocation().distanceTo(match.matchedLocation) > 0 }
    }

    class MatchCandidate(
        val featureIndex: Int,
        val plumbLocation: PlumbLocation,
        val wayType: WayType? = null,
        val inputType: InputType? = null
    ) {
    }

    // TODO: Calculate a very rough estimate of the location speed and use that to avoid going too many segments from the previous match
    fun matchLocation(
        featureCollection: GeoJsonFeatureCollection,
        rawLocation: Location,
        previousMatch: LocationMatch?,
        previousMatchedIndices: Set<Int>
    ): LocationMatch {
        val wasEverOnRoute = previousMatch?.onRoute ?: false || previousMatch?.wasEverOnRouteBefore ?: false
        val wasOnRoute = previousMatch?.onRoute ?: false
        val wasRoutedWrongDirection = previousMatch?.wrongDirection ?: false

        val matchCandidates = mutableListOf<MatchCandidate>()

        // The scoped search runs only when the previous match is usable and not flagged as
        // wrong-direction. Otherwise every feature is a candidate.
        if (previousMatch != null && previousMatch.isMatch && previousMatch.featureIndex != null && previousMatch.locationIndex != null && !previousMatch.wrongDirection) {
            // The position should be on the same way nodes as the last matched position, but may be further along the way
            // nodes than the last matched position.

            val nextRadius = max(50.0, if (rawLocation.hasSpeed()) rawLocation.speed * 5.0 else 0.0)
            var totalNextDistance = 0.0
            for (i in previousMatch.featureIndex!! until featureCollection.features.size) {
                val feature = featureCollection.features.getOrNull(i) ?: break // We're done
                val plumbLocation = calculatePlumb(feature, rawLocation) ?: continue // Never happens but let's avoid an exception anyway

                matchCandidates += MatchCandidate(
                    i,
                    plumbLocation,
                    WayType.from(feature.properties?.path("waytype")?.asText()) ?: previousWayType,
                    InputType.from(feature.properties?.path("inputType")?.asText()) ?: previousInputType
                )

                // On the previous match's own feature, only the part after the matched node counts
                // towards the forward radius.
                val nextDistance = if (previousMatch.featureIndex != null && i == previousMatch.featureIndex) {
                    GeoJsonUtils.length(LineString.builder().coordinates(feature.joinedCoordinates().subList(previousMatch.locationIndex!!, feature.joinedCoordinates().size)).build())
                } else {
                    GeoJsonUtils.length(feature)
                }
                totalNextDistance += nextDistance

                if (totalNextDistance > nextRadius) break
            }

            val previousRadius = max(50.0, if (rawLocation.hasSpeed()) rawLocation.speed * 5.0 else 0.0)
            var totalPreviousDistance = 0.0
            for (i in previousMatch.featureIndex!! downTo 0) {
                val feature = featureCollection.features.getOrNull(i) ?: break // We're done
                val plumbLocation = calculatePlumb(feature, rawLocation) ?: continue // Never happens but let's avoid an exception anyway

                // The previous feature itself was already added in the forward loop. Here only its
                // part before the matched node counts towards the backward distance, and no second
                // candidate is added.
                if (previousMatch.featureIndex != null && i == previousMatch.featureIndex) {
                    val previousDistance = GeoJsonUtils.length(LineString.builder().coordinates(feature.joinedCoordinates().subList(0, previousMatch.locationIndex!!)).build())
                    totalPreviousDistance += previousDistance
                } else {
                    matchCandidates += MatchCandidate(
                        i,
                        plumbLocation,
                        WayType.from(feature.properties?.path("waytype")?.asText()) ?: previousWayType,
                        InputType.from(feature.properties?.path("inputType")?.asText()) ?: previousInputType
                    )
                    totalPreviousDistance += GeoJsonUtils.length(feature)
                }

                if (totalPreviousDistance > previousRadius) break
            }
        } else {
            // Consider every feature, no next/previous scope
            featureCollection.features.forEachIndexed { i, feature ->
                val plumbLocation = calculatePlumb(feature, rawLocation) ?: return@forEachIndexed // Never happens but let's avoid an exception anyway

                matchCandidates += MatchCandidate(
                    i,
                    plumbLocation,
                    WayType.from(feature.properties?.path("waytype")?.asText()) ?: previousWayType,
                    InputType.from(feature.properties?.path("inputType")?.asText()) ?: previousInputType
                )
            }
        }
        // This happens only with an empty feature collection or no scoped features. The result
        // carries the raw location as the matched location, with a distance of 0 and no indices.
        if (matchCandidates.isEmpty()) {
            return LocationMatch(
                null,
                null,
                0f,
                rawLocation,
                rawLocation,
                wasEverOnRouteBefore = wasEverOnRoute,
                wasOnRoute = wasOnRoute,
                wrongDirection = wasRoutedWrongDirection,
                wayType = previousWayType,
                inputType = previousInputType
            )
        }

        // Some checks for end of ways, etc.
        matchCandidates.replaceAll { matchCandidate ->
            if (matchCandidate.plumbLocation.distanceToCandidateA > matchCandidate.plumbLocation.distanceToCandidateB)
                // If the plumb is nearer the segment's end node than its start node, the index
                // moves to the end node. Later, locationIndex therefore points at the closest
                // node, not always at the segment start.
                MatchCandidate(matchCandidate.featureIndex, PlumbLocation(matchCandidate.plumbLocation.index + 1, matchCandidate.plumbLocation.distance, matchCandidate.plumbLocation.location, matchCandidate.plumbLocation.distanceToCandidateA, matchCandidate.plumbLocation.distanceToCandidateB), matchCandidate.wayType, matchCandidate.inputType)
            else
                matchCandidate
        }

        // Candidates that fall within their own match radius always sort before those that do not.
        // Among matching candidates, before the route has ever been joined, the lowest feature
        // index wins. After that, distance is scaled by how far the feature index lies from the
        // last match.
        matchCandidates.sortWith { m1, m2 ->
            if (previousMatch?.featureIndex == null && wasEverOnRoute) {
                // TODO: Can this happen at any point? Is this behaviour still the best way to treat this?
                return@sortWith m1.plumbLocation.distance.compareTo(m2.plumbLocation.distance)
            }

            val lastIndex = previousMatch?.featureIndex ?: 0

            // Near the collection's end (the last two features), a candidate's radius check uses a
            // distance divided by 3, unless the route was ever joined. Each candidate's weight
            // depends only on its own index.
            val trailMatchWeightForwards = if (wasEverOnRoute || m1.featureIndex <= featureCollection.features.size - 3) {
                1
            } else {
                3
            }
            val trailMatchWeightBackwards = if (wasEverOnRoute || m2.featureIndex <= featureCollection.features.size - 3) {
                1
            } else {
                3
            }

            val m1Match = m1.plumbLocation.distance / trailMatchWeightForwards <= distanceToMatchOnRoute(m1.plumbLocation.location, m1.wayType ?: previousWayType, m1.inputType)
            val m2Match = m2.plumbLocation.distance / trailMatchWeightBackwards <= distanceToMatchOnRoute(m2.plumbLocation.location, m2.wayType ?: previousWayType, m2.inputType)
            if (m1Match && m2Match && !wasEverOnRoute) {
                // Prefer lowest index
                return@sortWith m1.featureIndex - m2.featureIndex
            } else if (m1Match && m2Match) {
                // The match on the first way node is generally a better candidate than the previous last match, so let's reduce the penalty a bit.
                var m1FeatureIndexOffset = min(10f, abs(m1.featureIndex - lastIndex.toFloat()))
                var m2FeatureIndexOffset = min(10f, abs(m2.featureIndex - lastIndex.toFloat()))

                val penalty = 2f
                m1FeatureIndexOffset = max(0f, m1FeatureIndexOffset - penalty)
                m2FeatureIndexOffset = max(0f, m2FeatureIndexOffset - penalty)

                if (m1.featureIndex < lastIndex) {
                    m1FeatureIndexOffset += 1
                }
                if (m2.featureIndex < lastIndex) {
                    m2FeatureIndexOffset += 1
                }

                val m1FeatureIndexExponent = 1 + m1FeatureIndexOffset / 10f
                val m2FeatureIndexExponent = 1 + m2FeatureIndexOffset / 10f

                // Did these positions match before?
                val m1Weight = if (previousMatchedIndices.contains(m1.featureIndex)) 1.2f else 1.0f
                val m2Weight = if (previousMatchedIndices.contains(m2.featureIndex)) 1.2f else 1.0f

                return@sortWith (m1.plumbLocation.distance * m1FeatureIndexExponent * m1Weight).compareTo(m2.plumbLocation.distance * m2FeatureIndexExponent * m2Weight)
            } else if (m1Match) {
                return@sortWith -1
            } else if (m2Match) {
                return@sortWith 1
            } else return@sortWith m1.plumbLocation.distance.compareTo(m2.plumbLocation.distance)
        }

        val bestCandidate = matchCandidates.first()

        val locationMatch = LocationMatch(
            bestCandidate.featureIndex,
            bestCandidate.plumbLocation.index,
            bestCandidate.plumbLocation.distance,
            rawLocation,
            bestCandidate.plumbLocation.location,
            wasEverOnRouteBefore = wasEverOnRoute,
            wasOnRoute = wasOnRoute,
            wrongDirection = wasRoutedWrongDirection,
            wayType = bestCandidate.wayType ?: previousWayType,
            inputType = bestCandidate.inputType
        )

        // TODO: Keep track of all matches for a moment and use that info to continue or stop route guidance (for false positives)?

        val now = System.currentTimeMillis()

        // On a first-ever match without off-route history, onRouteSinceMillis is backdated by 5 s.
        // This presumably lets the onRoute check in LocationMatch pass immediately. After being
        // off route, the timer restarts at now.
        val onRouteSinceMillis: Long?
        val offRouteSinceMillis: Long?
        if (locationMatch.isMatch) {
            // We're on route or about to get there
            onRouteSinceMillis =
                    if (previousMatch?.onRouteSinceMillis != null) {
                        previousMatch.onRouteSinceMillis
                    } else if (previousMatch?.offRouteSinceMillis != null) {
                        now
                    } else {
                        now - 5000
                    }

            // offRouteSinceMillis is kept until the match has counted as onRoute for long enough.
            offRouteSinceMillis =
                    if (locationMatch.copy(onRouteSinceMillis = onRouteSinceMillis).onRoute) null
                    else previousMatch?.offRouteSinceMillis
        } else {
            // We're off route
            offRouteSinceMillis = previousMatch?.offRouteSinceMillis ?: now
            onRouteSinceMillis = null
        }
        val locationMatchWithOnOffRoutes = locationMatch.copy(onRouteSinceMillis = onRouteSinceMillis, offRouteSinceMillis = offRouteSinceMillis)
        val wrongDirectionSinceMillis = calculateWrongDirectionSinceMillis(featureCollection, locationMatchWithOnOffRoutes, previousMatch)
        val locationMatchWithWrongDirectionSinceMillis = locationMatchWithOnOffRoutes.copy(wrongDirectionSinceMillis = wrongDirectionSinceMillis)

        // Join matched features
        val matchedFeatures = mutableListOf<GeoJsonFeature>()
        // The nodes passed between the previous and the current match are collected, but only when
        // moving forward. Backward moves produce an empty list.
        if (locationMatchWithWrongDirectionSinceMillis.isMatch && previousMatch != null && previousMatch.isMatch && previousMatch.featureIndex != null && locationMatchWithWrongDirectionSinceMillis.featureIndex != null && previousMatch.locationIndex != null && locationMatchWithWrongDirectionSinceMillis.locationIndex != null) {
            val startMatchFeature = featureCollection.features[locationMatchWithWrongDirectionSinceMillis.featureIndex!!]
            val endMatchFeature = featureCollection.features[previousMatch.featureIndex!!]

            val coordinates: List<ApiLocation> = when {
                previousMatch.featureIndex == locationMatchWithWrongDirectionSinceMillis.featureIndex && previousMatch.locationIndex!! < locationMatchWithWrongDirectionSinceMillis.locationIndex!! -> {
                    // Matches on the same feature
                    startMatchFeature.joinedCoordinates().subList(previousMatch.locationIndex!! + 1, locationMatchWithWrongDirectionSinceMillis.locationIndex!!)
                }
                previousMatch.featureIndex!! < locationMatchWithWrongDirectionSinceMillis.featureIndex!! -> {
                    // Matches on different features
                    val startList = endMatchFeature.joinedCoordinates().subList(previousMatch.locationIndex!! + 1, endMatchFeature.joinedCoordinates().size)
                    val middleList = GeoJsonFeatureCollection.builder().features(featureCollection.features.subList(previousMatch.featureIndex!! + 1, locationMatchWithWrongDirectionSinceMillis.featureIndex!!)).build().joinedCoordinates()
                    val endList = startMatchFeature.joinedCoordinates().subList(0, locationMatchWithWrongDirectionSinceMillis.locationIndex!!)
                    startList + middleList + endList
                }
                else -> emptyList()
            }

            // Filter results to those matched coordinates which are close to the current location match
            val filterRadius = distanceToMatchOnRoute(locationMatchWithWrongDirectionSinceMillis.location) * 1.5f
            // Only nodes within 1.5 times the match radius of either match are kept, so long jumps
            // do not mark far-away nodes as matched.
            val filteredCoordinates: List<ApiLocation> = coordinates.filter { coordinate ->
                coordinate.asLocation().distanceTo(locationMatchWithWrongDirectionSinceMillis.location) <= filterRadius || coordinate.asLocation().distanceTo(previousMatch.location) <= filterRadius
            }
            when {
                // Two or more nodes become a line, and a single node becomes a point.
                filteredCoordinates.size > 1 -> {
                    matchedFeatures += LineString.builder().coordinates(filteredCoordinates).build().asFeature()
                }
                filteredCoordinates.size == 1 -> {
                    matchedFeatures += Point.builder().coordinates(filteredCoordinates.first()).build().asFeature()
                }
                else -> {
                }
            }
        }
        // This is shared state on the object. The way and input types carry over to the next call
        // only while on route, and features without these properties inherit them.
        previousWayType = if (locationMatchWithWrongDirectionSinceMillis.onRoute) locationMatchWithWrongDirectionSinceMillis.wayType ?: WayType.UNKNOWN else WayType.UNKNOWN
        previousInputType = if (locationMatchWithWrongDirectionSinceMillis.onRoute) locationMatchWithWrongDirectionSinceMillis.inputType else null
        if (matchedFeatures.isNotEmpty()) {
            return locationMatchWithWrongDirectionSinceMillis.copy(matchedFeatures = matchedFeatures)
        } else {
            return locationMatchWithWrongDirectionSinceMillis
        }
    }

    /**
     * Return the trueNorthBearing in the range -180 to 180.
     */
    fun trueNorthBearing(bearing: Float): Float {
        // The bearing is wrapped by adding or subtracting 360. Example: 190 becomes -170, and -540
        // becomes -180.
        var result = bearing

        while (result < -180) {
            result += 360
        }

        while (result > 180) {
            result -= 360
        }

        return result
    }

    class PlumbLocation(
        public val index: Int,
        public val distance: Float,
        public val location: Location,
        public val distanceToCandidateA: Float,
        public val distanceToCandidateB: Float
    )

    /**
     * Try to match a raw location to a list of [Location]s
     *
     * @param locations the [Location]s to try to match the raw location to
     * @param rawLocation the raw GPS position to match
     * @return A [PlumbLocation] with the best candidate for a match or null if nothing could be found.
     */
    fun calculatePlumb(locations: List<Location>, rawLocation: Location): PlumbLocation? {
        /**
         * Float.MAX_VALUE is used as the starting distance, so the first segment always wins the
         * initial comparison.
         */
        var index = 0
        var plumbLocation: Location? = null
        var distance = Float.MAX_VALUE

        if (locations.size > 1) {
            for (i in 0 until locations.size - 1) {
                val plumb = calculatePlumb(rawLocation, locations[i], locations[i + 1])
                val distanceToPlumb = rawLocation.distanceTo(plumb)

                if (distanceToPlumb < distance) {
                    distance = distanceToPlumb
                    index = i
                    plumbLocation = plumb
                }
            }
        } else if (locations.size == 1) {
            plumbLocation = locations[0]
            distance = rawLocation.distanceTo(plumbLocation)
        }

        return if (plumbLocation != null) {
            val distanceToCandidateA = plumbLocation.distanceTo(locations[index])
            val distanceToCandidateB = locations.getOrNull(index + 1)?.let { plumbLocation.distanceTo(it) }
                    ?: Float.MAX_VALUE

            // Decorate plumb

            PlumbLocation(index, distance, plumbLocation, distanceToCandidateA, distanceToCandidateB)
        } else {
            // Null is returned only for an empty list of locations.
            null
        }
    }

    /**
     * Create a PlumbLocation for a [rawLocation] and a [feature].
     * Some of the location data from the [rawLocation] will be transfered over.
     */
    fun calculatePlumb(
        feature: GeoJsonFeature,
        rawLocation: Location
    ): PlumbLocation? {
        return calculatePlumb(
                feature.joinedCoordinates()
                        .map {
                            // Each node inherits rawLocation's extra data, so the interpolated
                            // plumb keeps the same metadata.
                            rawLocation.copy(it.latitude, it.longitude, it.altitude)
                        },
                rawLocation
        )
    }

    /**
     * Projects rawLocation onto segment start→end, treating scaled lat/lng as flat x/y. u is the
     * projection parameter: 0 is start, 1 is end. Example: start (0,0), end (0,10), raw (3,4) in
     * scaled units gives n = 40, d = 100, u = 0.4, so the plumb lies 40% along the segment.
     */
    private fun calculatePlumb(rawLocation: Location, start: Location, end: Location) : Location {
        // Assume lat/lng is a linear measurement.
        val x1 = rawLocation.latitude * 1e6
        val y1 = rawLocation.longitude * 1e6

        val x2 = start.latitude * 1e6
        val y2 = start.longitude * 1e6

        val x3 = end.latitude * 1e6
        val y3 = end.longitude * 1e6

        val n = (x1 - x2) * (x3 - x2) + (y1 - y2) * (y3 - y2)
        val d = (x3 - x2).pow(2.0) + (y3 - y2).pow(2.0)

        // Segments shorter than one metre collapse to start, so n/d is never taken with a zero or
        // near-zero divisor.
        if (d == 0.0 || start.distanceTo(end) < 1) {
            // Start and end points are at the same location
            // Or distance betwen A and B to small to project
            return start
        }

        val u = n / d

        when {
            // The projection is clamped to the segment ends, so a plumb never lies beyond the
            // segment.
            u < 0.0 -> {
                // The rawLocation projects onto a point before the line segment
                return start
            }
            u > 1.0 -> {
                // The rawLocation projects onto a point after the line segment
                return end
            }
            else -> {
                // Copying rawLocation first keeps its time, speed, bearing and accuracy on the
                // plumb. Only the position is interpolated.
                val loc = Location(rawLocation)
                loc.latitude = start.latitude + u * (end.latitude - start.latitude)
                loc.longitude = start.longitude + u * (end.longitude - start.longitude)
                loc.altitude = start.altitude + u * (end.altitude - start.altitude)

                return loc
            }
        }
    }

    /**
     * Calculate the distance that a raw GPS position can be away from a matched position at most before the match is considered to be bad.
     */
    // TODO: Refactor to be more precise?
    internal fun distanceToMatchOnRoute(location: Location, wayType: WayType = WayType.UNKNOWN, inputType: InputType? = null): Float {
        // The speed factor is clamped to 1–2: 3 m/s or less gives 1, and 6 m/s or more gives 2.
        // Accuracy is likewise clamped to 1–2 over 10–20 m.
        var matchRadius = if (location.hasSpeed()) min(2f, max(1f, location.speed / 3f)) else 1f

        if (location.hasAccuracy()) {
            matchRadius *= min(2f, max(1f, location.accuracy / 10f))
        }

        val wayTypeFactor = when (wayType) {
            WayType.MOUNTAINEERING -> 1.2f
            WayType.ASPHALT, WayType.STREET, WayType.LIFT -> 0.8f
            WayType.GRAVEL -> 1.5f
            WayType.WAY, WayType.PATH, WayType.FERRATA -> 1.6f
            WayType.CARRY -> 1.3f
            WayType.FERRY -> 1.0f
            WayType.CHAIN -> 1.0f
            WayType.UNKNOWN, WayType.WITHOUT_WAY -> 1.0f
        }

        matchRadius *= wayTypeFactor

        val inputTypeFactor = when (inputType) {
            InputType.MANUAL -> 2f
            InputType.ROUTING -> 1f
            InputType.GPX, InputType.RECORDED -> 1f
            null -> 1f
        }

        matchRadius *= inputTypeFactor

        // The base radius is 20 m. Example: at 4.5 m/s (factor 1.5) with 15 m accuracy (factor
        // 1.5) on a path (factor 1.6), the radius is 20·1.5·1.5·1.6 = 72 m. A manual input doubles
        // this to 144 m.
        val final = 20 * matchRadius

        return final
    }

    /**
     * Specialized version of [calculatePlumb] to match a raw location on a ride description of sequential way points.
     */
    fun calculatePlumb(locations: List<ApiLocation>, rawLocation: ApiLocation): PlumbLocation? {
        val convertedLocations = locations.map { it.asLocation() }
        return calculatePlumb(convertedLocations, rawLocation.asLocation())
    }
}
