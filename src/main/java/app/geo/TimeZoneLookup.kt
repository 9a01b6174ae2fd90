package app.geo

import android.location.Location
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Time zone id of a location without a zone database: the device's zone when the location lies
 * within its offset band (15° of longitude an hour), otherwise the nautical zone of the longitude.
 */
object TimeZoneLookup {

    @JvmStatic
    fun locationToTimeZoneString(location: Location): String {
        val hours = (location.longitude / 15.0).roundToInt().coerceIn(-12, 12)
        val device = TimeZone.getDefault()
        val deviceHours = device.getOffset(System.currentTimeMillis()) / 3_600_000.0
        if (abs(deviceHours - location.longitude / 15.0) <= 1.0) return device.id
        return if (hours == 0) "GMT" else String.format(java.util.Locale.ENGLISH, "GMT%+03d:00", hours)
    }
}
