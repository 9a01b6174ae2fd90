package com.zendelix.skyline.dummys

import app.geodata.Item
import app.geodata.Point2
import com.zendelix.navigation.RouteCourse

/**
 * Navigation along a route given as points: the next target is the first point not yet passed
 * according to the latest [RouteCourse] of the host app's navigation.
 */
class DummyRouteNavigator(private val points: List<Point2>) : INavigator {
    var routeCourse: RouteCourse? = null

    /** Index of the next point ahead, -1 without points. */
    fun getTargetIndex(): Int {
        if (points.isEmpty()) return -1
        val course = routeCourse ?: return 0
        val covered = course.coveredDistance
        var distance = 0f
        for (i in 1 until points.size) {
            distance += points[i - 1].location.distanceTo(points[i].location)
            if (distance > covered) return i
        }
        return points.size - 1
    }

    override fun isNavigating(): Boolean = points.isNotEmpty()

    override fun getNextInterestingTarget(): Item? = points.getOrNull(getTargetIndex())

    override fun getDistanceToFinish(): Double = routeCourse?.remainingDistance?.toDouble() ?: Double.NaN
}
