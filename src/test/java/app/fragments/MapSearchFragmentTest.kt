package app.fragments

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import app.gallery2.SnippetListFragment
import app.search.RecentSearches
import app.search.SuggestFilter
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class MapSearchFragmentTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theSearchThisAreaChipFindsTheItemsOnScreenAndATextSearchInARegionListsTheMatchingContentAndIsRemembered() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(activity.resources.getInteger(R.integer.splash__duration) + 1L))
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        var ready: MapBoxFragment.MapInteraction? = null
        map.runWithMapBox { ready = it }
        idleUntil(100) { ready != null }
        val search = activity.supportFragmentManager.fragments.filterIsInstance<MapSearchFragment>().single()
        val list = search.childFragmentManager.findFragmentByTag("ooi_list_fragment") as SnippetListFragment
        val mapView = (map.childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment).mapView!!

        // The user drags the map a little; the "search this area" chip shows.
        val time = SystemClock.uptimeMillis()
        val x = mapView.width / 2f
        val y = mapView.height / 2f
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..10) mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, x + i * 10, y, 0))
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x + 100, y, 0))
        idleUntil(30) { search.startSearchButton.alpha == 1f }
        assertTrue(search.startSearchButton.alpha == 1f && search.startSearchButton.isClickable)

        // Its tap lists the items on screen, and only those.
        search.startSearchButton.performClick()
        idleUntil(60) { !list.items.isNullOrEmpty() }
        // The area on screen: the map view's part inside the window, read through the map's projection.
        val shown = android.graphics.Rect().also { mapView.getLocalVisibleRect(it) }
        val projection = (map.childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment).mapGestalt!!.map.projection
        val corners = listOf(projection.fromScreenLocation(android.graphics.PointF(shown.left.toFloat(), shown.top.toFloat())),
            projection.fromScreenLocation(android.graphics.PointF(shown.right.toFloat(), shown.bottom.toFloat())))
        val onScreen = { p: com.zendelix.sdk.objects.ApiLocation -> p.latitude in corners[1].latitude..corners[0].latitude && p.longitude in corners[0].longitude..corners[1].longitude }
        val found = list.items.map { it.title }
        assertTrue(found.toString(), "Lake Loop" in found && "Chapel on the Hill" in found && "Lake Loop Together" !in found)
        assertTrue(found.toString(), list.items.all { onScreen(it.point) })

        search.searchView.show()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        search.searchView.searchAreaChip = SuggestFilter.CustomRegion("8101", "Lake Valley")
        search.searchView.editText.setText("chapel")
        search.searchView.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil(60) { list.items?.map { it.title } == listOf("Chapel on the Hill") }

        val titles = list.items.map { it.title }
        assertTrue(titles.toString(), "Chapel on the Hill" in titles)
        assertFalse("Summit Trail" in titles)
        assertEquals("chapel", RecentSearches.create(activity).searchSuggestions(1).single().title)
    }
}
