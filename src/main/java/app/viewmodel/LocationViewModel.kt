/*
 * Turns device location updates into a LocationState holding the location, a list of coordinate
 * representations and an optional address. locationState lazily builds a composite live data fed
 * by locationUpdates, which reuses the shared AdaptiveLocationLiveData instance. Each update first
 * publishes locally computed coordinates plus a placeholder entry; when online it then replaces
 * them with coordinates converted by the platform and separately reverse-geocodes an address if
 * none is known or the device moved far enough. onCleared unregisters only the composite source.
 */
package app.viewmodel

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.display.ConnectivityUtils
import app.geo.TileSyncGeocoder
import app.live.BroadcastLiveData
import app.live.CompositeLiveData
import app.location.AdaptiveLocationLiveData
import app.location.LocationLiveData
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import geo2.GeoPoint
import geo2.SuggestionSearch
import geo2.ValidatingLocationFilter
import app.extensions.toApiLocation
import app.extensions.toCoordinatesItems
import app.extensions.toLocation

class LocationViewModel(application: Application) : AndroidViewModel(application) {

    private var locationProvider: LocationLiveData? = null
    private var locationData: BroadcastLiveData<LocationState?>? = null

    override fun onCleared() {
        locationData?.unregister()
        super.onCleared()
    }

    val locationState: LiveData<LocationState?>
        get() = locationData ?: CompositeLiveData<LocationState?>(getApplication()).also { state ->
            state.addSource(locationUpdates) { updateLocation(state, it) }
            locationData = state
            state.register()
        }

    val locationUpdates: LiveData<Location?>
        get() = locationProvider
            ?: AdaptiveLocationLiveData.getInstance(getApplication()).also { locationProvider = it }

    @Suppress("KotlinConstantConditions")
    private fun updateLocation(state: CompositeLiveData<LocationState?>, location: Location?) {
        // A null location clears the state, so observers see neither coordinates nor an address.
        if (location == null) {
            state.value = null
            return
        }

        val lastLocation = state.value?.location
        if (lastLocation != null) {
            // distanceTo is in metres: a move of, say, 0.4 m keeps the current state and skips
            // conversion and geocoding.
            val distance = lastLocation.distanceTo(location)
            if (distance < 1f) {
                return
            }
        }

        // The what3words entry starts out as a placeholder value
        val newCoordinates = location.toCoordinatesItems(state.application).toMutableList()
        newCoordinates += CoordinatesItem.builder()
            .type(CoordinatesItem.Type.W3W)
            .title(state.application.getString(R.string.coordinates_w3w))
            .value(state.application.getString(R.string.no_value_hyphen))
            .build()

        // Keep the order of the previously shown coordinate types
        val oldCoordinates = state.value?.coordinates
        // Types of the shown entries in their shown order; empty on the first update, so nothing
        // is sorted then.
        val sorted = oldCoordinates?.map { it.type } ?: emptyList()

        if (sorted.isNotEmpty() && newCoordinates.size > 1) {
            // Types missing from the old list get index -1 and sort before the known ones; with
            // old order [B, A], a new list [A, B] becomes [B, A].
            newCoordinates.sortWith(CoordinateTypeComparator(sorted))
        }

        // Published at once so the screen updates before any network result, carrying over the
        // previous address.
        state.value = LocationState(
            location = location,
            coordinates = newCoordinates,
            geoAddress = state.value?.geoAddress
        )

        // Offline, only the local coordinates are shown and no address lookup is started either.
        if (!ConnectivityUtils.isOnline(state.application)) {
            return
        }

        state.oax().platformData()
            .convertCoordinate(location.toApiLocation())
            .async { converted ->
                val oldState = state.value
                // Converted coordinates are only applied while the current state still holds this
                // location, keeping its address.
                if (oldState?.location !== location) {
                    return@async
                }
                // Reached only when the conversion returned null, in which case the locally built
                // list is published again.
                if (converted != null && oldState != null) {
                    state.value = LocationState(
                        location = oldState.location,
                        coordinates = converted,
                        geoAddress = oldState.geoAddress
                    )
                }
                else {
                    state.value = LocationState(
                        location = location,
                        coordinates = newCoordinates,
                        geoAddress = state.value?.geoAddress
                    )
                }
            }

        // Only look up the address again once the location moved at least 100 m
        val currentPlacemark = state.value?.geoAddress
        // The stored address is turned back into a location for the check: 80 m away keeps it, 150
        // m starts a new lookup.
        if (currentPlacemark == null || currentPlacemark.toLocation().distanceTo(location) >= 100f) {
            val search = SuggestionSearch.create()
                .withGeocoder(TileSyncGeocoder(state.application))
                .withLocationFilter(ValidatingLocationFilter())

            state.oax().util()
                .block { search.reverseGeocode(location) }
                .async { placemark ->
                    if (placemark == null) {
                        return@async
                    }

                    // The address is attached to whatever state is current when it arrives,
                    // keeping that state's location and coordinates.
                    val locationState = state.value ?: return@async
                    state.value = LocationState(
                        location = locationState.location,
                        coordinates = locationState.coordinates,
                        geoAddress = placemark
                    )
                }
        }
    }

    /**
     * Each update replaces the whole instance, and updates that change only coordinates or address
     * keep the same Location object, so the identity check in the conversion callback still
     * matches.
     */
    class LocationState(
        val location: Location,
        val coordinates: List<CoordinatesItem>,
        val geoAddress: GeoPoint?
    )

    /**
     * Orders entries by the position of their type in the reference list.
     */
    private class CoordinateTypeComparator(private val types: List<CoordinatesItem.Type>) : Comparator<CoordinatesItem> {
        override fun compare(a: CoordinatesItem, b: CoordinatesItem): Int {
            val aIndex = types.indexOf(a.type)
            val bIndex = types.indexOf(b.type)
            return compareValues(aIndex, bIndex)
        }

    }

}
