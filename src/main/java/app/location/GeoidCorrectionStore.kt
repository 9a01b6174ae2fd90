/*
 * Persists one geoid correction in the private "location_settings" preferences, storing each
 * double as a string and the timestamp as a long, and reads it back only when all four values are
 * present.
 */
package app.location

import android.content.Context
import android.content.SharedPreferences
import app.location.geoid.GeoidFixer

/** 简单的 SharedPreferences 封装，用来持久化/读取大地水准面修正。 */
internal class GeoidCorrectionStore(val context: Context) {
    companion object
    val prefs: SharedPreferences = context.getSharedPreferences("location_settings", Context.MODE_PRIVATE)

    fun loadGeoidFix(): GeoidFixer.GeoidFix? {
        val latitude = prefs.getString("geoid_correction_latitude", null)?.toDoubleOrNull()
        val longitude = prefs.getString("geoid_correction_longitude", null)?.toDoubleOrNull()
        val separation = prefs.getString("geoid_correction_geoidal_separation", null)?.toDoubleOrNull()
        val timestamp = prefs.getLong("geoid_correction_timestamp", 0L)
        // A missing or unparsable value, or a zero timestamp, yields null, so a fix saved with
        // timestamp 0 reads back as absent.
        if (latitude == null || longitude == null || separation == null || timestamp == 0L) return null
        return GeoidFixer.GeoidFix(latitude = latitude, longitude = longitude, geoidalSeparation = separation, timestamp = timestamp)
    }

    fun saveGeoidFix(geoidFix: GeoidFixer.GeoidFix?) {
        if (geoidFix == null) {
            // A null fix clears the whole preferences file, including any keys besides these four.
            prefs.edit().clear().apply()
            return
        }
        prefs.edit()
            .putString("geoid_correction_latitude", geoidFix.latitude.toString())
            .putString("geoid_correction_longitude", geoidFix.longitude.toString())
            .putString("geoid_correction_geoidal_separation", geoidFix.geoidalSeparation.toString())
            .putLong("geoid_correction_timestamp", geoidFix.timestamp)
            .apply()
    }
}
