/*
 * Takes the tour page's flight video menu item through three users. A guest gets the paywall and
 * no FlightVideoFragment. A level 1 paying user orders with the publish switch on, and a level 2
 * user picks Summit push as the music and gets the download-only confirmation. flightVideoFromPage
 * opens a fresh activity, taps the item, passes the introduction if it shows, and returns the
 * activity, page and video screen. answerOn waits for the confirmation dialog the page hosts, and
 * the server's recorded orders are checked after each create.
 */
package app.fragments

import android.view.View
import app.action2.KnowledgePageSliderDialogFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.loadedDetailsPage
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.pressBack
import com.zendelix.showcase.saveScreenshot
import com.zendelix.showcase.tapPageMenuItem
import com.zendelix.showcase.signInAsPayingDemoUser
import com.zendelix.showcase.viewShowing
import dialog.AlertDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import paywall.PaywallDialogFragment
import welvefen.NavigationTargets

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FlightVideoTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun aGuestGetsThePaywallAProUserOrdersAFlightVideoWithMusicPickedForThemAndAProPlusUserWithTheChosenMusic() {
        val activity = mainActivityOpening("gozo://tour/2001")
        assertTrue(tapPageMenuItem(loadedDetailsPage(activity)!!, R.id.ooi_menu_flight_video_creation))
        idleUntil { allFragments(activity.supportFragmentManager).any { it is PaywallDialogFragment } }
        val shown = allFragments(activity.supportFragmentManager)
        assertTrue(shown.any { it is PaywallDialogFragment })
        assertTrue(shown.none { it is FlightVideoFragment })
        // Dismisses every dialog fragment shown, the paywall included, before the paying sign-ins.
        shown.filterIsInstance<androidx.fragment.app.DialogFragment>().forEach { it.dismiss() }

        val server = (RuntimeEnvironment.getApplication() as StandInServerApplication).server
        fun flightVideoFromPage(): Triple<androidx.fragment.app.FragmentActivity, OoiDetailsFragment, FlightVideoFragment> {
            val again = mainActivityOpening("gozo://tour/2001")
            val pageAgain = loadedDetailsPage(again)!!
            assertTrue(tapPageMenuItem(pageAgain, R.id.ooi_menu_flight_video_creation))
            // The feature's introduction comes the first time only; its action opens the video screen.
            var intro: KnowledgePageSliderDialogFragment? = null
            var video: FlightVideoFragment? = null
            // Each call reassigns both variables, because either the introduction or the video
            // screen may show first.
            val find = { intro = allFragments(again.supportFragmentManager).filterIsInstance<KnowledgePageSliderDialogFragment>().firstOrNull()
                video = allFragments(again.supportFragmentManager).filterIsInstance<FlightVideoFragment>().firstOrNull() }
            // Waits for whichever appears first, the introduction or the video screen.
            idleUntil { find(); intro?.view != null || video?.view != null }
            // With no introduction shown, the ?. chain skips the click.
            intro?.requireView()?.findViewById<View>(R.id.knowledge_page_action)?.performClick()
            idleUntil { find(); video?.view != null }
            return Triple(again, pageAgain, video!!)
        }
        fun answerOn(page: OoiDetailsFragment): AlertDialogFragment {
            var answer: AlertDialogFragment? = null
            // Polls for the dialog tagged dialog_3d_flight_generated among the page's child
            // fragments, and waits until its dialog exists.
            idleUntil(200) { answer = page.childFragmentManager.findFragmentByTag("dialog_3d_flight_generated") as? AlertDialogFragment; answer?.dialog != null }
            return answer!!
        }

        // A Pro member's video comes with music picked for them (FlightVideoFragment sends "random").
        signInAsPayingDemoUser((RuntimeEnvironment.getApplication() as StandInServerApplication), 1)
        val (proActivity, proPage, proVideo) = flightVideoFromPage()
        // Below Pro+ the video is published on YouTube (the switch shows on) and the order says so.
        assertTrue(proVideo.requireView().findViewById<android.widget.CompoundButton>(R.id.switch_publish_to_youtube).isChecked)
        saveScreenshot(proVideo.requireView(), "pro")
        proVideo.requireView().findViewById<View>(R.id.button_create).performClick()
        assertNotNull(viewShowing(answerOn(proPage).dialog!!.window!!.decorView, proActivity.getString(R.string.welvefen_confirmation_youtubeonly)))
        // single also requires that this is the only order so far; its audio must be calm or
        // summit.
        assertTrue(server.flightVideoOrders().single().path("audio").asText() in listOf("calm", "summit"))
        assertTrue(server.flightVideoOrders().single().path("publishToYouTube").asBoolean())

        signInAsPayingDemoUser((RuntimeEnvironment.getApplication() as StandInServerApplication), 2)
        val (again, pageAgain, video) = flightVideoFromPage()

        video.requireView().findViewById<View>(R.id.music_selection).performClick()
        var music: NavigationTargets? = null
        // Waits for the NavigationTargets fragment the music button opens.
        idleUntil { music = allFragments(again.supportFragmentManager).filterIsInstance<NavigationTargets>().firstOrNull(); music?.view != null }
        idleUntil { viewShowing(music!!.requireView(), "Summit push") != null }
        (viewShowing(music!!.requireView(), "Summit push")!!.parent as View).performClick()
        pressBack(again)
        // Going back must resume the video screen before create is pressed.
        idleUntil { video.isResumed }
        video.requireView().findViewById<View>(R.id.button_create).performClick()

        assertNotNull(viewShowing(answerOn(pageAgain).dialog!!.window!!.decorView, again.getString(R.string.welvefen_confirmation_downloadonly)))
        // last() is the level 2 order, which must carry summit as its audio and not be published
        // to YouTube.
        assertEquals("summit", server.flightVideoOrders().last().path("audio").asText())
        assertEquals(false, server.flightVideoOrders().last().path("publishToYouTube").asBoolean())
    }
}
