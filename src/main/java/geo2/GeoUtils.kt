/*
 * Computes distance, an approximate area and a radius for locations and bounding boxes. Every
 * operation has one overload that takes a DistanceCalculator and one that creates a fresh
 * ValidatedDistance for each call. ValidatedDistance uses the platform's distanceTo in meters.
 */
package geo2

import android.location.Location

object GeoUtils {

    @JvmStatic
    fun area(bounds: BoundingBox2): Double {
        return area(distanceCalculator(), bounds)
    }

    @JvmStatic
    fun area(distance: DistanceCalculator, bounds: BoundingBox2): Double {
        // The area is the west edge length times the south edge length, treating the box as a flat
        // rectangle.
        val lengthX = distance.distance(bounds.southWest, bounds.northWest)
        val lengthY = distance.distance(bounds.southWest, bounds.southEast)
        return lengthX * lengthY
    }

    @JvmStatic
    fun distance(loc1: Location, loc2: Location): Double {
        return distance(distanceCalculator(), loc1, loc2)
    }

    @JvmStatic
    fun distance(distance: DistanceCalculator, loc1: Location, loc2: Location): Double {
        return distance.distance(loc1, loc2)
    }

    @JvmStatic
    fun radius(region: BoundingBox2): Double {
        return radius(distanceCalculator(), region)
    }

    @JvmStatic
    fun radius(distance: DistanceCalculator, region: BoundingBox2): Double {
        // The radius is half of the northwest-to-southeast diagonal.
        val diagonal = distance.distance(region.northWest, region.southEast)
        return diagonal / 2
    }

    fun distanceCalculator(): DistanceCalculator {
        return ValidatedDistance()
    }

    fun hasValidCoordinates(location: Location): Boolean {
        return ((-90.0..90.0).contains(location.latitude) && (-180.0..180.0).contains(location.longitude))
    }

    private class ValidatedDistance : DistanceCalculator {
        override fun distance(loc1: Location, loc2: Location): Double {
            // If either point is out of range, the result is Double.MAX_VALUE. An area built from
            // such a value can overflow to Infinity.
            return if (!hasValidCoordinates(loc1) || !hasValidCoordinates(loc2)) {
                Double.MAX_VALUE
            } else {
                loc1.distanceTo(loc2).toDouble()
            }
        }
    }
}
