/*
 * Reads and writes two offline flags in a private preferences file. The companion helpers build a
 * throwaway instance for each call. This works because every instance opens the file named
 * offline_settings, so listeners registered there hear writes from any instance. Offline mode
 * defaults to off and the map rectangle to on.
 */
package app.offline

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences to store settings for offline feature.
 */
class OfflineSettings(context: Context) {

	/**
	 * Every getter and setter reads this file. The defaults passed here must match across each
	 * getter and setter for the same key.
	 */
	private val prefs: SharedPreferences = context.getSharedPreferences("offline_settings", Context.MODE_PRIVATE)

	companion object {
		@JvmStatic
		fun registerListener(context: Context, preferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener) {
			OfflineSettings(context).prefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
		}

		@JvmStatic
		fun unregisterListener(context: Context, preferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener) {
			OfflineSettings(context).prefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
		}

		@JvmStatic
		fun isOfflineModeEnabled(context: Context): Boolean {
			return OfflineSettings(context).isOfflineModeEnabled()
		}

		@JvmStatic
		fun isOfflineMapRectangleEnabled(context: Context): Boolean {
			return OfflineSettings(context).isOfflineMapRectangleEnabled()
		}
	}

	fun isOfflineModeEnabled(): Boolean {
		return prefs.getBoolean("offline_mode_enabled", false)
	}

	fun isOfflineMapRectangleEnabled(): Boolean {
		return prefs.getBoolean("offline_map_rectangle", true)
	}

	fun setOfflineModeEnabled(value: Boolean) {
		// Skips apply() when the stored value, read with the getter's default false, already
		// matches. So turning the setting off while it is unset writes nothing.
		if (value != prefs.getBoolean("offline_mode_enabled", false)) {
			prefs.edit().putBoolean("offline_mode_enabled", value).apply()
		}
	}

	fun setOfflineMapRectangleEnabled(value: Boolean) {
		// Same guard as above, but with default true, matching isOfflineMapRectangleEnabled.
		if (value != prefs.getBoolean("offline_map_rectangle", true)) {
			prefs.edit().putBoolean("offline_map_rectangle", value).apply()
		}
	}
}
