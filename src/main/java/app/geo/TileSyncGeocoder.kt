/*
 * Reverse-geocodes a location into an address point by making a blocking request to the SDK's
 * platform data service. The request's connect and read timeouts come from a Size2. The caller's
 * thread waits for the response, and the first result, if any, is converted relative to the
 * queried location.
 */
package app.geo

import android.content.Context
import android.location.Location
import app.display.ConnectivityUtils
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.mutate
import geo2.GeoPoint
import geo2.LocationFilter
import geo2.Size2
import app.extensions.toApiLocation
import app.extensions.toGeoAddress
class TileSyncGeocoder(context: Context, private val timeouts: Size2) : LocationFilter {

    constructor(context: Context) : this(context, ConfigTimeoutProvider(context))

    private val oax: OAX = OAX(context)

    /**
     * Serves the connectivity-based request timeout for both dimensions, reading it anew on each
     * access.
     */
    private class ConfigTimeoutProvider(private val context: Context) : Size2 {
        override val width: Int
            get() = ConnectivityUtils.getRequestTimeoutMillis(context)

        override val height: Int
            get() = ConnectivityUtils.getRequestTimeoutMillis(context)
    }

    override fun filter(location: Location, radiusInMeters: Int): GeoPoint? {
        val apiLocation = location.toApiLocation()

        val results = oax.platformData()
                .mutate { applyTimeouts(this@TileSyncGeocoder) }
                .reverseGeocode(apiLocation)
                .sync()

        // Null or empty results yield null.
        return results?.firstOrNull()?.toGeoAddress(apiLocation)
    }

    companion object {

        private fun Configuration.Builder.applyTimeouts(geocoder: TileSyncGeocoder) {
            // width becomes the connect timeout and height the read timeout.
            connectTimeout(geocoder.timeouts.width.toLong())
            readTimeout(geocoder.timeouts.height.toLong())
        }
    }
}
