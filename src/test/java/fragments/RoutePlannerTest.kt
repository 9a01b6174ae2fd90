package fragments

import android.os.Looper
import androidx.appcompat.widget.Toolbar
import com.google.android.material.navigation.NavigationBarView
import com.zendelix.gozo.R
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class RoutePlannerTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theRoutePlannerTabOpensThePlanner() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bottomBar = activity.findViewById<NavigationBarView>(R.id.bottom_navigation_view)
        val item = (0 until bottomBar.menu.size()).map { bottomBar.menu.getItem(it) }.first { it.title == "Route planner" }

        bottomBar.selectedItemId = item.itemId
        shadowOf(Looper.getMainLooper()).idle()

        val planner = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as RoutePlannerFragment
        assertEquals(activity.getString(R.string.button_title_plan_a_route), planner.requireView().findViewById<Toolbar>(R.id.toolbar).title)
    }
}
