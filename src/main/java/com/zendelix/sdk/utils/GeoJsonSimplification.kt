package com.zendelix.sdk.utils

import android.graphics.PointF
import com.zendelix.sdk.objects.ApiLocation
import kotlin.jvm.JvmStatic
import kotlin.math.PI
import kotlin.math.cos

/**
 * Simplifies lines of [ApiLocation]s by radial distance and Douglas-Peucker.
 */
public object GeoJsonSimplification {

    /**
     * Squared distance from point to the closest spot on segment start..end, in degree units with
     * latitude as x and longitude as y. Squared values skip the square root, since only
     * comparisons are needed.
     */
    private fun getSQSegDist(point: ApiLocation, start: ApiLocation, end: ApiLocation): Float {
        val point = PointF(point.latitude.toFloat(), point.longitude.toFloat())
        val start = PointF(start.latitude.toFloat(), start.longitude.toFloat())
        val end = PointF(end.latitude.toFloat(), end.longitude.toFloat())

        var x = start.x
        var y = start.y
        var dx = end.x - x
        var dy = end.y - y
        // A zero-length segment leaves x,y at start, so the result is the squared distance to that
        // single point.
        if (dx != 0f || dy != 0f) {
            // Projection factor t along the segment: t <= 0 clamps to start, t > 1 clamps to end,
            // anything between lands on the segment. For start (0,0), end (2,0) and point (1,1), t
            // is 0.5, the foot is (1,0) and the result is 1.
            val t = ((point.x - x) * dx + (point.y - y) * dy) / (dx * dx + dy * dy)
            if (t > 1f) {
                x = end.x
                y = end.y
            } else if (t > 0) {
                x += dx * t
                y += dy * t
            }
        }

        dx = point.x - x
        dy = point.y - y

        return dx * dx + dy * dy
    }

    /**
     * Squared straight-line distance in degrees, with no correction for longitude shrinking away
     * from the equator.
     */
    private fun getSqDist(pointA: ApiLocation, pointB: ApiLocation): Float {
        val dx = pointA.latitude.toFloat() - pointB.latitude.toFloat()
        val dy = pointA.longitude.toFloat() - pointB.longitude.toFloat()
        return dx * dx + dy * dy
    }

    /**
     * Appends, in line order, every point between first and last (both excluded) that lies farther
     * than the tolerance from the chord. The caller adds the endpoints itself.
     */
    private fun simplifyDPStep(
        points: List<ApiLocation>,
        timestamps: List<Long>?,
        first: Int,
        last: Int,
        sqTolerance: Float,
        simplified: MutableList<ApiLocation>,
        simplifiedTimestamps: MutableList<Long>?
    ) {
        // Timestamps whose count differs from the points make the whole step a no-op, so only the
        // endpoints survive.
        if (timestamps?.size?.equals(points.size) == false) {
            return
        }

        // With no point between first and last there is nothing to test.
        if (last - first <= 1) return

        // Starting at the tolerance means maxIndex is only set when some point strictly exceeds
        // it.
        var maxSqDist = sqTolerance
        var maxIndex = 0

        for (i in first + 1 until last) {
            val sqDist = getSQSegDist(points[i], points[first], points[last])
            if (sqDist > maxSqDist) {
                maxSqDist = sqDist
                maxIndex = i
            }
        }

        if (maxSqDist > sqTolerance) {
            // The left half is recursed before maxIndex is appended, and the right half after, so
            // the output stays in input order.
            if (maxIndex - first > 1) {
                simplifyDPStep(
                    points,
                    timestamps,
                    first,
                    maxIndex,
                    sqTolerance,
                    simplified,
                    simplifiedTimestamps
                )
            }

            simplified += points[maxIndex]
            timestamps?.getOrNull(maxIndex)?.let { simplifiedTimestamps?.add(it) }

            if (last - maxIndex > 1) {
                simplifyDPStep(
                    points,
                    timestamps,
                    maxIndex,
                    last,
                    sqTolerance,
                    simplified,
                    simplifiedTimestamps
                )
            }
        }
    }

    private fun simplifyDouglasPeucker(
        points: List<ApiLocation>,
        timestamps: List<Long>?,
        sqTolerance: Float
    ): Pair<List<ApiLocation>, List<Long>?> {
        // An empty input yields an empty list and null timestamps.
        val firstPoint = points.firstOrNull() ?: return Pair(points.toList(), null)
        val firstTimestamp = if (timestamps != null) timestamps.firstOrNull() else null
        val last = points.size - 1

        val simplified = mutableListOf<ApiLocation>(firstPoint)
        // Timestamps are only collected when a first timestamp exists; otherwise the result
        // carries null.
        val simplifiedTimestamps =
            if (firstTimestamp != null) mutableListOf(firstTimestamp) else null
        simplifyDPStep(
            points,
            timestamps,
            0,
            last,
            sqTolerance,
            simplified,
            simplifiedTimestamps
        )

        // The last point is added together with its timestamp, so both lists stay aligned.
        simplified += points[last]
        timestamps?.getOrNull(last)?.let { simplifiedTimestamps?.add(it) }

        return Pair(simplified, simplifiedTimestamps)
    }

    private fun simplifyRadialDistance(
        points: List<ApiLocation>,
        timestamps: List<Long>?,
        sqTolerance: Float
    ): Pair<List<ApiLocation>, List<Long>?> {
        // Keeps a point only when it is farther than the tolerance from the last kept point, and
        // always keeps the first and last points.
        val firstPoint = points.firstOrNull() ?: return Pair(points.toList(), null)
        var prevPoint = firstPoint
        val prevTimestamp = (if (timestamps != null) timestamps.firstOrNull() else null)

        // Requires at least two points, which the public caller guarantees by returning early for
        // two or fewer.
        var point = points[1]
        var timestamp = (if (timestamps != null) timestamps.getOrNull(1) else null)

        val simplified = mutableListOf(prevPoint)
        // Timestamps are tracked only when their count matches the points; a null first timestamp
        // is dropped by filterNotNull at the end.
        val simplifiedTimestamps =
            if (timestamps != null && timestamps.size == points.size) mutableListOf(prevTimestamp) else null

        for (i in 1 until points.size) {
            point = points[i]
            timestamp = (if (timestamps != null) timestamps.getOrNull(i) else null)
            if (getSqDist(point, prevPoint) > sqTolerance) {
                simplified += point
                simplifiedTimestamps?.add(timestamp)
                prevPoint = point
            }
        }

        // Adds the final point when it was not kept by the distance test, so the line always ends
        // where the input ends.
        if (prevPoint != point) {
            simplified += point
            simplifiedTimestamps?.add(timestamp)
        }

        return Pair(simplified, simplifiedTimestamps?.filterNotNull()?.toList())
    }

    /**
     * Simplifies a line to make it easier to draw and less work for the map.
     *
     * @param points The points of the line to simplify.
     * @param toleranceInMeters Affects the number of points that will stay in the
     * resulting line: bigger tolerance leads to less basepoints.
     * @param highQuality Set to `true` for better quality but slower processing.
     * @return Returns the simplified line
     */
    @JvmStatic
    @JvmOverloads
    public fun simplify(
        points: List<ApiLocation>,
        toleranceInMeters: Double = 1.0,
        highQuality: Boolean = false
    ): List<ApiLocation> {
        return simplify(points, null, toleranceInMeters, highQuality).first
    }

    /**
     * Simplifies a line to make it easier to draw and less work for the map.
     *
     * @param points The points of the line to simplify.
     * @param timestamps Optional timestamps for the given points. If this list is not
     * `null` then its size must be the same as the size of [points].
     * @param toleranceInMeters Affects the number of points that will stay in the
     * resulting line: bigger tolerance leads to less basepoints.
     * @param highQuality Set to `true` for better quality but slower processing.
     * @return Returns the simplified line
     */
    @JvmStatic
    @JvmOverloads
    public fun simplify(
        points: List<ApiLocation>,
        timestamps: List<Long>?,
        toleranceInMeters: Double = 1.0,
        highQuality: Boolean = false
    ): Pair<List<ApiLocation>, List<Long>?> {
        // Lines of two points or fewer cannot be simplified and are returned as copies.
        if (points.size <= 2) {
            return Pair(points.toList(), timestamps?.toList())
        }

        // Converts the tolerance from meters to degrees and squares it
        val tolerance = (toleranceInMeters / (cos(points.last().latitude * PI / 180.0) * 111.0 * 1000.0)).toFloat()
        // Distances are compared squared, so the tolerance is squared too. For 1 m at latitude 0
        // the tolerance is 1 / 111000, about 9.0e-6 degrees, and its square is about 8.1e-11.
        val sqTolerance = tolerance * tolerance

        return if (highQuality) {
            simplifyDouglasPeucker(points, timestamps, sqTolerance)
        } else {
            // A fast radial-distance pass thins out dense points before Douglas-Peucker runs on
            // the smaller list.
            simplifyRadialDistance(points, timestamps, sqTolerance).let {
                simplifyDouglasPeucker(it.first, it.second, sqTolerance)
            }
        }
    }
}
