/*
 * Edits and measures tour paths without keeping any state. To split a segment, `splitTourSegment`
 * or `splitTrackSegment` finds the segment index, optionally takes an undo snapshot, and calls
 * `splitSegment`. `splitSegment` gets a `SegmentSplitter` from `findSplitPoint`, which sits on the
 * leg nearest the point, and puts the two halves in place of the old segment. `rebuildTour` or
 * `rebuildTrack` then fills altitudes through `TourStatistics` and the `LocationDataCache` and
 * works out metrics again. The distance helpers walk the joined coordinates of a `GeoJson` and use
 * only vertices, never points between them.
 */
package app.routing.split

import android.content.Context
import app.extensions.toMetrics
import app.extensions.indexOfSegment
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.CollectionUtils
import kotlin.jvm.JvmStatic

object TourPathEditor {

    /**
     * Appends a new segment that consists only of the last coordinate of the path's last segment.
     */
    @JvmStatic
    @JvmOverloads
    fun appendStartPoint(
        path: TourPath,
        inputType: InputType = InputType.MANUAL
    ): TourPath {
        // A path with no segments, or whose last segment has no coordinates, comes back unchanged.
        if (path.segments.size < 1) return path

        path.segments.lastOrNull()?.main?.joinedCoordinates()?.lastOrNull()?.let { startPoint ->
            return path.newBuilder()
                .add(
                    Segment.builder()
                        .from(
                            LineString.builder()
                                .coordinates(CollectionUtils.wrap(startPoint))
                                .build()
                        )
                        .meta(
                            Segment.Meta.builder()
                                .inputType(inputType)
                                .point(startPoint)
                                .build()
                        )
                        .build()
                )
                .build()
        }

        return path
    }

    /**
     * Calculate the total length of [geoJson].
     */
    fun totalLength(geoJson: GeoJson, userLocation: ApiLocation): Float {
        var result = 0f
        var lastLocation: ApiLocation? = null
        // Adds up the straight-line distance between each pair of neighbouring coordinates: for A,
        // B, C the result is AB + BC, and zero or one coordinate gives 0.
        CollectionUtils.safeCopy(geoJson.joinedCoordinates()).forEach { coordinate ->
            lastLocation?.let { _lastLocation ->
                result += _lastLocation.distanceTo(coordinate)
            }
            lastLocation = coordinate
        }
        return result
    }

    /**
     * Return the distance from [userLocation] to the nearest point on [geoJson].
     */
    fun nearestDistance(geoJson: GeoJson, userLocation: ApiLocation): Float {
        var nearestDistance: Float? = null
        CollectionUtils.safeCopy(geoJson.joinedCoordinates()).forEach { coordinate ->
            val distance = userLocation.distanceTo(coordinate)
            // Only vertices are compared, and the strict `<` keeps the first of equally near
            // vertices; an empty geometry gives 0.
            if (distance < (nearestDistance ?: Float.MAX_VALUE)) {
                nearestDistance = distance
            }
        }
        return nearestDistance ?: 0f
    }

    /**
     * Return two distances from [userLocation] around the nearest point to the start and end of
     * [geoJson].
     */
    fun distanceAroundNearest(geoJson: GeoJson, userLocation: ApiLocation): Pair<Float, Float> {
        var distance = 0f
        var firstDistance = 0f
        var secondDistance = 0f
        var nearestDistance: Float? = null
        var nextAfterNearest = 0f
        var lastLocation: ApiLocation? = null
        // `distance` and `secondDistance` both add up the length walked so far; when the nearest
        // vertex is reached, that length is saved as `firstDistance` and `nextAfterNearest`.
        CollectionUtils.safeCopy(geoJson.joinedCoordinates()).forEach { coordinate ->
            val newDistance = userLocation.distanceTo(coordinate)
            lastLocation?.let {
                val newDistanceAfterNearest = it.distanceTo(coordinate)
                distance += newDistanceAfterNearest
                secondDistance += newDistanceAfterNearest
            }
            if (newDistance < (nearestDistance ?: Float.MAX_VALUE)) {
                nearestDistance = newDistance
                firstDistance = distance
                nextAfterNearest = secondDistance
            }
            lastLocation = coordinate
        }
        // Here `secondDistance` becomes the length left after the nearest vertex, and the user's
        // gap to that vertex is added to both sides. Example: vertices at 0, 100 and 250 m along,
        // user 10 m from the middle one, gives (110, 160); an empty geometry gives (0, 0).
        secondDistance -= nextAfterNearest
        secondDistance += nearestDistance ?: 0f
        firstDistance += nearestDistance ?: 0f
        return firstDistance to secondDistance
    }

    /**
     * Return the distance from [userLocation] to the first point on [geoJson].
     */
    fun distanceToLastPoint(geoJson: GeoJson, userLocation: ApiLocation): Float {
        val coordinates = CollectionUtils.safeCopy(geoJson.joinedCoordinates())
        // An empty geometry gives 0 instead of failing on `first()`.
        if (coordinates.isEmpty()) return 0f
        return userLocation.distanceTo(coordinates.first())
    }

    /**
     * A null receiver, a null id, or any index outside `segments.indices`, such as a negative one,
     * gives null, so callers only get an index they can use.
     */
    fun TourPath?.findSegmentIndex(segmentId: String?): Int? {
        if (this != null) {
            val segmentIndex = indexOfSegment(segmentId ?: return null)
            return if (segmentIndex in segments.indices) {
                segmentIndex
            } else {
                null
            }
        }
        return null
    }

    fun findSplitPoint(
        tourPath: TourPath,
        segmentId: String,
        point: ApiLocation,
        tolerance: Double,
        routingSpeed: Double,
        routingCategory: CategoryTree?
    ): SegmentSplitter? {
        // A segment matches by its own id or by the id of the object in its meta.
        val segment = tourPath.segments?.first { it.id == segmentId || it.meta?.ooi?.id == segmentId } ?: return null
        val stripped = segment.main?.joinedCoordinates() ?: return null
        // At least two coordinates are needed to form a leg that the point can be dropped onto.
        if (stripped.size < 2) return null

        // `location.index` is taken as the start of the leg that holds the foot of the
        // perpendicular; its endpoints are read at index and index + 1.
        val location = RouteMatching.calculatePlumb(stripped, point) ?: return null

        // Split point is outside any leg
        val start = stripped.getOrNull(location.index) ?: return null
        val end = stripped.getOrNull(location.index + 1) ?: return null

        return SegmentSplitter(
            tolerance = tolerance,
            segment = segment,
            routingSpeed = routingSpeed,
            plumbLocation = location,
            pointBefore = start,
            pointAfter = end,
            routingCategoryTree = routingCategory
        )
    }

    /**
     * Split the specified segment from the path into two separate segments.
     */
    fun splitSegment(
        path: TourPath,
        segmentIndex: Int,
        point: ApiLocation,
        tolerance: Double,
        routingSpeed: Double,
        routingCategoryTree: CategoryTree? = null
    ): TourPath? = with(path.getSegments()[segmentIndex] as Segment) {

        val splitter = findSplitPoint(
            tourPath = path,
            segmentId = this.id,
            point = point,
            tolerance = tolerance,
            routingSpeed = routingSpeed,
            routingCategory = routingCategoryTree
        ) ?: return null

        val newSegments = splitter.split() ?: return null

        // The first half takes the old slot and the second is inserted right after it: splitting
        // index 2 yields segments 2 and 3, and every later segment moves up by one.
        path.newBuilder()
            .replace(segmentIndex, newSegments.first)
            .add(segmentIndex + 1, newSegments.second)
            .build()
    }

    fun splitTourSegment(
        context: Context,
        tour: Tour,
        segmentId: String,
        point: ApiLocation,
        tolerance: Double,
        additionalLocationDataCache: LocationDataCache,
        routingSpeed: Double,
        routingCategoryTree: CategoryTree,
        addToUndo: (() -> Tour?)?
    ): Tour? {
        // The index is looked up on `tour`, but the split is applied to the tour from `addToUndo`,
        // so both must list the segments in the same order. Null comes back when the id is
        // unknown, the snapshot is null, or the split fails.
        tour.path.findSegmentIndex(segmentId)?.let { modifyIndex ->
            val current = (if (addToUndo != null) addToUndo.invoke() else tour) ?: return null
            return splitSegment(
                path = current.path,
                segmentIndex = modifyIndex,
                point = point,
                tolerance = tolerance,
                routingSpeed = routingSpeed,
                routingCategoryTree = routingCategoryTree
            )?.let { newPath ->
                rebuildTour(
                    context = context,
                    current = current,
                    path = newPath,
                    additionalLocationDataCache = additionalLocationDataCache,
                    routingCategory = routingCategoryTree
                )
            }
        }
        return null
    }

    fun splitTrackSegment(
        track: Track,
        segmentId: String,
        point: ApiLocation,
        tolerance: Double,
        routingSpeed: Double,
        additionalLocationDataCache: LocationDataCache,
        routingCategory: CategoryTree,
        addToUndo: (() -> Track?)? = null
    ): Track? {
        // Same flow as `splitTourSegment`: index from `track`, split on the undo snapshot when
        // there is one, and null whenever any step fails.
        track.path.findSegmentIndex(segmentId)?.let { modifyIndex ->
            val current = (if (addToUndo != null) addToUndo.invoke() else track) ?: return null
            return splitSegment(
                path = current.path,
                segmentIndex = modifyIndex,
                point = point,
                tolerance = tolerance,
                routingSpeed = routingSpeed,
            )?.let { newPath ->
                rebuildTrack(
                    current = current,
                    path = newPath,
                    additionalLocationDataCache = additionalLocationDataCache,
                    routingCategory = routingCategory
                )
            }
        }
        return null
    }

    fun rebuildTour(
        context: Context,
        current: Tour,
        path: TourPath,
        additionalLocationDataCache: LocationDataCache,
        routingCategory: CategoryTree,
        waypoints: List<Waypoint>? = null,
        allowPathUpdate: Boolean = true
    ): Tour {

        // With `allowPathUpdate` false the path is used as given and no altitude fill runs.
        val newPath = if (allowPathUpdate) TourStatistics.fillAltitudes(path, additionalLocationDataCache, routingCategory) else path

        // Metrics are worked out from the new path but keep the previous elevation profile.
        // Waypoints stay unless new ones are passed, the existing point wins over the first
        // segment's point, and the new bbox wins over the old one.
        return current.newBuilder()
            .path(newPath)
            .metrics(newPath.toMetrics(current.metrics?.elevation?.elevationProfile))
            .wayTypeInfo(TourStatistics.buildWayTypeInfo(context, newPath))
            .waypoints(waypoints ?: current.waypoints)
            .category(routingCategory)
            .point(current.point ?: newPath.segments.firstOrNull()?.point)
            .bbox(newPath.bbox ?: current.bbox)
            .build()
    }

    fun rebuildTrack(
        current: Track,
        path: TourPath,
        additionalLocationDataCache: LocationDataCache,
        routingCategory: CategoryTree,
        waypoints: List<Waypoint>? = null
    ): Track {

        // Unlike `rebuildTour`, altitudes are always filled and way-type info is left as the track
        // already had it.
        val newPath = TourStatistics.fillAltitudes(path, additionalLocationDataCache, routingCategory)

        return current.newBuilder()
            .path(newPath)
            .metrics(newPath.toMetrics(current.metrics?.elevation?.elevationProfile))
            .waypoints(waypoints ?: current.waypoints)
            .category(routingCategory)
            .point(current.point ?: newPath.segments.firstOrNull()?.point)
            .bbox(newPath.bbox ?: current.bbox)
            .build()
    }
}
