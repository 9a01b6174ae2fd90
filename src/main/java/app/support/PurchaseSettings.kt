/*
 * Decides whether in-app purchases and pro account upgrades are offered. It combines the
 * main-service flags, flags cached in private SharedPreferences and resource switches.
 * loadSettings refreshes the cache asynchronously from the CMS project settings, based on which
 * points of sale are listed. The static helpers create a new instance for each call. isUnlocked
 * and hasOfflineAccess instead ask UserAccessGate about the user currently held by
 * UserProfileLoader.
 */
package app.support

import android.app.Application
import android.content.Context
import app.access.UserAccessGate
import app.live.UserProfileLoader
import com.zendelix.sdk.objects.ooi.verbose.User
import android.content.SharedPreferences
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.project.CmsProjectSettings
import com.zendelix.showcase.OAApplication

class PurchaseSettings(private val context: Context)
{
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun checkPurchases(): Boolean
    {
        val features = OAApplication.getMainServices(context)
        // The check is (services enabled OR cached flag) AND resource switch. A false resource
        // switch always disables the feature. Until loadSettings stores a value, the cached flag
        // defaults to true. Example: no services, nothing cached and the switch on gives true.
        return (features != null && features.isPurchasesEnabled()
                || preferences.getBoolean(KEY_PURCHASES_ACTIVATED, true))
                && context.resources.getBoolean(R.bool.in_app_purchases__enabled)
    }

    /**
     * Same rule as checkPurchases, using the pro upgrade flag and its own resource switch.
     */
    fun checkProAccountUpgrades(): Boolean
    {
        val features = OAApplication.getMainServices(context)
        return (features != null && features.isProAccountUpgradesEnabled()
                || preferences.getBoolean(KEY_PRO_ACCOUNT_UPGRADES_ACTIVATED, true))
                && context.resources.getBoolean(R.bool.in_app_purchases__enable_pro_account_upgrades)
    }

    fun loadSettings(callback: ((success: Boolean) -> Unit)? = null)
    {
        // When purchases are disabled by resource, no request is made and the callback gets false
        // at once.
        if (context.resources.getBoolean(R.bool.in_app_purchases__enabled))
        {
            OAX(context).projectX().cmsProjectSettings().async { cmsProjectSettings ->
                if (cmsProjectSettings != null)
                {
                    // apply() updates the in-memory preferences immediately, so later checks see
                    // the new flags while the disk write happens in the background.
                    preferences.edit()
                            .putBoolean(KEY_PURCHASES_ACTIVATED, cmsProjectSettings.pointsOfSale.contains(CmsProjectSettings.PointOfSale.PREMIUM))
                            .putBoolean(KEY_PRO_ACCOUNT_UPGRADES_ACTIVATED, cmsProjectSettings.pointsOfSale.contains(CmsProjectSettings.PointOfSale.PRO))
                            .apply()

                    // The callback gets true only when settings arrived and were stored. A null
                    // result leaves the cached flags unchanged.
                    callback?.invoke(true)
                } else
                {
                    callback?.invoke(false)
                }
            }
        } else
        {
            callback?.invoke(false)
        }
    }

    companion object
    {
        private const val PREFERENCES_NAME = "purchase_settings"

        private const val KEY_PURCHASES_ACTIVATED = "purchases_activated"
        private const val KEY_PRO_ACCOUNT_UPGRADES_ACTIVATED = "pro_account_upgrades_activated"

        /**
         * Returns `true` if in-app purchases should be available to the user.
         */
        @JvmStatic
        fun arePurchasesActive(context: Context): Boolean = PurchaseSettings(context).checkPurchases()

        /**
         * Returns `true` if in-app pro account upgrades should be available to the user.
         */
        @JvmStatic
        fun isProAccountUpgradesActive(context: Context):Boolean
                = PurchaseSettings(context).checkProAccountUpgrades()

        /**
         * (Re-)load the current purchase settings. The callback parameter - if it's not `null` -
         * will be `true` if the settings have been loaded, otherwise `false`.
         */
        @JvmOverloads
        @JvmStatic
        fun loadSettings(context: Context, callback: ((success: Boolean) -> Unit)? = null)
        {
            PurchaseSettings(context).loadSettings(callback)
        }

        /** Everything is unlocked for a signed-in PRO+ member only; no user (or no billing) means locked. */
        @JvmStatic
        fun isUnlocked(context: Context): Boolean =
            UserAccessGate.hasMembership(currentUser(context))

        // Answered by UserAccessGate for the current user, which may be null.
        @JvmStatic
        fun hasOfflineAccess(context: Context): Boolean =
            UserAccessGate.hasOfflineAccess(currentUser(context))

        // Reads the loader's current value without triggering a load.
        private fun currentUser(context: Context): User? =
            UserProfileLoader.getInstance(context.applicationContext as Application).value

        @JvmStatic
        fun refreshSettings(context: Context)
        {
            // Same as loadSettings with no callback.
            loadSettings(context)
        }

    }
}
