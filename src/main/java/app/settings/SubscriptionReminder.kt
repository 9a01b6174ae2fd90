package app.settings

import android.app.Application
import android.content.Context
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Subscription
import app.live.UserProfileLoader
import app.support.BillingViewModel
import app.support.SubscriptionProduct2
import app.extensions.isProPlusUser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Decides when to remind users that their Play Store subscription is about to expire, and
 * remembers when the reminder was last shown.
 *
 * The reminder is only meant for Plus and PlusPlus users whose single Play Store subscription is
 * renewable, was bought in this app and expires within 3 weeks.
 */
class SubscriptionReminder(private val context: Context) {

    /**
     * Whether the reminder should be displayed for the given [Application]. It will only ever be
     * displayed after the 3rd app start, and at most every 18 hours after that.
     */
    fun shouldShowReminder(application: Application): Boolean {
        // Only show the reminder after the 3rd app start at the earliest.
        if (DialogSettings(context).getAppStartCount() < 3) {
            // Uses the start counter kept by DialogSettings, not the one kept by
            // SplashScreenSettings.
            return false
        }

        // No loaded profile yet means no reminder.
        val user = UserProfileLoader.getInstance(application).value ?: return false

        // Only show the reminder for Plus and PlusPlus users.
        if (!user.membership.isProUser && !user.membership.isProPlusUser()) {
            return false
        }

        val preferences = context.getSharedPreferences("subscription_end_reminder_preferences", Context.MODE_PRIVATE)

        // -1 when never shown, so the elapsed time is always above 18 hours and the check passes.
        val lastReminderShown = preferences.getLong("shown_last_time", -1)

        // Strictly greater: exactly 18 hours after the last display still returns false.
        return System.currentTimeMillis() - lastReminderShown > TimeUnit.HOURS.toMillis(18)
    }

    /**
     * Returns the product ID of the Play Store subscription that should get an expiration
     * reminder. If there is no such subscription, null is returned.
     */
    fun getExpiringSubscriptionId(
        playStoreSubscriptions: List<BillingViewModel.PlayStoreSubscription>?,
        serverSubscriptions: List<Subscription>?
    ): String? {
        // User must have purchased a single Subscription on the Play Store.
        if (playStoreSubscriptions?.size != 1) {
            // Null and empty lists return null here as well as lists with two or more entries.
            return null
        }

        // Safe to index: the size check above proves the list is non-null and holds one item.
        val activeSubscription = playStoreSubscriptions[0]

        // Only show the reminder, when the User has an active Subscription.
        if (!activeSubscription.isPurchased) {
            return null
        }

        // The reminder is only permitted for auto-renewable Subscriptions.
        if (!activeSubscription.isRenewable) {
            return null
        }

        // Pending purchases get no reminder.
        if (activeSubscription.isPending) {
            return null
        }

        // 'Z' is a literal, so the parsed time is taken in the device's default time zone, not
        // UTC.
        val dateFormat = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            Locale.getDefault()
        )

        var marketplaceSubscription: Subscription? = null
        var productIdResult: String? = null
        var newestExpirationDate: Date? = null

        serverSubscriptions?.forEach { subscription ->
            val productId = subscription.payedContentId
            // One server subscription with an unknown product aborts the whole lookup, not just
            // that entry.
            val product = SubscriptionProduct2.find(productId) ?: return null
            val productIdForContext = product.productIdFor(context)

            if (activeSubscription.productId == productIdForContext) {
                // Only show the reminder, when the subscription in our Marketplace is active or
                // cancelled.
                if (subscription.status !=
                        Subscription.Status.ACTIVE && subscription.status != Subscription.Status.CANCELLED
                ) {
                    // A matching subscription in any other status ends the lookup with null even
                    // if another match would qualify.
                    return null
                }

                // Subscriptions without an expiration or next billing date are skipped.
                val expirationDate = subscription.expiresAt ?: subscription.nextBillingDate ?: return@forEach

                // Throws ParseException if the server string doesn't match the pattern.
                val parsedExpirationDate = dateFormat.parse(expirationDate)

                // Remember the subscription with the newest expiration date.
                if (newestExpirationDate == null ||
                    parsedExpirationDate != null && parsedExpirationDate.after(newestExpirationDate)
                ) {
                    marketplaceSubscription = subscription
                    productIdResult = productIdForContext
                    newestExpirationDate = parsedExpirationDate
                }
            }
        }

        // Also reached when there are no server subscriptions, or every match lacked a date.
        if (marketplaceSubscription == null) {
            // If we found no marketplace Subscription that correlates to an Play Store IAP-backed
            // Subscription, don't show the reminder.
            return null
        }

        if (newestExpirationDate == null) {
            // If there's no expiration date, don't show the reminder.
            return null
        }

        // The subscription counts as bought in this app only when buyPlace equals this project id
        // string.
        val whiteList = context.getString(R.string.app__project_id)
        val buyPlace = marketplaceSubscription.buyPlace

        if (buyPlace != whiteList) {
            // If the subscription was bought within another app, or with an unknown source,
            // don't show the reminder.
            return null
        }

        // Truncates toward zero: 21 days 23 hours gives 21 and passes; 12 hours past expiry gives
        // 0.
        val daysUntilExpiration = TimeUnit.DAYS.convert(
            newestExpirationDate.time - Date().time,
            TimeUnit.MILLISECONDS
        )
        if (daysUntilExpiration > 21) { // 3 weeks
            // If the subscription expires later than within the next 3 weeks, don't show the
            // reminder.
            return null
        }

        if (daysUntilExpiration <= -1L) {
            // The days are truncated towards zero, so a subscription that expired less than a day
            // ago still gets the reminder; older ones don't.
            return null
        }

        // The product id as mapped for this context, which equals the Play Store product id.
        return productIdResult
    }

    /**
     * Mark the Reminder as shown, to not surprise the User with it again anytime soon.
     */
    fun markReminderShown() {
        val preferences =
            context.getSharedPreferences("subscription_end_reminder_preferences", Context.MODE_PRIVATE)

        // Starts the 18-hour quiet period that shouldShowReminder checks.
        preferences.edit().putLong("shown_last_time", System.currentTimeMillis()).apply()
    }

    companion object {
    }

}
