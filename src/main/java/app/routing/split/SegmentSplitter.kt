/*
 * Edits a drawn route segment around a map-matched point. The plumb location supplies a coordinate
 * index counted across the concatenated coordinates of all main features, plus its distances to
 * two candidates. Together with tolerance, these decide whether the point stands for pointBefore,
 * pointAfter or the snapped location itself. insertPoint, withoutNearestPoint, split and
 * nearestPoint share that same three-way test, and the first three share the walk that turns the
 * global index into a feature and an offset. Results are merged and re-measured through
 * TourStatistics, while splitAroundPoints instead cuts by exact coordinate equality. No state
 * changes between calls; each method returns new segments.
 */
package app.routing.split

import app.extensions.segmentMetaBuilder
import app.extensions.toApiLocation
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment

/**
 * Class to split and insert points in drawn [Segment]s.
 *
 * Points can be inserted on the main FeatureCollection if they are within a given [tolerance].
 *
 * The whole segment can be split around a [pointBefore] and [pointAfter] if they are found within
 * it.
 *
 * @param tolerance    The maximal allowed distance to the nearest point before
 * @param segment      The [Segment] to split
 * @param routingSpeed The routing speed
 * @param plumbLocation The plumbLocation for the given point coordinate resulting from map matching
 */
class SegmentSplitter internal constructor(
    val tolerance: Double,
    val segment: Segment,
    private val routingSpeed: Double,
    private val plumbLocation: RouteMatching.PlumbLocation,
    private val pointBefore: ApiLocation,
    private val pointAfter: ApiLocation,
    private val routingCategoryTree: CategoryTree?
) {

    /**
     * Computed once and reused by every method as the fallback point, as the distance reference
     * for the tolerance checks and as the coordinate inserted by splitFeature.
     */
    private val snappedLocation = plumbLocation.location.toApiLocation()

    /**
     * Insert [to] into the current [Segment] at its nearest point.
     *
     * If [pointBefore] or [pointAfter] is the nearest point, it is replaced by [to], otherwise
     * [to] is added right after the plumbLocation's index.
     */
    fun insertPoint(to: ApiLocation): Segment {
        // Working copy: the original feature list is left untouched and only this copy gets the
        // rebuilt feature.
        val mutableFeatures = segment.main.features.toMutableList()

        // Both stay 0 when plumbLocation.index lies past every feature, so the first feature and
        // its first position are used.
        var mutableFeatureIndex = 0
        var previousTotalSize = 0
        var indexInFeature = 0
        for ((index, geoJsonFeature) in segment.main.features.withIndex()) {
            // The offset is taken before the running total grows. With feature sizes 3 and 4 and
            // plumb index 5, the first pass gives total 3 (no match) and the second gives offset 2
            // and total 7, so the point falls in feature 1 at position 2.
            val offsetInFeature = plumbLocation.index - previousTotalSize
            previousTotalSize += geoJsonFeature.joinedCoordinates().size

            if (plumbLocation.index < previousTotalSize) {
                mutableFeatureIndex = index
                indexInFeature = offsetInFeature
                break
            }
        }

        // Only this feature's coordinates are edited; all other features keep their position in
        // mutableFeatures.
        val mutableFeatureCoordinates = mutableFeatures[mutableFeatureIndex]
            .joinedCoordinates()
            .toMutableList()

        // This is the same test nearestPoint uses. pointBefore must be within tolerance of the
        // snapped point, and candidate A must be strictly nearer. Equal candidate distances fall
        // through to the insert branch.
        if (pointBefore.distanceTo(snappedLocation) < tolerance
            && plumbLocation.distanceToCandidateA < plumbLocation.distanceToCandidateB
        ) {
            // The endpoint is located by equality in this feature's coordinates and replaced in
            // place, so the coordinate count stays the same.
            val index = mutableFeatureCoordinates.indexOf(pointBefore)
            mutableFeatureCoordinates.removeAt(index)
            mutableFeatureCoordinates.add(index, to)
            mutableFeatures.removeAt(mutableFeatureIndex)
            mutableFeatures.add(
                mutableFeatureIndex,
                LineString.builder()
                    .coordinates(mutableFeatureCoordinates)
                    .build().asFeature()
            )
        } else if (pointAfter.distanceTo(snappedLocation) < tolerance
            && plumbLocation.distanceToCandidateA > plumbLocation.distanceToCandidateB
        ) {
            // Mirror of the pointBefore case: pointAfter is swapped for the new location at its
            // own index.
            val index = mutableFeatureCoordinates.indexOf(pointAfter)
            mutableFeatureCoordinates.removeAt(index)
            mutableFeatureCoordinates.add(index, to)
            mutableFeatures.removeAt(mutableFeatureIndex)
            mutableFeatures.add(
                mutableFeatureIndex,
                LineString.builder()
                    .coordinates(mutableFeatureCoordinates)
                    .build().asFeature()
            )
        } else {
            // The new point goes right after the coordinate at the plumb offset. For offset 2 in
            // [a,b,c,d], the result is [a,b,c,to,d].
            mutableFeatureCoordinates.add(indexInFeature + 1, to)
            mutableFeatures.removeAt(mutableFeatureIndex)
            mutableFeatures.add(
                mutableFeatureIndex,
                LineString.builder()
                    .coordinates(mutableFeatureCoordinates)
                    .build().asFeature()
            )
        }

        // A speed stored in the segment's routing meta wins over the constructor's routingSpeed.
        val routingSpeed = segment.meta?.routing?.speed ?: routingSpeed

        // newBuilder keeps the segment's other settings; only the merged features and their
        // recomputed statistics replace the content.
        return segment.newBuilder()
            .from(TourStatistics.withStatistics(GeoJsonUtils.merge(mutableFeatures), routingSpeed))
            .build()
    }

    /**
     * Returns a new [Segment] with the nearest point removed.
     *
     * The main point need to be within the given [tolerance] of one the given [pointBefore]
     * respectively [pointAfter].
     *
     * If the nearest point is not close enough, this function returns null.
     */
    fun withoutNearestPoint(): Segment? {
        // Without a snap to an endpoint there is nothing to remove, so the segment is left as is.
        if (!isAtEndpoint()) {
            return null
        }

        val mutableFeatures = segment.main.features.toMutableList()

        var mutableFeatureIndex = 0
        var previousTotalSize = 0
        // Same index-to-feature walk as insertPoint, but the in-feature offset is not needed
        // because removal searches by coordinate value.
        for ((index, geoJsonFeature) in segment.main.features.withIndex()) {
            previousTotalSize += geoJsonFeature.joinedCoordinates().size
            if (plumbLocation.index < previousTotalSize) {
                mutableFeatureIndex = index
                break
            }
        }

        val feature = mutableFeatures[mutableFeatureIndex]

        val mutableFeatureCoordinates = feature.joinedCoordinates()
            .toMutableList()

        if (pointBefore.distanceTo(snappedLocation) < tolerance
            && plumbLocation.distanceToCandidateA < plumbLocation.distanceToCandidateB
        ) {
            mutableFeatureCoordinates.removeAt(mutableFeatureCoordinates.indexOf(pointBefore))
            mutableFeatures.removeAt(mutableFeatureIndex)
            // A feature whose only coordinate was removed is dropped instead of being rebuilt
            // empty.
            if (mutableFeatureCoordinates.isNotEmpty()) {
                mutableFeatures.add(
                    mutableFeatureIndex,
                    LineString.builder()
                        .coordinates(mutableFeatureCoordinates)
                        .build().asFeature()
                )
            }
        } else if (pointAfter.distanceTo(snappedLocation) < tolerance
            && plumbLocation.distanceToCandidateA > plumbLocation.distanceToCandidateB
        ) {
            mutableFeatureCoordinates.removeAt(mutableFeatureCoordinates.indexOf(pointAfter))
            mutableFeatures.removeAt(mutableFeatureIndex)
            if (mutableFeatureCoordinates.isNotEmpty()) {
                mutableFeatures.add(
                    mutableFeatureIndex,
                    LineString.builder()
                        .coordinates(mutableFeatureCoordinates)
                        .build().asFeature()
                )
            }
        } else {
            // Reached when neither branch test holds even though isAtEndpoint passed. For example,
            // this happens if the snapped location itself equals an endpoint.
            return null
        }

        val routingSpeed = segment.meta?.routing?.speed ?: routingSpeed

        return segment.newBuilder()
            .from(TourStatistics.withStatistics(GeoJsonUtils.merge(mutableFeatures), routingSpeed))
            .build()
    }

    /**
     * True if the plumbLocation is nearer to one of the given [pointBefore] or [pointAfter].
     */
    fun isAtEndpoint(): Boolean {
        // Comparison is by equality on ApiLocation; nearestPoint is evaluated twice, once per
        // side.
        return nearestPoint() == pointBefore || nearestPoint() == pointAfter
    }

    /**
     * This method will return the nearest of the [pointBefore] or [pointAfter]. If the main
     * plumbLocation is not near enough, it will return the snapped plumbLocation.
     */
    fun nearestPoint(): ApiLocation {
        // A point is treated as pointBefore only when it is within tolerance and candidate A is
        // the closer one; the pointAfter case mirrors this. With A equal to B, or neither endpoint
        // in range, the result is the snapped point.
        return when {
            pointBefore.distanceTo(snappedLocation) < tolerance
                && plumbLocation.distanceToCandidateA < plumbLocation.distanceToCandidateB -> {
                pointBefore
            }

            pointAfter.distanceTo(snappedLocation) < tolerance
                && plumbLocation.distanceToCandidateA > plumbLocation.distanceToCandidateB -> {
                pointAfter
            }

            else -> {
                snappedLocation
            }
        }
    }

    /**
     * Split the segment around this plumbLocation, creating 2 segments with the plumbLocation at the end
     * or start.
     */
    fun split(): Pair<Segment, Segment> {
        val mutableFeatures = segment.main.features.toMutableList()

        var mutableFeatureIndex = 0
        var previousTotalSize = 0
        var indexInFeature = 0
        for ((index, geoJsonFeature) in segment.main.features.withIndex()) {
            val offsetInFeature = plumbLocation.index - previousTotalSize
            previousTotalSize += geoJsonFeature.joinedCoordinates().size
            if (plumbLocation.index < previousTotalSize) {
                mutableFeatureIndex = index
                indexInFeature = offsetInFeature
                break
            }
        }

        // firstCollection holds the features before the one containing the point.
        val firstCollection = mutableFeatures.take(mutableFeatureIndex).toMutableList()
        // takeLast(lastIndex - i) yields the features after feature i. With 4 features and i = 1,
        // it takes 2: features 2 and 3.
        val nextCollection = mutableFeatures.takeLast(mutableFeatures.lastIndex - mutableFeatureIndex)
            .toMutableList()

        val midPointFeature = mutableFeatures[mutableFeatureIndex]

        val midPointFeatureCoords = midPointFeature.joinedCoordinates()

        if (pointBefore.distanceTo(snappedLocation) < tolerance
            && plumbLocation.distanceToCandidateA < plumbLocation.distanceToCandidateB
        ) {
            // This keeps coordinates 0..i and i..last, so coordinate i (pointBefore) ends one half
            // and starts the other. With 5 coordinates and i = 2, the halves are [0,1,2] and
            // [2,3,4].
            val (firstFeature, secondFeature) = splitFeature(
                midPointFeature,
                indexInFeature + 1,
                midPointFeatureCoords.lastIndex - indexInFeature + 1
            )
            firstCollection.add(firstFeature)
            nextCollection.add(0, secondFeature)
        } else if (pointAfter.distanceTo(snappedLocation) < tolerance
            && plumbLocation.distanceToCandidateA > plumbLocation.distanceToCandidateB
        ) {
            // Shifted by one so coordinate i+1 (pointAfter) is shared. With 5 coordinates and i =
            // 2, the halves are [0,1,2,3] and [3,4].
            val (firstFeature, secondFeature) = splitFeature(
                midPointFeature,
                indexInFeature + 2,
                midPointFeatureCoords.lastIndex - indexInFeature
            )
            firstCollection.add(firstFeature)
            nextCollection.add(0, secondFeature)
        } else {
            // Neither endpoint is near, so no original coordinate is shared. The halves are 0..i
            // and i+1..last, and splitFeature appends and prepends the snapped point. With i = 2
            // of 5, the halves are [0,1,2,S] and [S,3,4].
            val (firstFeature, secondFeature) = splitFeature(
                midPointFeature,
                indexInFeature + 1,
                midPointFeatureCoords.lastIndex - indexInFeature,
                withPlumbLocation = true
            )

            firstCollection.add(firstFeature)
            nextCollection.add(0, secondFeature)
        }

        val routingSpeed = segment.meta?.routing?.speed ?: routingSpeed

        // This runs after the split feature sits at the end of firstCollection and the start of
        // nextCollection, so both lists are rescaled in place before statistics are computed.
        rescaleSegments(firstCollection, nextCollection)

        val firstSegment = segment.newBuilder()
            .from(TourStatistics.withStatistics(GeoJsonUtils.merge(firstCollection), routingSpeed, routingCategoryTree))
            .build()
        // The second half gets fresh meta: routing copied over, input type defaulting to MANUAL,
        // and its point taken from its first feature. That first feature always exists because
        // secondFeature was just inserted at index 0.
        val secondSegment = Segment.builder()
            .from(TourStatistics.withStatistics(GeoJsonUtils.merge(nextCollection), routingSpeed, routingCategoryTree))
            .meta(
                Segment.Meta.builder()
                    .routing(segment.meta?.routing)
                    .inputType(segment.meta?.inputType ?: InputType.MANUAL)
                    .point(nextCollection.first().point)
                    .build()
            )
            .build()

        return firstSegment to secondSegment
    }

    /**
     * Splits [midPointFeature] into two features keeping the first [takeFirst] and the last [takeLast]
     * coordinates, adjusting the "from"/"to" ratios and the "times" property accordingly.
     */
    fun splitFeature(
        midPointFeature: GeoJsonFeature,
        takeFirst: Int,
        takeLast: Int,
        withPlumbLocation: Boolean = false
    ): Pair<GeoJsonFeature, GeoJsonFeature> {

        val midPointFeatureCoords = midPointFeature.joinedCoordinates()

        // takeFirst and takeLast count coordinates from each end of the feature, so the halves can
        // overlap when the callers ask for a shared coordinate.
        val firstFeatureCoords = midPointFeatureCoords.take(takeFirst).toMutableList()
        val secondFeatureCoords = midPointFeatureCoords.takeLast(takeLast).toMutableList()

        // Per-coordinate timestamps are read as longs; a missing "times" property gives an empty
        // list and skips the timestamp step.
        val timestampsProperty = midPointFeature.properties?.get("times")
        val timestamps = timestampsProperty?.map { it.asLong() } ?: emptyList()

        if (withPlumbLocation) {
            firstFeatureCoords.add(snappedLocation)
            secondFeatureCoords.add(0, snappedLocation)
        }

        val midPointFeatureGeometry = LineString.builder()
            .coordinates(midPointFeatureCoords)
            .build()

        val firstFeatureGeometry = LineString.builder()
            .coordinates(firstFeatureCoords)
            .build()

        val nextFeatureGeometry = LineString.builder()
            .coordinates(secondFeatureCoords)
            .build()

        // The fraction of the feature's length that falls in the first half, measured after the
        // snapped point is added, so it marks where the split lies along the line.
        val pointRatio = GeoJsonUtils.length(firstFeatureGeometry) / GeoJsonUtils.length(midPointFeatureGeometry)

        val startRatio = midPointFeature.properties?.get("from")?.asDouble(Double.NaN)
            ?: Double.NaN
        val endRatio = midPointFeature.properties?.get("to")?.asDouble(Double.NaN)
            ?: Double.NaN

        var firstFeature = firstFeatureGeometry.asFeature()
        var nextFeature = nextFeatureGeometry.asFeature()

        if (!startRatio.isNaN() && !endRatio.isNaN()) {
            // Linear interpolation between the feature's ratios. With from 0.2, to 0.6 and
            // pointRatio 0.5, this gives 0.4.
            val splitRatio = (endRatio - startRatio) * pointRatio + startRatio

            // Only when both ratios are numeric are the original properties copied onto the
            // halves; the first half keeps "from" and ends at the split ratio.
            firstFeature = firstFeature.newBuilder()
                .properties(midPointFeature.properties)
                .removeProperty("to")
                .addProperty("to", splitRatio)
                .build()

            // The second half runs from the split ratio to the original end ratio.
            nextFeature = nextFeature.newBuilder()
                .properties(midPointFeature.properties)
                .removeProperty("from")
                .removeProperty("to")
                .addProperty("from", splitRatio)
                .addProperty("to", endRatio)
                .build()
        }

        // Timestamps are cut with the same counts as the coordinates, so shared coordinates keep
        // their shared time.
        if (timestamps.isNotEmpty()) {
            val firstTimestamps = timestamps.take(takeFirst).toMutableList()
            val nextTimestamps = timestamps.takeLast(takeLast).toMutableList()

            // The added snapped coordinate reuses the neighbouring time on each side, keeping one
            // timestamp per coordinate.
            if (withPlumbLocation) {
                firstTimestamps.add(firstTimestamps.last())
                nextTimestamps.add(0, nextTimestamps.first())
            }

            // New "times" arrays are written only when each half has exactly one timestamp per
            // coordinate.
            if (firstTimestamps.size == firstFeatureCoords.size
                && nextTimestamps.size == secondFeatureCoords.size
            ) {
                val firstTimesArray = ObjectMappers.getSharedMapper().createArrayNode()
                firstTimestamps.forEach { firstTimesArray.add(it) }
                val nextTimesArray = ObjectMappers.getSharedMapper().createArrayNode()
                nextTimestamps.forEach { nextTimesArray.add(it) }

                firstFeature = firstFeature.newBuilder()
                    .removeProperty("times")
                    .addProperty("times", firstTimesArray)
                    .build()

                nextFeature = nextFeature.newBuilder()
                    .removeProperty("times")
                    .addProperty("times", nextTimesArray)
                    .build()
            }
        }
        return firstFeature to nextFeature
    }

    /**
     * Rewrites the "from"/"to" ratios of all "segment" features so they follow each other,
     * scaled by [featureScaleRatio] and capped at 1.0.
     */
    fun rescaleFeatures(features: MutableList<GeoJsonFeature>, featureScaleRatio: Double) {
        // A list iterator lets set() replace features in place, so the caller's list itself is
        // modified.
        val iterator = features.listIterator()
        // Running end of the previous rescaled feature, so ratios are chained starting from 0.
        var start = 0.0

        while (iterator.hasNext()) {
            val value = iterator.next()
            val type = value.properties?.path("type")?.asText()

            if (type == "segment") {
                // Missing or non-numeric "from"/"to" read as NaN; such features are left unchanged
                // and do not advance start.
                val startRatio = value.properties.path("from").asDouble(Double.NaN)
                val endRatio = value.properties.path("to").asDouble(Double.NaN)

                if (!startRatio.isNaN() && !endRatio.isNaN()) {
                    val newStart = start
                    // The span is stretched and laid after the previous one. With scale 2.5, spans
                    // 0–0.2 and 0.2–0.4 become 0–0.5 and 0.5–1.0, and any excess past 1.0 is cut
                    // off.
                    val newEnd = ((endRatio - startRatio) * featureScaleRatio + newStart).coerceAtMost(1.0)
                    start = newEnd

                    val rescaledFeature = value.newBuilder()
                        .removeProperty("from")
                        .removeProperty("to")
                        .addProperty("from", newStart)
                        .addProperty("to", newEnd)
                        .build()

                    iterator.set(rescaledFeature)
                }
            }
        }
    }

    /**
     * Rescales both feature lists using the "from" ratio of the first "segment" feature after the split.
     */
    fun rescaleSegments(featuresBefore: MutableList<GeoJsonFeature>, featuresAfter: MutableList<GeoJsonFeature>) {
        // The first "segment" feature after the split with a numeric "from" is the reference;
        // after split this is normally the feature splitFeature gave the split ratio.
        val secondSegment = featuresAfter
            .firstOrNull { it.properties?.path("type")?.asText() == "segment"
                              && !(it.properties?.path("from")?.asDouble(Double.NaN)?.isNaN() ?: true)
            }
        val from = secondSegment?.properties?.path("from")?.asDouble()

        if (from != null) {
            // Each side is stretched to fill 0 to 1 on its own. With from 0.4, the before part
            // scales by 2.5 and the after part by about 1.667, so 0.4–1.0 becomes 0–1.0.
            rescaleFeatures(featuresBefore, 1.0 / from)
            rescaleFeatures(featuresAfter, 1.0 / (1.0 - from))
        }
    }

    /**
     * Split the segment around the [pointBefore] and [pointAfter], creating 3 segments with each points at the end or start
     */
    fun splitAroundPoints(): Triple<Segment?, Segment, Segment?>? {

        // only split lineString which was inserted manually
        if (!TourStatistics.isUserInputSegment(segment)) return null

        // Despite its name, this holds the concatenated coordinates of the main collection, not
        // features.
        val mutableFeatures = segment.main?.joinedCoordinates() ?: emptyList()

        val indexBefore = mutableFeatures.indexOf(pointBefore)
        val indexAfter = mutableFeatures.indexOf(pointAfter)

        if (indexBefore == -1 || indexAfter == -1) {
            return null
        }

        // True when coordinates exist before pointBefore, so a leading manual piece is needed.
        val hasMoreThanTwoPoints = indexBefore > 0
        // True when coordinates exist after pointAfter, so a trailing manual piece is needed.
        val hasMoreEndpoints = indexAfter < mutableFeatures.size - 1

        val routingSpeed = segment.meta?.routing?.speed ?: routingSpeed

        // The leading piece keeps coordinates 0..indexBefore inclusive. With [A,B,C,D,E],
        // pointBefore B and pointAfter D, it is [A,B].
        val firstSegment = if (hasMoreThanTwoPoints)
            mutableFeatures.slice(0..indexBefore)
                .let { firstSegmentFeatures ->
                    Segment.builder()
                        .from(TourStatistics.buildRouteCollection(firstSegmentFeatures, routingSpeed))
                        .meta(
                            segment.meta.segmentMetaBuilder()
                                .point(firstSegmentFeatures.firstOrNull())
                                .inputType(InputType.MANUAL).build()
                        )
                        .build()
                }
        else null
        // The middle piece holds only pointBefore and is marked ROUTING. Coordinates strictly
        // between the two points, such as C in [A,B,C,D,E], end up in no piece. It reuses the
        // original meta only when there is no leading piece.
        val secondSegment =
            segment
                .newBuilder()
                .from(TourStatistics.buildRouteCollection(listOf(pointBefore), routingSpeed))
                .meta(
                    (if (hasMoreThanTwoPoints) Segment.Meta.builder() else segment.meta.segmentMetaBuilder())
                        .point(pointBefore)
                        .inputType(InputType.ROUTING).build()
                )
                .build()
        // The trailing piece runs from pointAfter to the last coordinate, [D,E] in the same
        // example, and gets fresh MANUAL meta.
        val thirdSegment =
            if (hasMoreEndpoints)
                mutableFeatures
                    .slice(indexAfter..mutableFeatures.lastIndex)
                    .let { secondSegmentFeatures ->
                        Segment
                            .builder()
                            .from(TourStatistics.buildRouteCollection(secondSegmentFeatures, routingSpeed))
                            .meta(Segment.Meta.builder().point(pointAfter).inputType(InputType.MANUAL).build())
                            .build()
                    }

            else null
        // The first and third entries are null when the points already sit at the start or end of
        // the coordinates.
        return Triple(firstSegment, secondSegment, thirdSegment)
    }
}
