package app.shell

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.community.authentication.Session

/**
 * Developer and support settings of the app, kept in the default preferences. Support debugging
 * is switched on in the settings; while it is on, "#<option>" typed into a search toggles the
 * options below. None of them grants Pro or purchases.
 */
class AppConfig(context: Context) {

    private val context = context.applicationContext
    private val preferences = PreferenceManager.getDefaultSharedPreferences(this.context)

    init {
        current = this
    }

    fun isDebugMode(): Boolean =
        preferences.getBoolean(context.getString(R.string.preference_key_app_general_activate_support_debug), false)

    private fun option(name: String): Boolean = isDebugMode() && preferences.getBoolean(KEY_PREFIX + name, false)

    fun showIds(): Boolean = option("ids")
    fun isSelectionEnabled(): Boolean = option("selection")
    fun isAdFree(): Boolean = option("adfree")
    fun isSeasonalMapEnabled(): Boolean = option("seasonal_map")
    fun isSeasonalStyleEnabled(): Boolean = option("seasonal_style")
    fun isNavigationDisabled(): Boolean = option("no_navigation")
    fun isNavigationEnabled(): Boolean = option("navigation")
    val isSecondsEnabled: Boolean get() = option("seconds")
    fun isManualSegmentsDisabled(): Boolean = option("no_manual_segments")
    fun isDebugOptionEnabled(): Boolean = option("skyline_debug")
    fun isPurchasesEnabled(): Boolean = option("purchases")
    fun isProAccountUpgradesEnabled(): Boolean = option("pro_upgrades")
    fun isRecentlyViewedEnabled(): Boolean = option("recently_viewed")
    fun forceConfigurationReload(): Boolean = option("config_reload")
    val isExtendedTimeoutEnabled: Boolean get() = option("extended_timeout")
    fun isFastBeaconInterval(): Boolean = option("fast_beacon")
    val isDebuggable: Boolean get() = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 || isDebugMode()

    /** Remembers who signed in last, shown with the support debug information. */
    fun storeSession(context: Context?, session: Session?) {
        session?.username?.let { preferences.edit().putString(KEY_PREFIX + "session_user", it).apply() }
    }

    fun isMapInformationEnabled(): Boolean = isDebugMode() &&
        preferences.getBoolean(context.getString(R.string.preference_key_app_developer_show_map_information), false)

    /** Frames per second set for the map view, or -1 for the default. */
    fun getMaxFps(): Int = if (!isDebugMode()) -1 else
        preferences.getString(context.getString(R.string.preference_key_app_developer_custom_map_view_fps), null)?.toIntOrNull() ?: -1

    /** Toggles the option a "#<option>" query names; returns whether the query was such a command. */
    fun handleQuery(query: String?, origin: Any?): Boolean {
        val name = query?.trim()?.takeIf { shouldIgnoreQuery(it) }?.substring(1)?.lowercase() ?: return false
        if (!isDebugMode() || name !in OPTIONS) return false
        val enabled = !preferences.getBoolean(KEY_PREFIX + name, false)
        preferences.edit().putBoolean(KEY_PREFIX + name, enabled).apply()
        Toast.makeText(context, "$name: $enabled", Toast.LENGTH_SHORT).show()
        return true
    }

    fun handleSearchQuery(query: String?, origin: Any?): Boolean = handleQuery(query, origin)

    companion object {
        private const val KEY_PREFIX = "app_config_"
        private val OPTIONS = setOf(
            "ids", "selection", "adfree", "seasonal_map", "seasonal_style", "navigation", "no_navigation", "no_manual_segments",
            "skyline_debug", "purchases", "pro_upgrades", "seconds", "recently_viewed", "config_reload", "extended_timeout", "fast_beacon"
        )
        private var current: AppConfig? = null

        /** Command queries ("#...") are not searched for. */
        @JvmStatic
        fun shouldIgnoreQuery(query: String?): Boolean = query?.trim()?.startsWith("#") == true

        @JvmStatic
        fun isLogEnabled(): Boolean = current?.isDebugMode() == true

        @JvmStatic
        fun getLogPriority(): Int = if (isLogEnabled()) Log.VERBOSE else Log.WARN
    }
}
