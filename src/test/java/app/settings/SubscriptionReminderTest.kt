/*
 * Checks SubscriptionReminder against Play Store purchases paired with server subscription records
 * that expire a given number of days from now. The first test walks through the cases that do and
 * do not get a reminder id. The second checks the start-count and sign-in gate on showing the
 * reminder.
 */
package app.settings

import android.app.Application
import app.support.BillingViewModel.PlayStoreSubscription
import app.support.SubscriptionProduct
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Subscription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SubscriptionReminderTest {

    private val context = RuntimeEnvironment.getApplication()
    private val reminder = SubscriptionReminder(context)
    private val pro = SubscriptionProduct.SUBSCRIPTION_PRO.productIdFor(context)

    /**
     * The extra hour keeps the expiry clear of an exact day boundary, so 10 days from now stays
     * strictly inside the window checked.
     */
    private fun inDays(days: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).format(Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days) + 3_600_000))

    /**
     * The default buyPlace is this app's project id, which is what makes a record count as bought
     * here.
     */
    private fun server(days: Long, buyPlace: String = context.getString(R.string.app__project_id), status: Subscription.Status = Subscription.Status.ACTIVE) =
        listOf(Subscription.builder().payedContentId("pro").status(status).expiresAt(inDays(days)).buyPlace(buyPlace).build())

    @Test
    fun onlyARenewingProSubscriptionBoughtHereThatEndsWithinThreeWeeksGetsAReminder() {
        val renewing = listOf(PlayStoreSubscription(pro, isPurchased = true, isRenewable = true, isPending = false))

        // Ten days falls within three weeks for an active, renewing purchase, so the Pro product
        // id comes back.
        assertEquals(pro, reminder.getExpiringSubscriptionId(renewing, server(10)))
        // A cancelled server status still gets the reminder while Play reports the purchase as
        // renewing.
        assertEquals(pro, reminder.getExpiringSubscriptionId(renewing, server(10, status = Subscription.Status.CANCELLED)))
        // Thirty days is beyond the window, and minus three days has already passed, so neither
        // case gets a reminder.
        assertNull(reminder.getExpiringSubscriptionId(renewing, server(30)))
        assertNull(reminder.getExpiringSubscriptionId(renewing, server(-3)))
        assertNull(reminder.getExpiringSubscriptionId(renewing, server(10, buyPlace = "another-app")))
        assertNull(reminder.getExpiringSubscriptionId(listOf(PlayStoreSubscription(pro, true, true, isPending = true)), server(10)))
        assertNull(reminder.getExpiringSubscriptionId(listOf(PlayStoreSubscription(pro, true, isRenewable = false, isPending = false)), server(10)))
        // Two identical Play entries give null, so a match needs a single purchase.
        assertNull(reminder.getExpiringSubscriptionId(renewing + renewing, server(10)))
    }

    @Test
    fun noReminderBeforeTheThirdStartNorWithoutASignedInUser() {
        // With no start counted and no user signed in, no reminder is shown.
        assertFalse(reminder.shouldShowReminder(context))
        repeat(3) { DialogSettings(context).incrementAppStartCount() }
        // Three counted starts are not enough on their own, since no user has signed in here.
        assertFalse(reminder.shouldShowReminder(context))
    }
}
