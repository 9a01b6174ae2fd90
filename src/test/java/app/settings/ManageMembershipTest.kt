/*
 * Signs the demo user in, syncs community data, then opens the app through the manage-subscription
 * link and waits for the membership screen to show the "Basic" plan. It checks that the status
 * text reports no active subscription. It also checks that the manage button starts the Play Store
 * subscriptions page for this package.
 */
package app.settings

import android.view.View
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class ManageMembershipTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun aBasicMemberSeesNoActiveSubscriptionAndIsSentToThePlayStoreToManageIt() {
        val app = RuntimeEnvironment.getApplication()
        // sync() waits for the login to complete, so the community sync that follows runs for the
        // signed-in user.
        OAX(app).communityX().user().login("demo@example.invalid", "demo-pass").sync()
        RepositoryManager.instance(app).requestCommunitySync()
        val activity = mainActivityOpening("zendelix://manage_subscription")
        var screen: MembershipFragment? = null
        // The screen is looked up again on each pass, because the container may hold another
        // fragment until the link is handled and the plan name shows.
        idleUntil { screen = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? MembershipFragment; screen?.view?.findViewById<TextView>(R.id.membership_name)?.text == "Basic" }

        val view = screen!!.requireView()
        assertEquals(app.getString(R.string.payments_noActiveSubscription), view.findViewById<TextView>(R.id.membership_status).text.toString())
        // Drains activities already started during launch, so the next one read is the one the
        // button starts.
        while (shadowOf(activity).nextStartedActivity != null) Unit
        view.findViewById<View>(R.id.button_manage_subscriptions).performClick()
        val store = shadowOf(activity).nextStartedActivity
        // The link carries the app's own package name as its package parameter.
        assertEquals("https://play.google.com/store/account/subscriptions?package=${app.packageName}", store.data.toString())
    }
}
