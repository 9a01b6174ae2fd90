/*
 * Persists three route planner toggles in the "route_planner_settings" SharedPreferences, each
 * false by default, and turns them into a set of RoutingQuery.Ignored values for routing. The
 * companion functions attach change listeners to the same preferences file.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.sdk.api.routing.RoutingQuery

class RoutePlannerSettings(context: Context) {

    private val prefs = context.getSharedPreferences("route_planner_settings", Context.MODE_PRIVATE)

    var isIgnoreClosures: Boolean
        get() = prefs.getBoolean("route_planner_ignore_closures", false)
        set(value) {
            prefs.edit().putBoolean("route_planner_ignore_closures", value).apply()
        }

    var isIncludeFerries: Boolean
        get() = prefs.getBoolean("route_planner_include_ferries", false)
        set(includeFerries) {
            prefs.edit().putBoolean("route_planner_include_ferries", includeFerries).apply()
        }

    var isIncludeLifts: Boolean
        get() = prefs.getBoolean("route_planner_include_lifts", false)
        set(includeLifts) {
            prefs.edit().putBoolean("route_planner_include_lifts", includeLifts).apply()
        }

    /**
     * The mapping is inverted: each false flag adds its category, so the defaults give CLOSED,
     * FERRY and LIFT, and including only ferries gives CLOSED and LIFT.
     */
    val ignoredOptions: Set<RoutingQuery.Ignored>
        get() {
            val result = mutableSetOf<RoutingQuery.Ignored>()
            if (!isIgnoreClosures) {
                result.add(RoutingQuery.Ignored.CLOSED)
            }
            if (!isIncludeFerries) {
                result.add(RoutingQuery.Ignored.FERRY)
            }
            if (!isIncludeLifts) {
                result.add(RoutingQuery.Ignored.LIFT)
            }
            return result
        }

    companion object {

        @JvmStatic
        fun registerListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            // A throwaway instance is used only to reach prefs; getSharedPreferences returns the
            // same object for the same name, so register and unregister reach the same listener
            // list. The listener is held weakly, so the caller must keep a reference.
            RoutePlannerSettings(context).prefs.registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            RoutePlannerSettings(context).prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

}
