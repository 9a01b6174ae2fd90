/*
 * Returns the Location as a GeoPoint when its coordinates are in range, and null otherwise.
 */
package geo2

import android.location.Location

class ValidatingLocationFilter : LocationFilter {

    override fun filter(location: Location, radiusInMeters: Int): GeoPoint? {
        val geoPoint = GeoPoint(location)
        return if (!geoPoint.isValid()) null else geoPoint
    }
}
