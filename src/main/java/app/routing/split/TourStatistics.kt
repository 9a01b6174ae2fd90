/*
 * Computes route statistics (ascent, descent, length and duration in minutes) for GeoJson and
 * stores them under the "meta" key of a normalized feature collection. It also builds way-type
 * legends and position ranges for a tour path. fillAltitudes copies addresses and altitudes from a
 * LocationDataCache into each segment's meta and, for some segments, into its geometry; it
 * recomputes statistics through withStatistics when a geometry altitude changed.
 * buildRouteCollection and wayTypeInfo prepare input in the shape buildWayTypeInfo reads, which
 * uses wayTypeTitleRes and wayTypeColor for each entry. The object holds no state; every call
 * works only on its arguments.
 */
package app.routing.split

import android.content.Context
import app.extensions.getTitle
import app.extensions.isWaypoint
import app.extensions.segmentMetaBuilder
import com.zendelix.gozo.R
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.MultiPoint
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.geojson.edit.WayType
import com.zendelix.sdk.objects.ooi.Element
import com.zendelix.sdk.objects.ooi.WayTypeInfo
import com.zendelix.sdk.objects.ooi.WaytypeLegendEntry
import com.zendelix.sdk.utils.AscentDescent
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.DurationCalculator

object TourStatistics {

    @JvmStatic
    @JvmOverloads
    fun withStatistics(
        geoJson: GeoJson,
        geoJsonSpeed: Double = Double.NaN,
        categoryTree: CategoryTree? = null
    ): GeoJsonFeatureCollection {
        // Statistics are taken from the input before normalization, so the "meta" values describe
        // the same coordinates that end up in the returned collection.
        val metadata = computeStatistics(geoJson, geoJsonSpeed, categoryTree)

        return GeoJsonUtils.normalize(geoJson).newBuilder()
            .set("meta", metadata)
            .build()
    }

    /**
     * Consecutive duplicate points are dropped before the LineString is built. Each resulting
     * feature's properties are then replaced by a fresh node with type "segment" and waytype
     * UNKNOWN, which is the marker buildWayTypeInfo looks for. Any earlier feature properties are
     * discarded.
     */
    @JvmStatic
    @JvmOverloads
    fun buildRouteCollection(
        coordinates: List<ApiLocation>,
        geoJsonSpeed: Double = Double.NaN,
        categoryTree: CategoryTree? = null
    ): GeoJsonFeatureCollection =
        LineString.builder()
            .coordinates(removeConsecutiveDuplicates(coordinates))
            .build()
            .let { geoJson ->
                val metadata = computeStatistics(geoJson, geoJsonSpeed, categoryTree)
                // This block does the same work as withStatistics, done inline on the freshly
                // built LineString.
                GeoJsonUtils.normalize(geoJson).newBuilder()
                    .set("meta", metadata)
                    .build()
            }
            .let { collection ->
                collection.newBuilder()
                    .features(
                        collection.features.map { feature ->
                            feature.newBuilder()
                                .properties(
                                    ObjectMappers.getSharedMapper()
                                        .createObjectNode()
                                        .put("type", "segment")
                                        .put("waytype", WayType.UNKNOWN.mRawValue)
                                )
                                .build()
                        }
                    )
                    .build()
            }

    /**
     * The map keys are "ascent", "descent", "length" and "duration", with duration in minutes.
     * Length is treated as metres, because it is divided by a speed in m/s to get seconds.
     */
    @JvmStatic
    fun computeStatistics(
        geoJson: GeoJson,
        geoJsonSpeed: Double,
        categoryTree: CategoryTree?
    ): Map<String, Double> {
        val length = GeoJsonUtils.length(geoJson)
        // Index 0 holds the ascent and index 1 the descent, as the returned map shows.
        val ascentDescent = AscentDescent.calculateFor(geoJson.joinedCoordinates())

        // The calculator result is divided by 60, which gives minutes in the same way as the
        // fallback below.
        var duration = DurationCalculator.calculateDuration(
            geoJson.joinedCoordinates(),
            categoryTree
        ) / 60.0

        // If the calculator yields zero, duration is estimated from length and a speed.
        if (duration == 0.0) {
            // geoJsonSpeed is in km/h, and dividing by 3.6 gives m/s. NaN passes through
            // unchanged, and NaN or zero then falls back to the default routing speed. For
            // example, 4.5 km/h becomes 1.25 m/s; 3000 m at that speed is 2400 s, which is 40
            // minutes.
            val s = if (!geoJsonSpeed.isNaN()) geoJsonSpeed / 3.6 else geoJsonSpeed
            val speed = if (s.isNaN() || s == 0.0) {
                // default speed in m/s
                RoutingModule.DEFAULT_ROUTING.speed.default / 3.6
            } else s

            // A negative speed, whether given or default, yields a duration of 0 rather than a
            // negative value.
            duration = if (speed <= 0.0) 0.0 else length / speed / 60.0
        }

        return mapOf(
            Pair("ascent", ascentDescent[0]),
            Pair("descent", ascentDescent[1]),
            Pair("length", length),
            Pair("duration", duration)
        )
    }

    /**
     * Enhances the path with address information and altitudes from the cache.
     */
    @JvmStatic
    fun fillAltitudes(
        path: TourPath,
        additionalLocationDataCache: LocationDataCache,
        categoryTree: CategoryTree
    ): TourPath =
        path.newBuilder()
            .segments(
                path.segments.map { segment ->
                    segment.point?.let { location ->
                        val additionalLocationData =
                            additionalLocationDataCache.resolveLocation(location)
                        // resolveLocation returns a pair: first is an address and second is an
                        // integer altitude, either of which may be missing. With an address, the
                        // title becomes the address title unless the segment is a waypoint, which
                        // keeps its existing title.
                        val newSegment = additionalLocationData.first?.let { address ->
                            segment.newBuilder()
                                .meta(
                                    segment.meta.segmentMetaBuilder().apply {
                                        if (segment.isWaypoint) {
                                            title(segment.meta?.title)
                                        } else {
                                            title(address.getTitle())
                                        }
                                    }
                                        .address(address)
                                        .build()
                                )
                                .build()
                        } ?: segment

                        // This builds on newSegment so the address change above is kept, and
                        // writes the cached altitude into the meta point.
                        val updatedElement = additionalLocationData.second?.let { altitude ->
                            newSegment.newBuilder()
                                .meta(
                                    newSegment.meta.segmentMetaBuilder().apply {
                                        point(
                                            location.newBuilder()
                                                .altitude(altitude.toDouble())
                                                .build()
                                        )
                                    }.build()
                                )
                                .build()
                        } ?: newSegment

                        // These coordinates come from the original segment, not from the one
                        // updated above.
                        val coordinates = segment.asGeoJson().joinedCoordinates()
                        // The expression groups as MANUAL || (exactly one coordinate && that
                        // coordinate's altitude is NaN). Only these segments get their main
                        // geometry rewritten.
                        val shouldUseMainForAltitude = segment.meta?.inputType == InputType.MANUAL ||
                                coordinates.size == 1 &&
                                coordinates.singleOrNull()?.run { altitude.isNaN() } ?: true

                        // All other segments keep their geometry and get only the meta updates.
                        if (!shouldUseMainForAltitude) {
                            return@let updatedElement
                        }

                        // becomes true as soon as a cached altitude differs from the stored one
                        var altitudeChanged = false
                        // A missing main gives an empty feature list, and the statistics branch
                        // below is then taken.
                        val features = updatedElement.main?.features ?: ArrayList()
                        val newFeatures = features.map { feature ->
                            var res = feature
                            if (feature.geometry.type == GeoJson.Type.LINE_STRING
                                || feature.geometry.type == GeoJson.Type.MULTI_POINT
                            ) {
                                // Each coordinate is looked up on its own, and only those with a
                                // cached altitude are replaced.
                                val newCoordinates = feature.joinedCoordinates().map {
                                    var coordinate = it
                                    // The comparison uses the stored altitude truncated to Int, so
                                    // a stored 512.7 against a cached 512 does not count as a
                                    // change.
                                    additionalLocationDataCache.resolveLocation(it).second?.let { alt ->
                                        altitudeChanged = altitudeChanged || alt != it.altitude.toInt()
                                        coordinate = it.newBuilder()
                                            .altitude(alt.toDouble())
                                            .build()
                                    }
                                    coordinate
                                }
                                // The geometry is rebuilt as the same type it had. Other geometry
                                // types leave res as the original feature.
                                val geometry: GeoJsonGeometry<*> =
                                    if (feature.geometry.type == GeoJson.Type.LINE_STRING)
                                        LineString.builder().coordinates(newCoordinates).build()
                                    else
                                        MultiPoint.builder().coordinates(newCoordinates).build()
                                res = feature.newBuilder()
                                    .geometry(geometry)
                                    .build()
                            }

                            // A POINT feature has not been touched by the branch above, so res
                            // still equals feature here.
                            if (feature.geometry.type == GeoJson.Type.POINT) {
                                // the point feature takes the segment point with its cached altitude
                                var coordinate = feature.joinedCoordinates().singleOrNull()
                                // With a cached altitude, the point becomes the segment's location
                                // rather than the feature's own coordinate. Without one, it keeps
                                // its single coordinate, or null if it had more than one.
                                additionalLocationDataCache.resolveLocation(location).second?.let { alt ->
                                    altitudeChanged = altitudeChanged || alt != location.altitude.toInt()
                                    coordinate = location.newBuilder()
                                        .altitude(alt.toDouble())
                                        .build()
                                }
                                res = res.newBuilder()
                                    .geometry(
                                        Point.builder().coordinates(coordinate).build()
                                    ).build()
                            }
                            res
                        }

                        // If no altitude changed and a main exists, only its features are swapped
                        // and its existing meta is kept. Otherwise the features are merged and
                        // statistics are recomputed.
                        val newMain = if (!altitudeChanged && updatedElement.main != null) {
                            updatedElement.main.newBuilder()
                                .features(newFeatures).build()
                        } else {
                            // The speed comes from the segment's routing, then the default routing
                            // speed, then NaN. computeStatistics treats NaN as the default speed
                            // anyway.
                            val speed = segment.meta?.routing?.speed
                                ?: RoutingModule.DEFAULT_ROUTING.speed.default ?: Double.NaN
                            val merged = GeoJsonUtils.merge(newFeatures)
                            withStatistics(
                                merged,
                                speed,
                                categoryTree
                            )
                        }
                        updatedElement.newBuilder().from(newMain).build()
                    } ?: segment
                }
            )
            .build()

    /**
     * The GeoJson is wrapped as the only segment of a new path so that buildWayTypeInfo can
     * process it.
     */
    @JvmStatic
    fun wayTypeInfo(context: Context, geoJson: GeoJson): WayTypeInfo = buildWayTypeInfo(
        context,
        TourPath.builder()
            .segments(CollectionUtils.wrap(Segment.builder().from(geoJson).build()))
            .build()
    )

    /**
     * Only features whose properties have type "segment" contribute. Each one adds its length to
     * the legend entry for its way type and appends one Element with a from–to range given as a
     * fraction of the whole path.
     */
    @JvmStatic
    fun buildWayTypeInfo(context: Context, path: TourPath): WayTypeInfo {
        val legend = mutableMapOf<WayType, WaytypeLegendEntry>()
        val elements = mutableListOf<Element>()
        var i = 0.0
        var accumulator = 0.0
        val segments = path.segments
        segments.forEach { segment ->
            val k = segment.length / path.meta.summary.length
            segment.asGeoJson().features.forEach { element ->
                if (element.properties?.path("type")?.asText() == "segment") {

                    // A missing "from" or "to" reads as NaN and triggers the fallback below.
                    val from = element.properties.path("from").asDouble(Double.NaN) * k + i
                    val to = element.properties.path("to").asDouble(Double.NaN) * k + i

                    val wt = WayType.from(element.properties.path("waytype").asText())
                        ?: WayType.UNKNOWN
                    val length = GeoJsonUtils.length(element.geometry.asFeature())

                    // In the fallback, the range runs from the running sum of earlier feature
                    // length fractions across the whole path.
                    val lengthFraction = length / path.meta.summary.length
                    val item = if (!(from.isNaN() || to.isNaN())) {
                        from to to
                    }
                    else accumulator to accumulator + lengthFraction
                    // The accumulator advances for every segment feature, including those that had
                    // explicit from and to values.
                    accumulator += lengthFraction

                    val title: String = context.getString(wayTypeTitleRes(wt))
                    val color: String = wayTypeColor(wt)

                    // There is one legend entry per way type; later features only add their
                    // length. mutableMapOf keeps insertion order, so the legend lists way types in
                    // order of first appearance.
                    legend[wt] = legend[wt]?.let {
                        it.newBuilder()
                            .length(it.length + length)
                            .build()
                    } ?: WaytypeLegendEntry.builder()
                        .type(wt)
                        .title(title)
                        .color(color)
                        .length(length)
                        .build()

                    // Elements are appended in path order, one per segment feature.
                    elements.add(
                        Element.builder()
                            .type(wt)
                            .from(item.first)
                            .to(item.second)
                            .title(title)
                            .build()
                    )

                }
            }
            // i advances by the segment's share after all of its features are processed.
            i += k
        }

        return WayTypeInfo.builder()
            .legend(legend.values.toList())
            .elements(elements)
            .build()
    }

    /**
     * An element is dropped only when it equals (==) the one directly before it, so [A, A, B, A]
     * becomes [A, B, A]. The input list is copied and left unchanged.
     */
    @JvmStatic
    fun removeConsecutiveDuplicates(coordinates: List<ApiLocation>): List<ApiLocation> {
        val result = coordinates.toMutableList()
        val iterator: MutableIterator<ApiLocation> = result.iterator()
        var prev: ApiLocation? = null
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (prev == next) {
                iterator.remove()
            }
            prev = next
        }
        return result.toList()
    }

    /**
     * Returns true only for MANUAL, GPX and RECORDED; null and all other input types give false.
     */
    @JvmStatic
    fun isUserInput(inputType: InputType?) =
        inputType == InputType.MANUAL || inputType == InputType.GPX || inputType == InputType.RECORDED

    @JvmStatic
    fun isUserInputSegment(segment: Segment) = isUserInput(segment.meta?.inputType)

    /**
     * The when is an expression and must cover every WayType, so adding a WayType constant
     * requires a colour here.
     */
    fun wayTypeColor(wt: WayType): String {
        return when (wt) {
            WayType.UNKNOWN -> "#ababab"
            WayType.ASPHALT -> "#7b7b7b"
            WayType.WAY -> "#6dbf56"
            WayType.PATH -> "#ff6060"
            WayType.GRAVEL -> "#5a88ca"
            WayType.WITHOUT_WAY -> "#cc5cae"
            WayType.CARRY -> "#5cccc5"
            WayType.STREET -> "#3f3f3f"
            WayType.FERRY -> "#56a6bf"
            WayType.LIFT -> "#9456bf"
            WayType.FERRATA -> "#eda247"
            WayType.MOUNTAINEERING -> "#dcd46e"
            WayType.CHAIN -> "#996a53"
        }
    }

    /**
     * This must also cover every WayType. CARRY uses the roadSurface_push string.
     */
    fun wayTypeTitleRes(wt: WayType): Int {
        return when (wt) {
            WayType.UNKNOWN -> R.string.roadSurface_unknown
            WayType.ASPHALT -> R.string.roadSurface_asphalt

            WayType.WAY -> R.string.roadSurface_way
            WayType.PATH -> R.string.roadSurface_path
            WayType.GRAVEL -> R.string.roadSurface_gravel
            WayType.WITHOUT_WAY -> R.string.roadSurface_withoutWay
            WayType.CARRY -> R.string.roadSurface_push
            WayType.STREET -> R.string.roadSurface_street
            WayType.FERRY -> R.string.roadSurface_ferry
            WayType.LIFT -> R.string.roadSurface_lift
            WayType.FERRATA -> R.string.roadSurface_ferrata
            WayType.MOUNTAINEERING -> R.string.roadSurface_mountaineering
            WayType.CHAIN -> R.string.roadSurface_chain
        }
    }
}
