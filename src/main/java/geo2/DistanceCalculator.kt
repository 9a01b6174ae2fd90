/*
 * Declares a strategy for measuring the distance between two Location objects.
 */
package geo2

import android.location.Location

interface DistanceCalculator {

    fun distance(loc1: Location, loc2: Location): Double
}
