package geo2

import android.location.Location

/**
 * Reverse geocoding through a chain of [LocationFilter]s (geocoders and validating filters). A
 * location any step drops gives no result; otherwise the first answer that names a place wins.
 */
class SuggestionSearch private constructor() {
    private val steps = mutableListOf<LocationFilter>()

    fun add(filter: LocationFilter) = apply { steps.add(filter) }
    fun withGeocoder(geocoder: LocationFilter) = add(geocoder)
    fun withFilter(filter: LocationFilter) = add(filter)
    fun withLocationFilter(filter: LocationFilter) = add(filter)

    /** Blocking: the geocoders may call the network. */
    @JvmOverloads
    fun reverseGeocode(location: Location, radiusInMeters: Int = 100): GeoPoint? {
        val results = steps.map { it.filter(location, radiusInMeters) ?: return null }
        return results.firstOrNull { it.title != null || it.address != null } ?: results.lastOrNull()
    }

    fun find(location: Location, radiusInMeters: Int): GeoPoint? = reverseGeocode(location, radiusInMeters)
    fun suggest(location: Location): GeoPoint? = reverseGeocode(location)

    companion object {
        @JvmStatic fun create() = SuggestionSearch()
        @JvmStatic fun newInstance() = SuggestionSearch()
        @JvmStatic fun builder() = SuggestionSearch()
    }
}
