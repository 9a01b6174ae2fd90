package app.fragments

import android.os.Looper
import com.google.android.material.navigation.NavigationBarView
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.viewShowing
import discover.DiscoverPageFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
class DiscoverFragmentTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theDiscoverTabShowsTheProjectsDiscoverPageWithItsStartTeasers() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bottomBar = activity.findViewById<NavigationBarView>(R.id.bottom_navigation_view)
        // Finds the item by its visible title rather than by an id; first throws if no item reads
        // Discover.
        val item = (0 until bottomBar.menu.size()).map { bottomBar.menu.getItem(it) }.first { it.title == "Discover" }

        // Setting selectedItemId goes through the bar's selection handling, just as a tap on the
        // item does.
        bottomBar.selectedItemId = item.itemId
        shadowOf(Looper.getMainLooper()).idle()
        val discover = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as DiscoverFragment
        val page = discover.childFragmentManager.findFragmentByTag("discover_page_fragment") as DiscoverPageFragment
        // The teaser child is added later, so the test polls for it before it reads discoverPage.
        idleUntil(60) { page.childFragmentManager.findFragmentByTag("adsCampaign") != null }

        assertEquals("Discover the valley", page.discoverPage?.title)
        assertNotNull(page.childFragmentManager.findFragmentByTag("adsCampaign"))
        // The page's title and text are shown above its teasers.
        val description = page.requireView().findViewById<android.view.View>(R.id.discover_page_description)
        // isShown also needs every ancestor to be visible, so a hidden parent fails this check.
        assertTrue(description.isShown)
        assertNotNull(viewShowing(description, "Discover the valley"))
        assertNotNull(viewShowing(description, "Tours, huts and sights around the lake."))
    }
}
