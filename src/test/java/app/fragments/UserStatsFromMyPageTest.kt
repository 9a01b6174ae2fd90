package app.fragments

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import com.zendelix.gozo.R
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.myPageOfSignedInDemoUser
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.viewShowing
import com.zendelix.showcase.framework.views.CardTextView
import com.zendelix.showcase.framework.views.ToggleGroupWithPro
import com.zendelix.sdk.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class UserStatsFromMyPageTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun myPagesStatisticsButtonOpensTheUsersTrackStatisticsWhichFilterByCategory() {
        val page = myPageOfSignedInDemoUser(app)
        clickOnceShown(page, app.getString(R.string.statistics))
        val stats = screenShown<UserStatsFragment>(page.requireActivity())!!
        val switch = stats.requireView().findViewById<CardTextView>(R.id.map_list_switch)
        idleUntil { switch.textView.text.isNotEmpty() }
        assertTrue(switch.textView.text.isNotEmpty())
        // The graph switch: tapping its other side shows that side's graph, and the chosen side stands out from the other.
        idleUntil { stats.requireView().findViewById<ToggleGroupWithPro>(R.id.graph_toggle_button)?.childCount == 2 }
        val toggle = stats.requireView().findViewById<ToggleGroupWithPro>(R.id.graph_toggle_button)
        toggle.getChildAt(1).performClick()
        idleUntil { stats.requireView().findViewById<TextView>(R.id.title_stats_graph).text.toString() == "Ascent" }
        val fill = { i: Int -> (toggle.getChildAt(i) as MaterialButton).let { it.backgroundTintList!!.getColorForState(it.drawableState, 0) } }
        assertTrue(fill(1) != fill(0))

        // The range chips, one after another: each shows as many tracks as it counts. The demo user's one track is older than 30 days.
        val tracks = { if (viewShowing(stats.requireView(), app.getString(R.string.filter_noResults))?.isShown == true) "0"
            else viewShowing(stats.requireView(), "Tracks")?.takeIf { it.isShown }?.let { (it.parent as View).findViewById<TextView>(R.id.text_value).text.toString() } }
        clickOnceShown(stats, "Last 30 days (0)")
        idleUntil { tracks() == "0" }
        clickOnceShown(stats, "All time (1)")
        idleUntil { tracks() == "1" }
        val thisYear = (0..1).first { viewShowing(stats.requireView(), "This year ($it)") != null }
        clickOnceShown(stats, "This year ($thisYear)")
        idleUntil { tracks() == "$thisYear" && viewShowing(stats.requireView(), "All time (1)") != null }
        assertEquals("$thisYear", tracks())

        // Filter opens the category picker over the whole page: its title bar stands where the page's did, one title bar shows.
        val filter = { stats.requireView().findViewById<View>(R.id.filter_panel_filter_button) }
        idleUntil { filter()?.isShown == true }
        filter().performClick()
        val picker = { stats.childFragmentManager.findFragmentByTag("category_picker_module_fragment") }
        idleUntil { picker()?.view?.let { viewShowing(it, "Cycling") } != null }
        val at = { v: View -> IntArray(2).also(v::getLocationInWindow).toList() + listOf(v.width, v.height) }
        assertEquals(at(stats.requireView()), at(picker()!!.requireView()))
        assertEquals(at(stats.toolbar!!), at(picker()!!.requireView().findViewById<Toolbar>(R.id.toolbar)))

        // The demo user's one track is a hike: with Cycling picked, back shows the statistics filtered to none.
        clickOnceShown(picker()!!, "Cycling")
        @Suppress("DEPRECATION") page.requireActivity().onBackPressed()
        idleUntil { picker() == null && viewShowing(stats.requireView(), app.getString(R.string.filter_noResults))?.isShown == true }
        assertTrue(picker() == null && stats.isVisible && stats.toolbar!!.isShown)

        // The range chips count within Cycling too: with Last 30 days picked, All time offers no cycling track.
        clickOnceShown(stats, "Last 30 days (0)")
        idleUntil { viewShowing(stats.requireView(), "All time (0)") != null }
        assertTrue(viewShowing(stats.requireView(), "All time (0)")!!.isShown)
    }
}
