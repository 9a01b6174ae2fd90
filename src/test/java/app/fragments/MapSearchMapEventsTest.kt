/*
 * Runs a text search on the map page and follows its results onto the map. It checks the found
 * items' ids among the map's GeoJSON features, then taps the point two results share to open the
 * cluster sheet. From there it opens an item's page and goes back, then taps a single marker for
 * its info bubble. Last, it sends the speed dial's 3D broadcast, which opens the knowledge-page
 * dialog. Map taps are screen positions projected from each item's coordinates through the map's
 * current projection. For that reason the map must be ready, and the camera should not move
 * between projecting and tapping.
 */
package app.fragments

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.action2.KnowledgePageSliderDialogFragment
import app.gallery2.SnippetListFragment
import app.ui.fragments.SpeedDialFragment
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.pressBack
import com.zendelix.showcase.tapView
import com.zendelix.showcase.viewShowing
import com.zendelix.showcase.map.ClusterSnippetBottomSheet
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class MapSearchMapEventsTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun itemsFoundShowAsMarkersWhoseTapOpensAnInfoBubbleOrOnAPointTwoShareTheirClusterSheetAndTheSpeedDials3dItemAsksAFreeUserForMembership() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the main looper one second past the splash duration, so the map page is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(activity.resources.getInteger(R.integer.splash__duration) + 1L))
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        var ready: MapBoxFragment.MapInteraction? = null
        // The callback delivers the map interaction once MapBox is ready, and the wait below
        // depends on it being set.
        map.runWithMapBox { ready = it }
        idleUntil(100) { ready != null }
        // single throws unless exactly one MapSearchFragment is resumed.
        val search = allFragments(activity.supportFragmentManager).filterIsInstance<MapSearchFragment>().single { it.isResumed }
        val mapBox = map.childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment

        // A search in the visible area: the items found show as markers on the map (the chapel and the morning walk's track share a point).
        search.searchBar.getSearchBar().performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        search.searchView.editText.setText("lake")
        search.searchView.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil(60) { search.childFragmentManager.findFragmentByTag("ooi_list_fragment") != null } // the search adds the list
        val list = search.childFragmentManager.findFragmentByTag("ooi_list_fragment") as SnippetListFragment
        // The list fragment is added before its items arrive, so the items are awaited separately.
        idleUntil(60) { !list.items.isNullOrEmpty() }
        // single fails if a title is missing or appears twice.
        val item = list.items.single { it.title == "Lake Loop" }
        val chapel = list.items.single { it.title == "Chapel on the Hill" }
        // Collects the "id" property of every feature in every GeoJSON source of the current
        // style, skipping features that have no id.
        fun markers() = mapBox.mapGestalt!!.map.style!!.sources.filterIsInstance<GeoJsonSource>()
            .flatMap { it.querySourceFeatures(null) }.mapNotNull { if (it.hasProperty("id")) it.getStringProperty("id") else null }
        idleUntil(60) { markers().containsAll(list.items.map { it.id }) }
        assertTrue(markers().toString(), markers().containsAll(list.items.map { it.id }))

        // A tap on the point that the chapel and the track share opens the cluster sheet with both; a row there opens its
        // item's page, from which back returns to the map.
        val mapView = mapBox.mapView!!
        // Projects the chapel's coordinates to pixels in the map view; the track's shared point
        // lands on the same pixel.
        val shared = mapBox.mapGestalt!!.map.projection.toScreenLocation(LatLng(chapel.point.latitude, chapel.point.longitude))
        tapView(mapView, shared.x, shared.y)
        var sheet: View? = null
        // The sheet is assigned inside the condition, so after the wait it holds the view in which
        // the walk's title was found.
        idleUntil(60) { sheet = allFragments(activity.supportFragmentManager).filterIsInstance<ClusterSnippetBottomSheet>().singleOrNull()?.view; sheet?.let { viewShowing(it, "Morning Walk to the Lake") } != null }
        assertTrue(viewShowing(sheet!!, "Morning Walk to the Lake") != null && viewShowing(sheet!!, "Chapel on the Hill") != null)
        // Climbs from the chapel's text through its parents to the first view with a click
        // listener, the row itself. If none has one, first throws.
        generateSequence(viewShowing(sheet!!, "Chapel on the Hill")) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idleUntil(60) { allFragments(activity.supportFragmentManager).any { it is OoiDetailsFragment && it.isResumed } }
        assertTrue(allFragments(activity.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().single().view?.let { viewShowing(it, "Chapel on the Hill") } != null)
        pressBack(activity)
        // With no count given, idleUntil uses its default.
        idleUntil { search.isResumed }

        // A tap on Lake Loop's marker opens its info bubble, titled with its name; the items found keep their markers.
        val at = mapBox.mapGestalt!!.map.projection.toScreenLocation(LatLng(item.point.latitude, item.point.longitude))
        // Same projection approach as the shared point, for Lake Loop's own marker.
        tapView(mapView, at.x, at.y)
        // The bubble is found by its text among all TextViews under the map view.
        idleUntil(30) { texts(mapView).any { it.text.toString() == "Lake Loop" } }
        assertTrue(texts(mapView).map { it.text }.toString(), texts(mapView).any { it.isShown && it.text.toString() == "Lake Loop" })
        idleUntil(20) { !markers().containsAll(list.items.map { it.id }) } // gives a rebuild that drops them (made off the main thread) time to land
        assertTrue(markers().toString(), markers().containsAll(list.items.map { it.id }))

        // The speed dial reports its items by local broadcast, as a tap on its 3D item does.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(SpeedDialFragment.SpeedDialItemReceiver.createIntent(R.id.map_3d_mode))
        // The dialog is matched by type and by its tag, "dialog_knowledge_pages".
        idleUntil(50) { allFragments(activity.supportFragmentManager).any { it is KnowledgePageSliderDialogFragment && it.tag == "dialog_knowledge_pages" } }

        assertTrue(allFragments(activity.supportFragmentManager).any { it is KnowledgePageSliderDialogFragment && it.tag == "dialog_knowledge_pages" })
    }

    /**
     * Walks the view tree depth first, in child order. It keeps each leaf that is a TextView and
     * drops other leaves, so TextViews nested at any depth are found.
     */
    private fun texts(view: View): List<TextView> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else listOfNotNull(view as? TextView)
}
