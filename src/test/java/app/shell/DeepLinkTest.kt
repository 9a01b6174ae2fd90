/*
 * Drives MainActivity with a sequence of intents: a cold-start tour link, later links delivered
 * through newIntent, unknown links, and intents naming a page. After each intent it idles the main
 * looper and reads the fragment in the main container. It then checks either the detail page's id
 * argument or the page type and the bottom bar selection. The same activity instance is reused
 * throughout, so each step starts from the page the previous one left.
 */
package app.shell

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.Fragment
import app.fragments.OoiDetailsFragment
import app.fragments.TrackRecorderFragment2
import app.menu.ActionModel
import com.google.android.material.navigation.NavigationBarView
import com.zendelix.gozo.R
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.boundRecorderService
import com.zendelix.showcase.detailsPageOnceLoaded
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
import settings.SettingsFragment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class DeepLinkTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun linksPushClicksAndAppLinksOpenTheDetailPageUnknownLinksAreNotConsumedAndPageLinksSwitchPages() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("gozo://tour/2002?title=Summit%20Trail"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        val activity = controller.get()
        // Idles first so the transaction from the last intent is committed. The cast fails the
        // test if the container holds anything other than a detail page.
        fun shownId(): String? {
            shadowOf(Looper.getMainLooper()).idle()
            val shown = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as OoiDetailsFragment
            return shown.requireArguments().getString(OoiDetailsFragment.ARG_ID)
        }
        assertEquals("2002", shownId())
        // After the launch link is handled, the activity's intent carries no action.
        assertNull(activity.intent.action)
        // At cold start the page loads the item it was opened for.
        assertEquals("Summit Trail", detailsPageOnceLoaded(activity)?.detailed?.title)

        // A push payload with click_action and no action opens the poi with id 1002.
        controller.newIntent(Intent().putExtra("click_action", "zendelix://poi/1002"))
        assertEquals("1002", shownId())
        // An https web link for a route opens the detail page the same way as the app's own
        // scheme.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.zendelix.com/route/2001")))
        assertEquals("2001", shownId())

        // Links the app does not know (no id, unknown host, empty list) leave the page where it is.
        listOf("gozo://tour", "gozo://nowhere/1", "gozo://oois/").forEach {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
            // The link text is the failure message, so a failure names the link that moved the
            // page.
            assertEquals(it, "2001", shownId())
        }

        // The system's app-settings link and notifications naming a page (navigation: recorder, audio guide: search) switch pages.
        val app = RuntimeEnvironment.getApplication()
        // The recorder service is bound before the recorder page is requested below.
        boundRecorderService(app)
        fun shownAfter(intent: Intent): Fragment? {
            controller.newIntent(intent)
            // Two seconds of looper time let delayed page switches finish before the container is
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            return activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)
        }
        val bar = activity.findViewById<NavigationBarView>(R.id.bottom_navigation_view)
        // The system's ACTION_APPLICATION_PREFERENCES intent opens SettingsFragment.
        assertTrue(shownAfter(Intent(Intent.ACTION_APPLICATION_PREFERENCES)) is SettingsFragment)
        assertTrue(shownAfter(IntentFactory.createMenuItemIntent(activity, ActionModel.TRACK_RECORDER)) is TrackRecorderFragment2)
        // The recorder menu intent also selects the recorder item in the bottom bar.
        assertEquals(R.id.item_bar_track_recorder, bar.selectedItemId)
        assertFalse(shownAfter(IntentFactory.createMenuItemIntent(activity, ActionModel.SEARCH)) is TrackRecorderFragment2)
        // The search menu intent leaves the recorder and selects the map item in the bar.
        assertEquals(R.id.item_bar_map, bar.selectedItemId)
        // The recording notification's stop action opens the recorder.
        assertTrue(shownAfter(Intent("com.zendelix.showcase.STOP_TRACK_RECORDING_INTENT_ACTION")) is TrackRecorderFragment2)
    }
}
