/*
 * Stores one reachability on/off flag, false by default, in a private SharedPreferences file. The
 * companion builds a throwaway instance only to reach that file when registering and unregistering
 * change listeners.
 */
package app.shell

import android.content.Context
import android.content.SharedPreferences
import kotlin.jvm.JvmStatic

class ReachabilityPreferences(
    context: Context
) {
    private val preferences: SharedPreferences =
            context.getSharedPreferences("reachability_settings", Context.MODE_PRIVATE)

    /**
     * The property's own getter already takes the JVM name isEnabled, so this function gets a
     * different JVM name to avoid a signature clash.
     */
    @JvmName("readEnabled")
    fun isEnabled(): Boolean = isEnabled

    var isEnabled: Boolean
        get() = preferences.getBoolean("reachability_enabled", false)
        set(value) {
        // Skips the write when the stored value already matches.
        if(value != preferences.getBoolean("reachability_enabled", false)) {
            preferences.edit()
                    .putBoolean("reachability_enabled", value)
                    .apply()

        }
        }

    companion object {
        @JvmStatic
        fun registerListener(
            context: Context,
            listener: SharedPreferences.OnSharedPreferenceChangeListener
        ) {
            // SharedPreferences holds registered listeners weakly, so the caller must keep its own
            // reference to the listener.
            ReachabilityPreferences(context).preferences.registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterListener(
            context: Context,
            listener: SharedPreferences.OnSharedPreferenceChangeListener
        ) {
            ReachabilityPreferences(context).preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}
