package app.menu

import android.os.Looper
import com.google.android.material.navigation.NavigationBarView
import com.zendelix.gozo.R
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import fragments.RoutePlannerFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** From the program's start: the gozo://tourplanner link, opened from outside, switches the app to the planner. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class TourPlannerLinkTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theTourPlannerLinkShowsThePlanner() {
        val activity = mainActivityOpening("gozo://tourplanner")
        // idleFor advances Robolectric's clock, so work delayed by up to two seconds after opening
        // runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) is RoutePlannerFragment)
        // The bottom bar must follow the switch too, not only the container.
        assertEquals(R.id.item_bar_route_planner, activity.findViewById<NavigationBarView>(R.id.bottom_navigation_view).selectedItemId)
    }
}
