package com.zendelix.navigation

import android.location.Location
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.objects.ApiLocation

fun ApiLocation.asLocation(): Location = Location("route").also {
    it.latitude = latitude
    it.longitude = longitude
    if (!altitude.isNaN()) it.altitude = altitude
}

/** A copy of this location at another position, keeping time, speed, bearing and accuracy. */
fun Location.copy(latitude: Double, longitude: Double, altitude: Double): Location = Location(this).also {
    it.latitude = latitude
    it.longitude = longitude
    if (!altitude.isNaN()) it.altitude = altitude
}

/** The bearing in the range -180 to 180 degrees. */
@get:JvmName("trueNorthBearingOf")
val Location.trueNorthBearing: Float get() = RouteMatching.trueNorthBearing(bearing)

fun getTrueNorthBearing(location: Location): Float = location.trueNorthBearing
