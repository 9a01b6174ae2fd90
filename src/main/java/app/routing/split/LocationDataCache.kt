/*
 * Keeps per-coordinate address and altitude lookups in two caches keyed by exact
 * latitude/longitude, and can start background fetches to fill them. `resolveLocation` answers at
 * once from the caches, then may ask the elevation service or the reverse geocoder to fill the
 * gaps. When an answer arrives it is stored and the matching listener is called, so the caller can
 * call `resolveLocation` again to pick it up.
 */
package app.routing.split

import android.content.Context
import app.display.ConnectivityUtils
import app.extensions.toApiLocationAddress
import app.extensions.toLocation
import app.geo.TileSyncGeocoder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.utils.LruMemoryCache
import geo2.Size2
import geo2.SuggestionSearch
import geo2.ValidatingLocationFilter

class LocationDataCache(private val context: Context) {

    /**
     * Keys are `LatLngKey` data-class values, so a hit needs bit-for-bit equal doubles; a
     * coordinate that differs only in altitude shares the same entries.
     */
    val addressCache = LruMemoryCache<LatLngKey, Address>(500)
    val altitudeCache = LruMemoryCache<LatLngKey, Int>(500)

    /**
     * Each listener slot holds one callback; setting a new one replaces the previous one, and with
     * none set, fetched results are still cached silently.
     */
    private var addressListener: (() -> Unit)? = null
    private var altitudeListener: (() -> Unit)? = null

    /**
     * A null point is ignored so callers can pass optional locations straight through; a later put
     * for the same coordinate overwrites the earlier value.
     */
    fun putAltitude(
        point: ApiLocation?,
        altitude: Int
    ) {
        if (point == null) return
        altitudeCache.put(LatLngKey(point), altitude)
    }

    fun putAddress(
        point: ApiLocation?,
        address: Address
    ) {
        if (point == null) return
        addressCache.put(LatLngKey(point), address)
    }

    /**
     * Returns whatever is cached now, so the first call for an unknown point usually yields (null,
     * null); fetches only start when `oax` is given and the matching allow flag is true.
     */
    fun resolveLocation(
        point: ApiLocation?,
        oax: OAX? = null,
        allowGeocoderUpdate: Boolean = false,
        allowAltitudeUpdate: Boolean = false
    ): Pair<Address?, Int?> {
        if (point == null) return null to null
        val key = LatLngKey(point)
        var altitude = altitudeCache.get(key)
        // Falls back to the point's own altitude, truncated towards zero (e.g. 412.9 becomes 412),
        // and caches it so later lookups skip the remote fetch.
        if (altitude == null && point.hasAltitude()) {
            altitude = point.altitude.toInt()
            altitudeCache.put(key, altitude)
        }
        val address = addressCache.get(key)
        if (oax != null && allowAltitudeUpdate && altitude == null) {
            oax.routing().loadElevation(point)
                .async {
                    if (it != null && it.hasAltitude()) {
                        altitudeCache.put(key, it.altitude.toInt())
                        altitudeListener?.invoke()
                    }
                }
        }
        // Reverse geocoding is skipped on slow networks; the lookup is repeated on a later call
        // with the flag set, since nothing is cached on a miss.
        if (oax != null && allowGeocoderUpdate && address == null && !ConnectivityUtils.isOnSlowNetwork(context)) {
            oax.util().block { service.reverseGeocode(point.toLocation()) }
                .async {
                    if (it != null) {
                        addressCache.put(key, it.toApiLocationAddress())
                        addressListener?.invoke()
                    }
                }
        }
        return address to altitude
    }

    /**
     * Simple structure to use [ApiLocation] as a key for a [LruMemoryCache].
     */
    data class LatLngKey(
        val latitude: Double,
        val longitude: Double
    ) {
        constructor(location: ApiLocation) : this(
            latitude = location.latitude,
            longitude = location.longitude
        )
    }

    /**
     * Reverse geocoding chain used by `resolveLocation`; it is built during construction, before
     * any method can run.
     */
    private val service = SuggestionSearch.create()
        .add(TileSyncGeocoder(context, DefaultTimeouts()))
        .add(ValidatingLocationFilter())

    /**
     * Passes the two 5,000 ms timeouts to the geocoder through the `Size2` shape, with the connect
     * timeout as width and the read timeout as height.
     */
    private class DefaultTimeouts : Size2 {
        override val width: Int get() = connectTimeoutMillis
        override val height: Int get() = readTimeoutMillis

        val connectTimeoutMillis: Int = 5_000
        val readTimeoutMillis: Int = 5_000
    }

    fun setAltitudeListener(listener: () -> Unit) {
        this.altitudeListener = listener
    }

    fun setAddressListener(listener: () -> Unit) {
        this.addressListener = listener
    }
}
