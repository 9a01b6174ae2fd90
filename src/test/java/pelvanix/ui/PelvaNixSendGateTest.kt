package pelvanix.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.action2.ActionRequest
import app.action2.KnowledgePageSliderDialogFragment
import app.live.UserProfileLoader
import app.ui.fragments.SpeedDialFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.answerPermissionRequest
import com.zendelix.showcase.signInAsPayingDemoUser
import com.zendelix.showcase.pelvanix.PelvaNixService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class PelvaNixSendGateTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    private fun dialog(manager: FragmentManager, tag: String): Fragment? =
        manager.findFragmentByTag(tag) ?: manager.fragments.firstNotNullOfOrNull { dialog(it.childFragmentManager, tag) }

    @Test
    fun aSignedInUserWithoutProOpensTheBeaconButSendingLeadsToTheProOfferInsteadAndOnceProGetsAShareLinkAndTheSwitchFollowsTheBeacon() {
        val app = RuntimeEnvironment.getApplication()
        OAX(app).communityX().user().login("demo@example.invalid", "demo-pass").sync()
        RepositoryManager.instance(app).requestCommunitySync()
        // The beacon service binds when the screen asks, as on a device; the device's location is on, the app may not use it yet.
        val service = Robolectric.buildService(PelvaNixService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PelvaNixService::class.java), service.onBind(Intent()))
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { UserProfileLoader.getInstance(app).value != null }
        // The user picks the beacon from the map's speed dial; the first time, its knowledge pages come first, and
        // their action opens the beacon.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(SpeedDialFragment.SpeedDialItemReceiver.createIntent(R.id.map_pelvanix))
        var pages: Fragment? = null
        idleUntil { pages = dialog(activity.supportFragmentManager, "dialog_bubbybeacon_watching_knowledgepages"); pages?.view?.findViewById<View>(R.id.knowledge_page_action)?.isShown == true }
        assertTrue(pages is KnowledgePageSliderDialogFragment)
        pages!!.requireView().findViewById<View>(R.id.knowledge_page_action).performClick()
        var screen: PelvaNixFragment? = null
        idleUntil { screen = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? PelvaNixFragment; screen?.view != null }

        val send = screen!!.requireView().findViewById<CompoundButton>(R.id.switch_share_location)
        send.isChecked = true
        var offer: KnowledgePageSliderDialogFragment? = null
        idleUntil { offer = dialog(activity.supportFragmentManager, "dialog_knowledge_pages") as? KnowledgePageSliderDialogFragment; offer != null }

        assertFalse(send.isChecked)
        val config = offer!!.requireArguments().getParcelableArrayList<ActionRequest.Config>("knowledge_page_configs")!!.single()
        assertEquals(ActionRequest.Action.BECOME_PRO, config.action)
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { it.action == "action_beacon_start" })

        // Once the user is Pro, "Get a share link" shows the link and the button that shares it.
        offer!!.dismiss()
        signInAsPayingDemoUser(app as StandInServerApplication, 1)
        val getLink = screen!!.requireView().findViewById<View>(R.id.get_link)
        idleUntil { getLink.isShown }
        getLink.performClick()
        val share = screen!!.requireView().findViewById<View>(R.id.share_link_btn)
        idleUntil { share.isShown }
        assertTrue(share.isShown)
        assertTrue(screen!!.requireView().findViewById<TextView>(R.id.follow_link).text.startsWith("https://example.invalid/share/bb/"))

        // The Pro user refuses the location at the switch, taps it again and allows it; the service gets the
        // start as on a device. The switch reads on while the beacon sends, and off once the notification's Stop ends it.
        answerPermissionRequest(activity, allow = false) // the notifications, asked at the start
        while (shadowOf(app).nextStartedService != null) Unit
        send.performClick()
        answerPermissionRequest(activity, allow = false)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(send.isChecked) // "Don't allow": nothing sends, so the switch reads off and the next tap asks again
        send.performClick()
        answerPermissionRequest(activity, allow = true)
        val start = shadowOf(app).nextStartedService
        assertEquals("action_beacon_start", start?.action)
        service.onStartCommand(start, 0, 1)
        idleUntil { send.isChecked }
        assertTrue(service.isBeaconSending() && send.isChecked)
        shadowOf(service).lastForegroundNotification.actions.single { it.title == app.getString(R.string.stop) }.actionIntent.send()
        val stop = shadowOf(app).nextStartedService
        assertEquals("action_beacon_stop", stop?.action)
        service.onStartCommand(stop, 0, 2)
        idleUntil { !send.isChecked }
        assertFalse(service.isBeaconSending() || send.isChecked)
    }
}
