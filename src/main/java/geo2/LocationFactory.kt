package geo2

import android.location.Location

/**
 * Lets the bounding box create Location objects without depending on one way of building them.
 */
interface LocationFactory {

    /**
     * Constructs a new `Location` object that is initialized with the provided location
     * latitude/longitude coordinates.
     *
     * @param latitude  the latitude coordinate of the location
     * @param longitude the longitude coordinate of the location
     */
    fun createLocation(latitude: Double, longitude: Double): Location
}
