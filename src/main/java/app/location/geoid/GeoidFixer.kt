/*
 * Corrects GPS altitudes by subtracting the geoidal separation read from $GPGGA NMEA sentences.
 * start creates a GeoidCorrectionStore, seeds the newest fix from the persisted one, and registers
 * an NMEA listener when the device has GPS. Each parsed GGA sentence replaces the latest fix if
 * its timestamp is newer, and is saved at most once per five minutes of fix time. applyAltitudeFix
 * subtracts the latest separation once per Location, using a flag in its extras, when the fix is
 * within an hour of the location's time or within 50 km of it. Nothing is corrected until start
 * has run and a fix is available.
 */
package app.location.geoid

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Bundle
import app.location.GeoidCorrectionStore
import app.ui.fragments.Logger2
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.floor

class GeoidFixer {

    /**
     * One GGA sample: position in decimal degrees, the geoidal separation from field 11 (metres in
     * NMEA), and the listener's timestamp in milliseconds.
     */
    data class GeoidFix(
        val latitude: Double,
        val longitude: Double,
        val geoidalSeparation: Double,
        val timestamp: Long
    )

    /**
     * Kept so stop can unregister the same instance that start added.
     */
    private var nmeaListener: OnNmeaMessageListener? = null
    /**
     * Null until start runs, so fixes are not saved before then.
     */
    private var correctionStore: GeoidCorrectionStore? = null
    /**
     * Last fix written to the store, used only to throttle saves.
     */
    private var lastReportedFix: GeoidFix? = null
    /**
     * Newest fix by timestamp; the source of every correction.
     */
    private var latestFix: GeoidFix? = null

    /**
     * Apply altitude correction from latest possible fix.
     */
    fun applyAltitudeFix(location: Location?) {
        val geoidFix = latestFix

        // Requires an altitude, no earlier correction on this Location, and some fix to correct
        // with.
        if (location?.hasAltitude() == true &&
            !hasGeoidFixApplied(location) &&
            geoidFix != null
        ) {
            logd { "trying to apply altitude fix: altitude=${location.altitude}, geoidal_separation=${geoidFix.geoidalSeparation}" }
            // A fix within 3,600,000 ms is applied wherever it was taken, e.g. location at 10:40
            // with fix from 10:00 passes.
            if (abs(location.time - geoidFix.timestamp) < TimeUnit.HOURS.toMillis(1)) {
                location.altitude -= geoidFix.geoidalSeparation
                markGeoidFixApplied(location)
                logd { "Applied altitude fix (time-based): new altitude=${location.altitude}" }
            } else {
                // Fix is too old: only apply it close to where it was recorded
                val result = FloatArray(1)
                // Writes the distance in metres into result[0].
                Location.distanceBetween(
                    geoidFix.latitude, geoidFix.longitude,
                    location.latitude, location.longitude, result
                )
                val distance = result[0]
                // Example: 30 km away applies the fix; at 60 km the altitude and flag stay
                // unchanged, so a later call with a fresher fix can still correct it.
                if (distance <= 50000f) {
                    location.altitude -= geoidFix.geoidalSeparation
                    markGeoidFixApplied(location)
                    logd { "Applied altitude fix (distance=$distance): new altitude=${location.altitude}" }
                }
            }
        }
    }

    /**
     * A Location without extras counts as uncorrected.
     */
    private fun hasGeoidFixApplied(location: Location): Boolean {
        val extra = location.extras
            ?: return false
        return extra.getBoolean(GEOID_FIX_APPLIED_KEY, false)
    }

    /**
     * addNmeaListener needs fine location permission, which this method does not check.
     */
    @SuppressLint("MissingPermission")
    fun start(context: Context) {
        correctionStore = GeoidCorrectionStore(context)

        // Loading the persisted fix lets corrections work before the first live GGA sentence
        // arrives.
        lastReportedFix = correctionStore?.loadGeoidFix()
        updateLatestFix(lastReportedFix)

        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val listener = OnNmeaMessageListener { nmea, ts ->
                processNmeaSentence(ts, nmea)
            }
            nmeaListener = listener
            // With a null Handler, callbacks arrive on the calling thread's Looper.
            lm.addNmeaListener(listener, null)
        }
    }

    fun stop(context: Context) {
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            nmeaListener?.let { lm.removeNmeaListener(it) }
        }
    }


    /**
     * Non-GGA or malformed sentences yield null and are ignored.
     */
    private fun processNmeaSentence(timestamp: Long, nmea: String) {
        val geoidFix = parseGgaSentence(timestamp, nmea)
        if (geoidFix != null) {
            logd { "created geoidfix: $geoidFix" }
            val current = System.currentTimeMillis()
            logd { "nmea-ts: $timestamp, current: $current" }

            updateLatestFix(geoidFix)

            if (isReportDue(geoidFix)) {
                correctionStore?.saveGeoidFix(geoidFix)
                lastReportedFix = geoidFix
            }
        }
    }

    private fun markGeoidFixApplied(location: Location) {
        val extras = location.extras
        if (extras == null) {
            // setExtras stores a copy, so the flag has to be in the bundle before it is set
            location.extras = Bundle().apply { putBoolean(GEOID_FIX_APPLIED_KEY, true) }
        } else {
            extras.putBoolean(GEOID_FIX_APPLIED_KEY, true)
        }
    }

    /**
     * A fix with an equal or older timestamp leaves the current one in place.
     */
    private fun updateLatestFix(geoidFix: GeoidFix?) {
        if (geoidFix != null && (latestFix == null || latestFix!!.timestamp < geoidFix.timestamp)) {
            latestFix = geoidFix
        }
    }

    private fun isReportDue(geoidFix: GeoidFix?): Boolean {
        return if (geoidFix != null) {
            // Example: last saved at t=0, a fix at t=240,000 ms is not saved, one at t=300,000 ms
            // is.
            lastReportedFix == null || ((geoidFix.timestamp - lastReportedFix!!.timestamp) >= TimeUnit.MINUTES.toMillis(5))
        } else {
            false
        }
    }

    /**
     * Converts NMEA ddmm.mmmm plus hemisphere into signed decimal degrees; null on an empty,
     * non-numeric or unknown-direction input.
     */
    private fun parseCoordinate(value: String?, direction: String?): Double? {
        if (value.isNullOrEmpty() || direction.isNullOrEmpty()) {
            return null
        }

        val degreesAndMinutes = value.toDoubleOrNull() ?: return null

        // coord is in ddmm.mmmm
        val delta = degreesAndMinutes / 100.0
        val deg = floor(delta)
        // Example: "4807.038","N" gives delta 48.07038, deg 48, min 0.07038/0.60 = 0.1173, result
        // 48.1173; "S" or "W" negates it.
        val min = (delta - deg) / 0.60
        val pos = deg + min

        return when (direction) {
            "N", "E" -> pos
            "S", "W" -> -pos
            else -> null
        }
    }

    private fun parseGgaSentence(timestamp: Long, nmea: String): GeoidFix? {
        // Case-sensitive match, so sentences with any other prefix are skipped.
        if (!nmea.startsWith(NMEA_TYPE_GGA, ignoreCase = false)) {
            return null
        }

        // Trailing empty fields are dropped, so the size counts up to the last non-empty field.
        val fields = nmea.split(Regex(",")).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (fields.size !in 12..15) return null

        // Fields 2–5 hold latitude, N/S, longitude, E/W; field 11 holds the separation.
        val lat = parseCoordinate(fields[2], fields[3]) ?: return null
        val lon = parseCoordinate(fields[4], fields[5]) ?: return null
        val geoidalSeparation = fields[11].toDoubleOrNull() ?: return null

        return GeoidFix(lat, lon, geoidalSeparation, timestamp)
    }

    private companion object {
        private const val NMEA_TYPE_GGA = "\$GPGGA"

        private const val GEOID_FIX_APPLIED_KEY = "geoid_fix_applied"
    }

}

private inline fun logd(message: () -> String) = Logger2.debug("GeoidFixer", message())
