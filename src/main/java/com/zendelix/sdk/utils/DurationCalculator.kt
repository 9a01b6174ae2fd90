/*
 * Estimates the time in seconds to cover a list of locations from a table of gradients and speeds
 * in km/h taken from the category tree's routing data. The table text is parsed into gradient and
 * m/s pairs, and the locations become cumulative distances. Each step's gradient then picks a
 * speed by linear interpolation between neighbouring table entries, clamped at both ends, and the
 * step adds its slope length divided by that speed.
 */
package com.zendelix.sdk.utils

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree

import kotlin.math.sqrt

internal object DurationCalculator {

    @JvmStatic
    fun calculateDuration(segmentLocations: List<ApiLocation>, routingCategoryTree: CategoryTree?): Double {
        val gvFunction: MutableList<GradientVelocityTuple> = mutableListOf()
        // A missing tree, routing or table, or an empty location list, yields 0.0.
        val velocities = routingCategoryTree?.routing?.gvFunction ?: return 0.0
        if (segmentLocations.isEmpty()) {
            return 0.0
        }

        // For the text "[[-0.1, 4], [0, 5]]" the split gives "[[-0.1, 4" and "0, 5]]"; stripping
        // brackets and dollar signs leaves "-0.1, 4" and "0, 5", while entries without two numeric
        // parts are dropped.
        val gvTuples = velocities.split("], [")
        for (vTuple in gvTuples) {
            val tuple = vTuple.replace(regex = Regex("[$\\[\\]]"), replacement = "")
                .split(", ")

            if (tuple.size == 2) {
                val gradient = tuple[0].toDoubleOrNull() ?: continue
                val velocity = tuple[1].toDoubleOrNull() ?: continue

                // Velocities are converted from km/h to m/s
                gvFunction.add(
                    GradientVelocityTuple(gradient, velocity / 3.6),
                )
            }
        }

        var distance = 0.0

        val elevationList: MutableList<ElevationDistanceTuple> = mutableListOf()
        for ((index, location) in segmentLocations.withIndex()) {
            val elevation = location.altitude
            if (index > 0) {
                distance += location.distanceTo(segmentLocations[index - 1])
            }
            elevationList.add(ElevationDistanceTuple(elevation, distance))
        }

        val vActivityFunction = getVActivityFunction(gvFunction)

        var result = 0.0
        for ((index, elevationTuple) in elevationList.withIndex()) {
            if (index == 0) {
                continue
            }

            // Repeated points give zero distance and are skipped, so the gradient below never
            // divides by zero.
            val deltaD = elevationTuple.distance - elevationList[index - 1].distance
            if (deltaD <= 0.0) {
                continue
            }

            // A missing or NaN altitude at either end makes the step count as flat.
            var deltaH = elevationTuple.elevation?.let { elevation ->
                elevationList[index - 1].elevation?.let { previousElevation -> elevation - previousElevation }
            } ?: 0.0
            if (deltaH.isNaN()) {
                deltaH = 0.0
            }
            val deltaI = deltaH / deltaD

            val vActivity = vActivityOf(deltaI, vActivityFunction, gvFunction)
            // Example: 100 m ahead and 10 m up gives a gradient of 0.1, a slope of about 100.5 m
            // and, at 1.25 m/s, about 80.4 s.
            val deltaS = sqrt(deltaD * deltaD + deltaH * deltaH)
            val deltaT = deltaS / vActivity

            result += deltaT
        }

        return result
    }

    /**
     * Each pair of neighbouring entries becomes a line v = a*g + b through both points; for (0,
     * 1.5) and (0.1, 1.0), a is -5 and b is 1.5, so a gradient of 0.05 gives 1.25 m/s.
     */
    private fun getVActivityFunction(gvFunction: List<GradientVelocityTuple>): List<VelocityActivity> {
        val vActivityFunction: MutableList<VelocityActivity> = mutableListOf()
        for ((index, tuple) in gvFunction.withIndex()) {
            if (index < gvFunction.size - 1) {
                val gi = tuple.gradient
                val vi = tuple.velocity
                val gi1 = gvFunction[index + 1].gradient
                val vi1 = gvFunction[index + 1].velocity
                val a = (vi1 - vi) / (gi1 - gi)
                val b = (gi1 * vi - gi * vi1) / (gi1 - gi)
                vActivityFunction.add(VelocityActivity(gi, gi1, a, b))
            }
        }
        return vActivityFunction
    }

    private fun vActivityOf(
        deltaI: Double,
        vActivityFunction: List<VelocityActivity>,
        gvFunction: List<GradientVelocityTuple>,
    ): Double {
        for (tuple in vActivityFunction) {
            val gCurrent: Double = tuple.currentGradient
            val gNext: Double = tuple.nextGradient
            if (gCurrent <= deltaI && deltaI < gNext) {
                return tuple.a * deltaI + tuple.b
            }
        }

        val result = when {
            deltaI < gvFunction[0].gradient -> gvFunction[0]
            else -> gvFunction[gvFunction.size - 1]
        }
        return result.velocity
    }
}
