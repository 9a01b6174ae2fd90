/*
 * Turns a Location into a GeoPoint, or null when it is rejected.
 */
package geo2

import android.location.Location

interface LocationFilter {

    fun filter(location: Location, radiusInMeters: Int): GeoPoint?
}
