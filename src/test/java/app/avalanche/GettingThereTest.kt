/*
 * Opens a tour's page from a deep link, opens its getting-there sub-page from the journey button,
 * then taps the show-on-map entry and checks the map search page. Control moves from the tour
 * page's child fragment manager, through a started intent handed back to the same activity, to the
 * MapBox fragment inside the map fragment. Each step waits with idleUntil until its views exist
 * before the next reads them. The test application's server is stopped after each test.
 */
package app.avalanche

import android.view.View
import app.fragments.MapSearchFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class GettingThereTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun showOnMapOfATourGettingThereShowsItsPointOnTheMapSearchPage() {
        val activity = mainActivityOpening("zendelix://tour/2001")
        val tourPage = detailsPageOnceLoaded(activity)!!
        var button = viewShowing(tourPage.requireView(), activity.getString(R.string.journey))!!
        // The view carrying the label may not take the click itself, so the loop climbs to the
        // first ancestor that has a click listener.
        while (!button.hasOnClickListeners()) button = button.parent as View
        button.performClick()
        val showOnMap = activity.getString(R.string.coordinates_showonmap)
        // Re-reads the sub-module container on each call, because the fragment only appears once
        // the click's transaction runs; the as? cast yields null until then.
        val gettingThere = { tourPage.childFragmentManager.findFragmentById(R.id.fragment_container_sub_module) as? GettingThereFragment }
        idleUntil(100) { gettingThere()?.view?.let { viewShowing(it, showOnMap) } != null }

        // The tap starts the app's page anew (singleTop, so as a new intent), which shows the tour's point on the map search page.
        viewShowing(gettingThere()!!.requireView(), showOnMap)!!.performClick()
        // Robolectric only records the started intent, so the test hands it to the same activity
        // by hand.
        activity.onNewIntent(shadowOf(activity).nextStartedActivity)
        // The MapBox fragment is looked up by its tag in the map fragment's own child manager, not
        // in the activity's manager.
        val mapBox = (activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment)
            .childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment
        val title = activity.getString(R.string.manually_waypoint)
        // Waits until the bubble titled with the waypoint string shows over the map view.
        idleUntil(200) { mapBox.mapView?.let { viewShowing(it, title) }?.isShown == true }

        // single() fails if no MapSearchFragment, or more than one, is found among all fragments.
        val search = allFragments(activity.supportFragmentManager).filterIsInstance<MapSearchFragment>().single()
        assertTrue(search.isResumed && search.getSelectedTab().isSelected("navigation_item_map"))
        // Its bubble is open over the map, which has moved to the point.
        assertTrue(viewShowing(mapBox.mapView!!, title)?.isShown == true)
        val target = mapBox.mapGestalt!!.map.cameraPosition.target!!
        // Both axes must lie within 0.001 degrees, and the target's text is the failure message.
        assertTrue(target.toString(), abs(target.latitude - 47.26) < 0.001 && abs(target.longitude - 10.51) < 0.001)
    }
}
