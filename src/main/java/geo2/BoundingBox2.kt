/*
 * Describes a latitude/longitude rectangle by its four edges. It returns its center and corners as
 * Location objects, and each read builds a fresh one through the injected LocationFactory.
 */
package geo2

import android.location.Location

class BoundingBox2(
        private val locationFactory: LocationFactory,
        private val latNorth: Double,
        private val latSouth: Double,
        private val lonEast: Double,
        private val lonWest: Double
) {

    val center: Location
        get() {
            // Each midpoint is the plain average of two opposite edges. For example, south 10 and
            // north 20 give latitude 15.
            val lat = latSouth + (latNorth - latSouth) / 2.0
            val lng = lonWest + (lonEast - lonWest) / 2.0
            return createLocation(lat, lng)
        }

    val northWest: Location
        get() = createLocation(latNorth, lonWest)

    val southEast: Location
        get() = createLocation(latSouth, lonEast)

    val southWest: Location
        get() = createLocation(latSouth, lonWest)

    fun createLocation(latitude: Double, longitude: Double): Location {
        return locationFactory.createLocation(latitude, longitude)
    }
}
