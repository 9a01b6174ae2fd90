/*
 * Decides whether the paywall dialog appears at app start and keeps two timestamps in a private
 * SharedPreferences file. shouldShowPaywall checks the package, the purchase switch, Pro status
 * and a user flag, then throttles on the stored times. markPaywallShown records the time the
 * throttle reads; until it is called, every check takes the first-time path and rewrites the
 * install time.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.verbose.User
import app.support.PurchaseSettings
import dialog.BaseDialogFragment
import paywall.PaywallDialogFragment
import java.util.concurrent.TimeUnit

class PaywallAppStart(private val context: Context) {

    private var prefs: SharedPreferences = context.getSharedPreferences("paywall_appstart_preferences", Context.MODE_PRIVATE)

    /**
     * Returns the dialog class used for the app start paywall.
     */
    fun getPaywallScreenClass(): Class<out BaseDialogFragment> {
        return PaywallDialogFragment::class.java
    }

    @VisibleForTesting
    fun shouldShowPaywall(user: User?): Boolean {

        if (context.packageName != context.getString(R.string.oa_app_package_name)) {
            return false
        }

        if (!PurchaseSettings.arePurchasesActive(context)) {
            return false
        }

        if (user?.membership?.isProUser() == true) {
            return false
        }

        if (user?.showOffersPaywall == true) {
            return true
        }

        val paywallShownLastTime = prefs.getLong("paywall_shown_last_time", -1)
        val appInstalledTime = prefs.getLong("paywall_app_install_time", -1)

        return when {
            paywallShownLastTime == -1L -> {
                // mark the app install time for new users
                prefs.edit().putLong("paywall_app_install_time", System.currentTimeMillis()).apply()
                true
            }

            // If the paywall was last shown within 14 days of install, it may appear again after
            // one day; later it waits seven. For example, with install on day 0 and the last
            // showing on day 10, it can show again after day 11; a showing on day 20 allows the
            // next one only after day 27.
            paywallShownLastTime - appInstalledTime <= TimeUnit.DAYS.toMillis(14) ->
                System.currentTimeMillis() - paywallShownLastTime > TimeUnit.DAYS.toMillis(1)

            else ->
                System.currentTimeMillis() - paywallShownLastTime > TimeUnit.DAYS.toMillis(7)
        }
    }

    fun markPaywallShown() {
        prefs.edit().putLong("paywall_shown_last_time", System.currentTimeMillis()).apply()
    }

    companion object
}
