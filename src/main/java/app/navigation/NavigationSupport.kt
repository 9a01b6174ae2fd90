package app.navigation

import android.content.Context
import com.zendelix.gozo.R
import com.zendelix.showcase.OAApplication

/**
 * Used for navigation objects that don't need to hold state but may depend on certain conditions.
 */
object NavigationSupport {

    /**
     * Navigation is enabled either by the `navigation__enabled` bool resource
     * or by the app config.
     */
    @JvmStatic
    fun isNavigationEnabled(context: Context): Boolean {
        val appConfig = OAApplication.getAppConfig(context)

        return context.resources.getBoolean(R.bool.navigation__enabled) ||
                (appConfig != null && appConfig.isNavigationEnabled())
    }

}
