package com.zendelix.sdk.utils

import com.zendelix.sdk.objects.ApiLocation

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal object AscentDescent {

    /**
     * A climb or drop must build up 30 m in the opposite direction before it is booked again,
     * which damps small altitude noise at a turnover.
     */
    private const val ASCENT_DESCENT_TURNOVER_LIMIT = 30.0

    /**
     * This function calculates the ascent and descent of a list of locations.
     *
     * @return An array with the ascent in m at index 0 and the descent in m at index 1
     */
    @JvmStatic
    fun calculateFor(locations: List<ApiLocation>): DoubleArray {
        var minimumAltitude: Double = Double.MAX_VALUE
        // Starts at the most negative double, so a track lying wholly below zero still finds
        // its real maximum.
        var maximumAltitude: Double = -Double.MAX_VALUE

        locations.forEach { location ->
            if (location.hasAltitude()) {
                minimumAltitude = min(minimumAltitude, location.altitude)
                maximumAltitude = max(maximumAltitude, location.altitude)
            }
        }

        var currentSlope = 0.0
        var currentAscent = 0.0
        var currentDescent = 0.0
        var totalAscent = 0.0
        var totalDescent = 0.0

        // Pairs where either end has no altitude are skipped without breaking the running slope.
        // With fewer than two locations the totals stay zero.
        for (index in 1 until locations.size) {
            if (!locations[index].hasAltitude() || !locations[index - 1].hasAltitude()) {
                continue
            }

            val currentAltitude = locations[index].altitude

            currentSlope += currentAltitude - locations[index - 1].altitude

            // After a turnover the slope has to exceed the limit in the opposite direction to count again
            if (currentSlope >= currentAscent || currentAltitude == maximumAltitude) {
                totalAscent += currentSlope
                currentDescent = -ASCENT_DESCENT_TURNOVER_LIMIT
                currentSlope = 0.0
                currentAscent = 0.0
            } else if (currentSlope <= currentDescent || currentAltitude == minimumAltitude) {
                totalDescent += abs(currentSlope)
                currentAscent = ASCENT_DESCENT_TURNOVER_LIMIT
                currentSlope = 0.0
                currentDescent = 0.0
            }
        }

        // Any slope still pending after the last pair is booked, so the totals always account for
        // the whole net change.
        if (currentSlope > 0.0) {
            totalAscent += currentSlope
        } else if (currentSlope < 0) {
            totalDescent += abs(currentSlope)
        }

        return doubleArrayOf(totalAscent, totalDescent)
    }
}
