/*
 * Converts rectangles between three forms: the map library's LatLngBounds, the SDK's BoundingBox
 * and the geo2 BoundingBox2. Each converter reads the four edges or the two corners of its input
 * and passes them in the order the target expects, so swapped arguments would silently swap edges.
 * BoundingBox2 also needs a LocationFactory, which newLocationFactory supplies as plain Location
 * objects holding only latitude and longitude.
 */
package app.geo

import android.location.Location
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.sdk.objects.BoundingBox
import geo2.BoundingBox2
import geo2.LocationFactory
import kotlin.jvm.JvmStatic
import app.extensions.toLatLng
object MapBounds {

    @JvmStatic
    fun toBoundingBox(bounds: LatLngBounds): BoundingBox {
        // BoundingBox takes south, west, north and east, in that order.
        return BoundingBox(
                bounds.latitudeSouth,
                bounds.longitudeWest,
                bounds.latitudeNorth,
                bounds.longitudeEast)
    }

    @JvmStatic
    fun toLatLngBounds(boundingBox: BoundingBox): LatLngBounds {
        // Including the south-west and north-east corners yields bounds spanning exactly the box.
        return LatLngBounds.Builder()
                .include(boundingBox.getSouthWest().toLatLng())
                .include(boundingBox.getNorthEast().toLatLng())
                .build()
    }

    /**
     * Converts a list of [BoundingBox] to a [LatLngBounds] containing
     * all of them.
     *
     * @param boundingBoxes The bounding boxes
     * @return The latlng bounds for all bounding boxes
     */
    @JvmStatic
    fun unionToLatLngBounds(boundingBoxes: List<BoundingBox>): LatLngBounds {
        val boundsBuilder = LatLngBounds.Builder()
        // Every box adds its two corners, so the result holds all corners. For example, boxes
        // spanning latitudes 47..48 and 46..47.5 give 46..48.
        for (bb in boundingBoxes) {
            boundsBuilder.include(bb.getSouthWest().toLatLng())
                .include(bb.getNorthEast().toLatLng())
        }

        return boundsBuilder.build()
    }

    @JvmStatic
    fun newLocationFactory(): LocationFactory {
        // A new, stateless factory object is created on every call.
        return object : LocationFactory {
            override fun createLocation(latitude: Double, longitude: Double): Location {
                val location = Location("")
                location.latitude = latitude
                location.longitude = longitude
                return location
            }
        }
    }

    @JvmStatic
    fun boundingBoxToRectangle(boundingBox: BoundingBox): BoundingBox2 {
        // BoundingBox2 expects north, south, east, west. A box with south-west (47.0, 11.0) and
        // north-east (48.0, 12.0) becomes (48.0, 47.0, 12.0, 11.0).
        return BoundingBox2(
                newLocationFactory(),
                boundingBox.getNorthEast().latitude,
                boundingBox.getSouthWest().latitude,
                boundingBox.getNorthEast().longitude,
                boundingBox.getSouthWest().longitude)
    }

    @JvmStatic
    fun latLngBoundsToRectangle(bounds: LatLngBounds): BoundingBox2 {
        return BoundingBox2(
                newLocationFactory(),
                bounds.latitudeNorth,
                bounds.latitudeSouth,
                bounds.longitudeEast,
                bounds.longitudeWest)
    }
}
