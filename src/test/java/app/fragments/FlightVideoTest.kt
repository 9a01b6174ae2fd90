package app.fragments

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
    fun aGuestWhoAsksForAFlightVideoOfATourGetsThePaywallInstead() {
        val activity = mainActivityOpening("gozo://tour/2001")
        val page = loadedDetailsPage(activity)
        val tour = page!!.detailed!!

        assertTrue(OoiAction.FLIGHT_VIDEO_CREATION.isAvailable(activity, tour))
        OoiAction.FLIGHT_VIDEO_CREATION.execute(page!!, tour, null)
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(20) } }

        val shown = allFragments(activity.supportFragmentManager)
        assertTrue(shown.any { it is PaywallDialogFragment })
        assertTrue(shown.none { it is FlightVideoFragment })
    }
}
