package app.extensions

import android.content.Context
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Subscription
import app.time.UnitFactory
import app.units.format.FormatterFactory

/**
 * Is this subscription an Apple InApp subscription?
 */
val Subscription.isAppleStore: Boolean
    get() = this.platform == Subscription.Platform.APPLE_STORE

/**
 * Has this subscription been bought in the app?
 */
fun Subscription.isPurchasedInApp(context: Context) = platform == Subscription.Platform.GOOGLE_PLAY_BILLING &&
    buyPlace == context.getString(R.string.app__project_id)

/**
 * Number of days until the subscription expires. -1 is returned if invalid.
 */
fun Subscription.getDaysUntilExpiry(context: Context): Int {
    // Stays -1 when expiresAt is null or the date is not in the future, so callers cannot tell
    // those two cases apart.
    var daysUntilExpiry = -1
    expiresAt?.let {
        val currentTimeMillis = System.currentTimeMillis()

        val expiresAtMillis = FormatterFactory.createWithUnits(context)
            .createDateFormatter()
            .parseDateWithZone(it)
            .millis

        // If the expiration date is in the past, the subscription has expired
        if (expiresAtMillis > currentTimeMillis) {
            // The day count is truncated, so any remaining time under a full day yields 0, which
            // still counts as not expired.
            daysUntilExpiry = UnitFactory.time().millisToDays(expiresAtMillis - currentTimeMillis).toInt()
        }
    }
    return daysUntilExpiry
}

/**
 * Is this subscription a BrainTree subscription?
 */
val Subscription.isBrainTree: Boolean
    get() = this.platform == Subscription.Platform.BRAIN_TREE

/**
 * Is this BrainTree subscription cancelled?
 */
val Subscription.isCancelled: Boolean
    get() = this.expiresAt != null && this.nextBillingDate == null

/**
 * Is this subscription a cancelled BrainTree or Voucher subscription?
 */
val Subscription.isCancelledBrainTreeOrVoucher: Boolean
    get() = this.platform == Subscription.Platform.BRAIN_TREE && this.isCancelled ||
        platform == Subscription.Platform.VOUCHER

/**
 * Is the subscription expiring soon? Criteria:
 * - Subscription is cancelled Voucher or BrainTree subscription
 * - Subscription will expire within a week
 */
fun Subscription.isExpiringSoon(context: Context): Boolean {
    // Each bound calls getDaysUntilExpiry, so the date is parsed twice and the clock read twice;
    // the -1 sentinel is excluded by the lower bound.
    return this.isCancelledBrainTreeOrVoucher && this.getDaysUntilExpiry(context) >= 0 && this.getDaysUntilExpiry(context) <= 7
}
