/*
 * Edits a single pending private zone and stores it in the user's account settings. createZoneAt
 * builds a zone at a point with a coordinate title and a radius from resources, then
 * reverse-geocodes the point and swaps in a compact address title if the zone has not changed
 * meanwhile. addZone and removeZone rebuild the settings' cymeVan list and save through the
 * UserProfileLoader that getUser creates, so getUser must run first for saves to happen. onCleared
 * saves pending user changes before unregistering and calls cancel on oax.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.geo.TileSyncGeocoder
import app.live.UserProfileLoader
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.PrivateZone
import com.zendelix.sdk.objects.ooi.verbose.User
import geo2.GeoPoint
import geo2.Size2
import geo2.SuggestionSearch
import geo2.ValidatingLocationFilter
import util.formatOoiAddress
import app.extensions.toCoordinateString
import app.extensions.toLocation

class PrivateZoneViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)
    private var userSource: UserProfileLoader? = null
    private val zone = MutableLiveData<PrivateZone?>()
    /**
     * Reverse geocoder with a 2000 by 2000 size config, reused for every createZoneAt call.
     */
    private val geocoder = SuggestionSearch.create()
        .withGeocoder(TileSyncGeocoder(application, ZoneConfig()))
        .withLocationFilter(ValidatingLocationFilter())

    override fun onCleared() {
        super.onCleared()

        // Unsaved user changes are written before the loader is unregistered.
        if (userSource?.isPending == true) {
            userSource?.save()
        }

        userSource?.unregister()

        oax.cancel()
    }

    fun setPrivateZone(privateZone: PrivateZone) {
        zone.value = privateZone
    }

    fun getPrivateZone(): LiveData<PrivateZone?> = zone

    fun createZoneAt(geoJson: GeoJson) {
        setPrivateZone(
            PrivateZone.Builder()
                .point(geoJson.point)
                .title(geoJson.point.toCoordinateString(oax.context))
                .distance(oax.context.resources.getInteger(R.integer.private_zone_radius))
                .build()
        )
        // The zone object just set; the address title is applied only if zone still holds this
        // same object, so a later setPrivateZone or setZoneTitle wins over the lookup.
        val createdZone = zone.value

        oax.util()
            .block { geocodeLocation(geoJson) }
            .async { if (zone.value === createdZone) applyTitle(it) }
    }

    fun hasZone(): Boolean {
        return zone.value != null
    }

    fun addZone() {
        val user = getUser().value ?: return

        var settings = user.accountSettings
        if (settings == null) {
            return
        }

        // With no pending zone the user is still saved, with the settings unchanged.
        val newZone = getPrivateZone().value

        if (newZone != null) {
            // A null list starts a new one; the zone is appended, so adding the same zone twice
            // stores it twice.
            val zones: MutableList<PrivateZone> = settings.cymeVan?.toMutableList() ?: ArrayList()
            zones.add(newZone)
            settings = settings.newBuilder().cymeVan(zones).build()
        }

        saveUser(
            user.newBuilder()
                .accountSettings(settings)
                .build()
        )
    }

    fun removeZone(position: Int) {
        val user = getUser().value
        if (user == null) {
            return
        }

        val settings = user.accountSettings ?: return

        val currentZones = settings.cymeVan
        if (currentZones != null) {
            val newList = currentZones.toMutableList()
            if (newList != null) {
                // position must be a valid index, otherwise removeAt throws
                // IndexOutOfBoundsException.
                newList.removeAt(position)
                saveUser(
                    user.newBuilder()
                        .accountSettings(settings.newBuilder().cymeVan(newList).build())
                        .build()
                )
            }
        }
    }

    fun saveUser(updatedData: User) {
        // Does nothing until getUser has created the loader.
        userSource?.saveAndSet(updatedData)
    }

    fun setZoneTitle(title: String) {
        // An empty title leaves the current one in place.
        if (title.isEmpty()) {
            return
        }

        val privateZone = getPrivateZone().value ?: return

        zone.value = privateZone.newBuilder().title(title).build()
    }

    fun getUser(): LiveData<User?> {
        val data = userSource
        if (data != null) {
            return data
        }

        // The shared loader is registered once and remembered so onCleared can save and unregister
        // it.
        return UserProfileLoader.getInstance(getApplication()).also {
            it.register()
            userSource = it
        }
    }

    private fun geocodeLocation(location: GeoJson): GeoPoint? {
        val latLng = location.point.toLocation()
        return geocoder.reverseGeocode(latLng, 400)
    }

    private fun applyTitle(address: GeoPoint?) {
        // A null address or a blank formatted result keeps the coordinate title.
        val title = address?.formatOoiAddress(delimiter = ", ", compact = true)
        if (title.isNullOrBlank()) {
            return
        }
        setZoneTitle(title)
    }

    @Suppress("KotlinConstantConditions")
    private class ZoneConfig internal constructor() : Size2 {

        override val width = 2000

        override val height = 2000
    }
}
