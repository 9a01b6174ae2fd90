/*
 * Gives the SDK the device's last known location as an ApiLocation, or null when none is known.
 * Latitude and longitude are always set.
 */
package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.objects.ApiLocation
import app.location.LocationUtils

internal class OALocationDataSource(
    context: Context
) : LocationDataSource {

    private val context: Context = context.applicationContext

    override fun queryLocation(): ApiLocation? {
        val location = LocationUtils.getLastKnownLocation(context) ?: return null

        val locationBuilder = ApiLocation
            .builder()
            .latitude(location.latitude)
            .longitude(location.longitude)

        // Altitude is left unset unless the fix reports one.
        if (location.hasAltitude()) {
            locationBuilder.altitude(location.altitude)
        }

        return locationBuilder.build()
    }

}
