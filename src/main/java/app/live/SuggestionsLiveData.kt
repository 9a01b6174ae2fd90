/*
 * Builds one combined suggestion list from two sources. The user profile supplies region
 * suggestions, and the adaptive location supplies reverse-geocoding results plus an optional
 * current-location entry. Each callback updates its own mutable list and then emits the
 * concatenation of regions, primary region and search results, in that order. A load counter drops
 * region-snippet responses that arrive after a newer profile change. A reverse geocode starts only
 * while there are no search suggestions and none is already running.
 */
package app.live

import android.app.Application

import app.geo.TileSyncGeocoder
import app.location.AdaptiveLocationLiveData

import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.showcase.OAApplication

import geo2.SuggestionSearch
import geo2.ValidatingLocationFilter

import app.extensions.toApiLocation
import app.extensions.toLocation

/**
 * Provides a search suggestion list for the given [Application].
 */
class SuggestionsLiveData(
    application: Application,
    includeUserLocation: Boolean = false,
    includingSuggestionTypes: List<Suggestion.Type> = Suggestion.Type.values().toList()
) : CompositeLiveData<List<Suggestion>>(application) {

    /**
     * Regions built from loaded snippets for user.regions; filled asynchronously and placed first
     * in every emitted list.
     */
    private val regionSuggestions: MutableList<OoiSuggestion> = mutableListOf()
    /**
     * Holds at most one entry, the user's primary region, rebuilt only when its id changes.
     */
    private val primaryRegionSuggestions: MutableList<OoiSuggestion> = mutableListOf()
    private val searchSuggestions: MutableList<Suggestion> = mutableListOf()
    /**
     * True while a reverse geocode is in flight, so further location updates do not start a second
     * one.
     */
    private var searching = false
    /**
     * Generation counter for region snippet loads; sign-out and each new load increment it, and a
     * response whose captured id no longer matches is discarded.
     */
    private var regionLoadId = 0

    init {
        /**
         * Triggers observing the user object if regions should be included
         */
        if (includingSuggestionTypes.contains(Suggestion.Type.REGION)) {
            addSource(UserProfileLoader.getInstance(application)) { user ->
                if (user == null) {
                    // No user: every region list is cleared and the counter is bumped so a snippet
                    // load still in flight is ignored when it returns.
                    primaryRegionSuggestions.clear()
                    regionSuggestions.clear()
                    regionLoadId++
                    value = regionSuggestions + primaryRegionSuggestions + searchSuggestions
                } else {
                    // Primary region
                    val newPrimaryRegion = user.primaryRegion
                    val currentPrimaryRegion = primaryRegionSuggestions.firstOrNull()
                    // Compares ids, with an empty list or absent primary region giving null; e.g.
                    // list holds region 7 and the user now has 9, so the list is rebuilt with 9
                    // and emitted, while null to null emits nothing.
                    if (currentPrimaryRegion?.id != newPrimaryRegion?.id) {
                        primaryRegionSuggestions.clear()
                        if (newPrimaryRegion != null) {
                            primaryRegionSuggestions.add(
                                OoiSuggestion.builder()
                                    .type(Suggestion.Type.REGION)
                                    .id(newPrimaryRegion.id)
                                    .title(newPrimaryRegion.title)
                                    .build()
                            )
                        }

                        value = regionSuggestions + primaryRegionSuggestions + searchSuggestions
                    }

                    // Current regions
                    val currentRegionIds = user.regions?.map { it.id }
                    val existingRegionIds = regionSuggestions.map { it.id }
                    // Compares the id lists in order, so the same ids in another order trigger a
                    // reload. A null regions list never equals the existing list, so every profile
                    // update then clears and re-emits.
                    if (currentRegionIds != existingRegionIds) {
                        regionSuggestions.clear()
                        // Emits with regions already cleared, so stale regions are not shown while
                        // snippets load.
                        val loadId = ++regionLoadId
                        value = regionSuggestions + primaryRegionSuggestions + searchSuggestions

                        // When regions is null nothing is loaded and the region list stays empty.
                        user.regions?.let { regions ->
                            oax.contents().loadRegionSnippets(regions.map { it.id }).async { regionSnippets ->
                                if (loadId != regionLoadId) return@async
                                // A null snippet result adds nothing but still emits.
                                regionSnippets?.forEach { snippet ->
                                    regionSuggestions.add(
                                        OoiSuggestion.builder()
                                            .type(Suggestion.Type.REGION)
                                            .id(snippet.id)
                                            .title(snippet.title)
                                            .build()
                                    )
                                }

                                // Only the latest load appends its snippets; the emitted order follows
                                // the snippet response, not user.regions.
                                value = regionSuggestions + primaryRegionSuggestions + searchSuggestions
                            }
                        }
                    }
                }
            }
        }

        /**
         * If a location is available, it will include reverse geocoding suggestions. If the location doesn't fit
         * inside the active bounding box, the preferred map center is used for them instead.
         */
        addSource(AdaptiveLocationLiveData.getInstance(application)) { location ->
            if (searchSuggestions.isEmpty() && !searching) {
                // A null location starts no search.
                location?.let {
                    val boundingBox = OAApplication.getAppState(application)?.boundingBox
                    val preferredMapCenter = OAApplication.getAppState(application)?.preferredMapCenter

                    // Falls back to the preferred map center only when a bounding box exists, the
                    // location lies outside it and a center is set; with no bounding box the
                    // device location is used.
                    val locationForSuggestions = if (
                        boundingBox != null &&
                        !boundingBox.contains(location.toApiLocation()) &&
                        preferredMapCenter != null
                    ) {
                        preferredMapCenter.toLocation()
                    } else {
                        location
                    }

                    // Set before the request starts, so location updates arriving meanwhile are
                    // skipped.
                    searching = true
                    val geocodingSearch = SuggestionSearch.create()
                        .add(TileSyncGeocoder(application))
                        .add(ValidatingLocationFilter())

                    // Wraps the reverse geocode in a request whose result arrives in the async
                    // callback.
                    oax.util().block {
                        geocodingSearch.reverseGeocode(locationForSuggestions)
                    }.async { result ->
                        searchSuggestions.clear()

                        // Reset even when the result is null or empty, so the next location update
                        // can search again while the list stays empty.
                        searching = false

                        // Address, phone and email each become a plain search suggestion only if
                        // non-empty, in that order; a null result adds none of them.
                        if (result != null && includingSuggestionTypes.contains(Suggestion.Type.SEARCH)) {
                            if (!result.address.isNullOrEmpty()) {
                                searchSuggestions.add(
                                    SearchSuggestion.builder()
                                        .title(result.address)
                                        .build()
                                )
                            }

                            if (!result.phone.isNullOrEmpty()) {
                                searchSuggestions.add(
                                    SearchSuggestion.builder()
                                        .title(result.phone)
                                        .build()
                                )
                            }

                            if (!result.email.isNullOrEmpty()) {
                                searchSuggestions.add(
                                    SearchSuggestion.builder()
                                        .title(result.email)
                                        .build()
                                )
                            }
                        }

                        // Uses the device location, not the map center. The entry is added when no
                        // bounding box exists or the location is inside it, because comparing with
                        // false makes a null box count as inside.
                        if (
                            includeUserLocation &&
                            includingSuggestionTypes.contains(Suggestion.Type.LOCATION) &&
                            boundingBox?.contains(location.toApiLocation()) != false
                        ) {
                            searchSuggestions.add(
                                LocationSuggestion.builder()
                                    .title(application.resources.getString(R.string.current_location))
                                    .point(
                                        ApiLocation.builder()
                                            .latitude(location.latitude)
                                            .longitude(location.longitude)
                                            .build()
                                    )
                                    .build()
                            )
                        }

                        // Emitted even when nothing was added, so observers still receive the
                        // region entries with an empty search part.
                        value = regionSuggestions + primaryRegionSuggestions + searchSuggestions
                    }
                }
            }
        }
    }
}
