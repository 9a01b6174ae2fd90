/*
 * Cuts GeoJSON down to the fixed bounds box: clip dispatches on type, recursing from collections
 * to features to geometries, and returns null when nothing is left. Line strings go through
 * splitIntoParts, which uses boundaryPoint to add edge crossings, and boundsOfParts and
 * unionBounds rebuild the result boxes.
 */
package app.map

import com.google.gson.JsonObject
import com.mapbox.geojson.BoundingBox
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.GeoJson
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiLineString
import com.mapbox.geojson.Point

internal class GeoJsonClipper(val bounds: BoundingBox) {
    /**
     * Value at xLine on the line through (x1, y1) and (x2, y2); boundaryPoint also passes
     * latitudes as x to get a longitude. Example: (0, 0), (10, 20), xLine 5 gives 0 + 5 * 2 = 10.
     */
    fun interpolateY(x1: Double, y1: Double, x2: Double, y2: Double, xLine: Double): Double {
        val slope = (y2 - y1) / (x2 - x1)
        return y1 + (xLine - x1) * slope
    }

    fun isInside(point: Point): Boolean {
        return point.longitude() >= bounds.west() && point.longitude() <= bounds.east() &&
                point.latitude() >= bounds.south() && point.latitude() <= bounds.north()
    }

    /**
     * Non-null id and color overwrite the properties of every clipped feature, so all features of
     * a collection get the same values. Types without a branch, such as polygons, come back
     * unchanged.
     */
    fun clip(geoJson: GeoJson, id: String?, color: String?): GeoJson? {
        when (geoJson) {
            is LineString -> {
                val parts = splitIntoParts(geoJson.coordinates())
                return when {
                    // No part touched the box, so the line is dropped; several separate parts
                    // become one MultiLineString.
                    parts.isEmpty() -> null
                    parts.size == 1 -> LineString.fromLngLats(parts.first(), boundsOfParts(parts))
                    else -> MultiLineString.fromLngLats(parts, boundsOfParts(parts))
                }
            }

            is Point -> {
                return if (isInside(geoJson)) geoJson else null
            }

            is Feature -> {
                val geometry = geoJson.geometry()
                if (geometry == null) {
                    return geoJson
                }
                // A feature whose geometry clips away is dropped.
                val clipped = clip(geometry, id, color) ?: return null
                return if (clipped is Geometry) {
                    val properties = geoJson.properties() ?: JsonObject()
                    if (color != null) {
                        properties.remove("color")
                        properties.addProperty("color", color)
                    }
                    if (id != null) {
                        properties.remove("id")
                        properties.addProperty("id", id)
                    }
                    Feature.fromGeometry(clipped, properties, id ?: geoJson.id(), clipped.bbox())
                } else {
                    geoJson
                }
            }

            is FeatureCollection -> {
                val features = geoJson.features()
                if (features.isNullOrEmpty()) {
                    return geoJson
                }
                val clipped = mutableListOf<Feature>()
                val bounds = mutableListOf<BoundingBox>()
                for (feature in features) {
                    val feature = clip(feature, id, color)
                    if (feature != null && feature is Feature) {
                        clipped.add(feature)
                        feature.bbox()?.let { bounds.add(it) }
                    }
                }
                // Clipped-away features are left out; the box is the union of the kept features'
                // boxes, or null if none had one.
                return FeatureCollection.fromFeatures(clipped, if (bounds.isEmpty()) null else unionBounds(bounds))
            }

            else -> {
                return geoJson
            }
        }
    }

    /**
     * Collects the runs of points inside bounds, with edge crossings added at their ends;
     * lastOutside is simply the previous point. Example with bounds 0..10 on both axes and points
     * (-5, 5), (5, 5), (15, 5): the second point opens a run headed by (0, 5) and the third closes
     * it with (10, 5).
     */
    fun splitIntoParts(coordinates: List<Point>): List<List<Point>> {
        var segment = mutableListOf<Point>()
        val segments = mutableListOf<List<Point>>()
        var lastOutside: Point? = null

        for (point in coordinates) {
             val state = isInside(point)
            if (state) {
                // An empty run after an earlier point means the line just entered from outside, so
                // the entry crossing goes first.
                if (segment.isEmpty() && lastOutside != null) {
                    val boundaryPoint = boundaryPoint(lastOutside, point)
                    if (boundaryPoint != null) {
                        segment.add(boundaryPoint)
                    }
                }

                segment.add(point)
            } else if (!state && segment.isNotEmpty()) {
                if (lastOutside != null) {
                    val boundaryPoint = boundaryPoint(point, lastOutside)
                    if (boundaryPoint != null) {
                        segment.add(boundaryPoint)
                    }
                }

                segments.add(segment)
                segment = mutableListOf()
            } else if (lastOutside != null) {
                val firstPoint = boundaryPoint(lastOutside, point)
                val secondPoint = boundaryPoint(point, lastOutside)
                if (firstPoint != null && secondPoint != null) {
                    segment.add(firstPoint)
                    segment.add(secondPoint)
                    segments.add(segment)
                    segment = mutableListOf()
                }
            }
            lastOutside = point
        }

        if (segment.isNotEmpty()) {
            segments.add(segment)
        }

        return segments
    }

    /**
     * NaN marks 'no value yet', so the first point sets all four limits; clip calls this only with
     * non-empty parts.
     */
    fun boundsOfParts(parts: List<List<Point>>): BoundingBox {
        var minLng = Double.NaN
        var minLat = Double.NaN
        var maxLng = Double.NaN
        var maxLat = Double.NaN

        for (part in parts) {
            for (point in part) {
                if (minLng.isNaN() || point.longitude() < minLng) {
                    minLng = point.longitude()
                }
                if (maxLng.isNaN() || point.longitude() > maxLng) {
                    maxLng = point.longitude()
                }
                if (maxLat.isNaN() || point.latitude() > maxLat) {
                    maxLat = point.latitude()
                }
                if (minLat.isNaN() || point.latitude() < minLat) {
                    minLat = point.latitude()
                }
            }
        }

        return BoundingBox.fromLngLats(minLng, minLat, maxLng, maxLat)
    }

    /**
     * Smallest box enclosing all given boxes, seeded like boundsOfParts. Example: (0, 0)-(2, 2)
     * and (1, -1)-(3, 1) give (0, -1)-(3, 2).
     */
    fun unionBounds(bounds: List<BoundingBox>): BoundingBox {
        var minLng = Double.NaN
        var minLat = Double.NaN
        var maxLng = Double.NaN
        var maxLat = Double.NaN

        for (bound in bounds) {
            if (minLng.isNaN() || bound.west() < minLng) {
                minLng = bound.west()
            }
            if (maxLng.isNaN() || bound.east() > maxLng) {
                maxLng = bound.east()
            }
            if (maxLat.isNaN() || bound.north() > maxLat) {
                maxLat = bound.north()
            }
            if (minLat.isNaN() || bound.south() < minLat) {
                minLat = bound.south()
            }
        }

        return BoundingBox.fromLngLats(minLng, minLat, maxLng, maxLat)
    }

    /**
     * Tries each edge that outside lies beyond, in west, east, north, south order, and returns the
     * first place the line through both points meets that edge within the box. A point beyond west
     * and north may cross the west line above the box; isInside rejects it and north is tried
     * next.
     */
    fun boundaryPoint(outside: Point, inside: Point): Point? {
        if (outside.longitude() < bounds.west()) {
            val interY = interpolateY(outside.longitude(), outside.latitude(), inside.longitude(), inside.latitude(), bounds.west())
            val boundary = Point.fromLngLat(bounds.west(), interY)
            if (isInside(boundary)) {
                return boundary
            }
        }
        if (outside.longitude() > bounds.east()) {
            val interY = interpolateY(outside.longitude(), outside.latitude(), inside.longitude(), inside.latitude(), bounds.east())
            val boundary = Point.fromLngLat(bounds.east(), interY)
            if (isInside(boundary)) {
                return boundary
            }
        }
        if (outside.latitude() > bounds.north()) {
            val interX = interpolateY(outside.latitude(), outside.longitude(), inside.latitude(), inside.longitude(), bounds.north())
            val boundary = Point.fromLngLat(interX, bounds.north())
            if (isInside(boundary)) {
                return boundary
            }
        }
        if (outside.latitude() < bounds.south()) {
            val interX = interpolateY(outside.latitude(), outside.longitude(), inside.latitude(), inside.longitude(), bounds.south())
            val boundary = Point.fromLngLat(interX, bounds.south())
            if (isInside(boundary)) {
                return boundary
            }
        }
        return null
    }
}
