package app.location

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.provider.Settings
import android.widget.Toast

object LocationUtils {
    @JvmStatic /** Helper get the last known location of the user's device. */
    fun getLastKnownLocation(context: Context?): Location? {
        context ?: return null
        // Reads cached values only; this starts no location requests.
        val high: Location? = HighAccuracyLocationLiveData.getInstance(context).value
        val med: Location? = BalancedLocationLiveData.getInstance(context).value
        val low: Location? = AdaptiveLocationLiveData.getInstance(context).value

        if (high == null && med == null && low == null) return null
        // The adaptive fix replaces the balanced one only when isBetterLocation accepts it;
        // otherwise the balanced value is kept, even if null.
        val better: Location? = if (low != null && low.isBetterLocation(med)) low else med
        // The high-accuracy value wins unless the chosen fix passes isBetterLocation against it.
        return better?.takeIf { it.isBetterLocation(high) } ?: high
    }

    @JvmStatic /** Takes a context and a [Boolean] flag for showing a toast when location services are disabled; returns null when battery saving mode is on and the device has GPS. */
    fun isLocationEnabled(context: Context, showErrorToastOnDisabled: Boolean = true): Boolean? {
        try {
            when (Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)) {
                Settings.Secure.LOCATION_MODE_OFF -> return false.also { if (showErrorToastOnDisabled) Toast.makeText(context, R.string.location_services_disabled, Toast.LENGTH_SHORT).show() }
                // Battery-saving mode with GPS hardware shows a toast and returns null; without
                // GPS it counts as enabled.
                Settings.Secure.LOCATION_MODE_BATTERY_SAVING -> if (hasGps(context)) Toast.makeText(context, R.string.location_signal_not_found, Toast.LENGTH_SHORT).show().let { return null } else return true
                else -> return true
            }
        } catch (e: Settings.SettingNotFoundException) { e.printStackTrace() }

        // Reached only when the location mode setting cannot be read; it is then treated as
        // disabled.
        if (showErrorToastOnDisabled) Toast.makeText(context, R.string.location_services_disabled, Toast.LENGTH_SHORT).show() // Reached only when the location mode setting is missing.

        return false
    }

    fun hasGps(context: Context) = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
}
