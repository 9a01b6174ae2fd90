package app.fragments

import com.zendelix.showcase.signInAsPayingDemoUser
import android.os.Looper
import app.action2.OoiAction
import com.zendelix.sdk.allFragments
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.loadedDetailsPage
import com.zendelix.showcase.mainActivityOpening
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import paywall.PaywallDialogFragment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class FlightVideoTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun aGuestWhoAsksForAFlightVideoOfATourGetsThePaywallAndAProUserItsPage() {
        val activity = mainActivityOpening("gozo://tour/2001")
        val page = loadedDetailsPage(activity)
        val tour = page!!.detailed!!

        assertTrue(OoiAction.FLIGHT_VIDEO_CREATION.isAvailable(activity, tour))
        OoiAction.FLIGHT_VIDEO_CREATION.execute(page!!, tour, null)
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(20) } }

        val shown = allFragments(activity.supportFragmentManager)
        assertTrue(shown.any { it is PaywallDialogFragment })
        assertTrue(shown.none { it is FlightVideoFragment })
        allFragments(activity.supportFragmentManager).filterIsInstance<androidx.fragment.app.DialogFragment>().forEach { it.dismiss() }

        signInAsPayingDemoUser((RuntimeEnvironment.getApplication() as StandInServerApplication), 1)
        val again = mainActivityOpening("gozo://tour/2001")
        val pageAgain = loadedDetailsPage(again)!!
        OoiAction.FLIGHT_VIDEO_CREATION.execute(pageAgain, pageAgain.detailed!!, null)
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(20) } }
        val behind = allFragments(again.supportFragmentManager)
        assertTrue(behind.toString(), behind.any { it is FlightVideoFragment } && behind.none { it is PaywallDialogFragment })
    }
}
