package app.fragments

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import app.gallery2.SnippetListFragment
import app.search.RecentSearches
import app.search.SuggestFilter
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.closeFirstStartTutorial
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.navigationButton
import com.zendelix.showcase.pressBack
import com.zendelix.showcase.saveScreenshot
import com.zendelix.showcase.screenRect
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.settingsFromDrawer
import com.zendelix.showcase.tapView
import com.zendelix.showcase.viewShowing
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
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapSearchFragmentTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theSearchThisAreaChipFindsTheItemsOnScreenAndATextSearchInARegionListsTheMatchingContentAndIsRemembered() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(activity.resources.getInteger(R.integer.splash__duration) + 1L))
        // The arrow at the start of the toolbar under the search bar, left of the bar, where one shows. Before any search
        // there is nothing to go back to and none shows.
        fun arrow() = activity.supportFragmentManager.fragments.filterIsInstance<MapSearchFragment>().single().startToolbar.let { bar ->
            (0 until bar.childCount).map { bar.getChildAt(it) }.filterIsInstance<android.widget.ImageButton>().firstOrNull { it.isShown } }
        assertEquals(null, arrow())
        // As a new user, first the tutorial over the map is closed.
        closeFirstStartTutorial(activity)
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        var ready: MapBoxFragment.MapInteraction? = null
        map.runWithMapBox { ready = it }
        idleUntil(100) { ready != null }
        val search = activity.supportFragmentManager.fragments.filterIsInstance<MapSearchFragment>().single()
        // The idle search tab has no list; a search adds it and "End search" takes it away again.
        fun list() = search.childFragmentManager.findFragmentByTag("ooi_list_fragment") as? SnippetListFragment
        val mapView = (map.childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment).mapView!!
        // The tutorial's end searched the project area: its list is there and the chip reads "End search"; its tap ends
        // that search, back to the idle map.
        assertEquals(activity.getString(R.string.EndSearch), search.startSearchButton.text.toString())
        saveScreenshot(activity.window.decorView, "after-tutorial")
        search.startSearchButton.performClick()
        idleUntil(30) { list() == null && search.startSearchButton.text.toString() == activity.getString(R.string.StartSearch) }
        assertEquals(null, arrow())
        // The idle page as it first shows: its round locate button (56 dp) above the bar, where it is looked for again below.
        fun locate(page: MapSearchFragment?) = page?.view?.let { screenRect(page.locateButton) to it.height }
        val firstLocate = locate(search)

        // The user drags the map a little; the "search this area" chip shows.
        val x = mapView.width / 2f
        val y = mapView.height / 2f
        fun drag(dx: Float, dy: Float) {
            val time = SystemClock.uptimeMillis()
            mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
            for (i in 1..10) mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0))
            mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // The tutorial's end showed the whole project area: the user zooms in on its middle with double taps, about as far
        // as the map opened at.
        val camera = (map.childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment).mapGestalt!!.map
        repeat(6) {
            val middle = camera.projection.toScreenLocation(camera.cameraPosition.target!!)
            val time = SystemClock.uptimeMillis()
            for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).withIndex())
                mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, action, middle.x, middle.y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        drag(100f, 0f)
        idleUntil(30) { search.startSearchButton.alpha == 1f }
        assertTrue(search.startSearchButton.alpha == 1f && search.startSearchButton.isClickable)

        // Its tap lists the items on screen, and only those.
        search.startSearchButton.performClick()
        idleUntil(60) { !list()?.items.isNullOrEmpty() }
        // The area on screen: the map view's part inside the window, read through the map's projection.
        val shown = android.graphics.Rect().also { mapView.getLocalVisibleRect(it) }
        val projection = (map.childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment).mapGestalt!!.map.projection
        val corners = listOf(projection.fromScreenLocation(android.graphics.PointF(shown.left.toFloat(), shown.top.toFloat())),
            projection.fromScreenLocation(android.graphics.PointF(shown.right.toFloat(), shown.bottom.toFloat())))
        val onScreen = { p: com.zendelix.sdk.objects.ApiLocation -> p.latitude in corners[1].latitude..corners[0].latitude && p.longitude in corners[0].longitude..corners[1].longitude }
        val found = list()!!.items.map { it.title }
        assertTrue(found.toString(), "Lake Loop" in found && "Chapel on the Hill" in found && "Lake Loop Together" !in found)
        assertTrue(found.toString(), list()!!.items.all { onScreen(it.point) })

        search.searchView.show()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        search.searchView.searchAreaChip = SuggestFilter.SearchAreaChip("8101", "Lake Valley")
        search.searchView.editText.setText("chapel")
        search.searchView.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil(60) { list()?.items?.map { it.title } == listOf("Chapel on the Hill") }

        val titles = list()!!.items.map { it.title }
        assertTrue(titles.toString(), "Chapel on the Hill" in titles)
        assertFalse("Summit Trail" in titles)
        assertEquals("chapel", RecentSearches.create(activity).searchSuggestions(1).single().title)

        // After the user's own search ("lake") the chip shows and reads "End search"; its tap ends the search: the list
        // goes and the chip reads "Start search" again, also after a drag to North Hills.
        search.searchView.show()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        search.searchView.editText.setText("lake")
        val loadingLine = search.requireView().findViewById<View>(R.id.search_progress)
        var lineWhileLoading = false
        loadingLine.viewTreeObserver.addOnGlobalLayoutListener { lineWhileLoading = lineWhileLoading || loadingLine.isShown && list()?.items?.any { it.title == "Lake Loop" } != true }
        search.searchView.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil(60) { list()?.items?.any { it.title == "Lake Loop" } == true && search.startSearchButton.alpha == 1f }
        assertEquals(activity.getString(R.string.EndSearch), search.startSearchButton.text.toString())
        // The loading line under the bar shows while the results load and is gone once they show; the toolbar under the bar
        // shows none of its items (its clear, its search) beside or under the bar, only its ⋮ right of it. So on the List tab too.
        assertTrue(lineWhileLoading && !loadingLine.isShown)
        // The side menu's Settings, then Back: the page's view is made again over the same search, "lake" in the bar with
        // its results, and the chip still reads "End search" on the Map tab. So after a result's page opened from the List
        // tab, where the chip shows none, until the Map tab shows it again.
        fun chip(text: Int, alpha: Float) = search.view?.isLaidOut == true && search.startSearchButton.text.toString() == activity.getString(text) &&
            search.startSearchButton.alpha == alpha && search.startSearchButton.isClickable == (alpha == 1f)
        fun tabOf(name: String) = search.getTabLayout()!!.let { t -> (0 until t.tabCount).map { t.getTabAt(it)!! }.first { it.tag == name } }
        fun tab(name: String) = tabOf(name).view.performClick()
        settingsFromDrawer(activity)
        pressBack(activity)
        idleUntil(60) { chip(R.string.EndSearch, 1f) }
        saveScreenshot(activity.window.decorView, "back-from-settings")
        assertTrue(chip(R.string.EndSearch, 1f) && search.searchBar.getText().toString() == "lake" && list()?.items?.size == 5 && arrow() != null)
        tab("item_list")
        clickOnceShown(list()!!, "Lake Loop")
        assertEquals("Lake Loop", detailsPageOnceLoaded(activity)?.detailed?.title)
        pressBack(activity)
        idleUntil(60) { chip(R.string.EndSearch, 0f) && tabOf("item_list").isSelected }
        saveScreenshot(activity.window.decorView, "back-from-result-list-tab")
        assertTrue(chip(R.string.EndSearch, 0f) && tabOf("item_list").isSelected)
        tab("navigation_item_map")
        idleUntil(30) { chip(R.string.EndSearch, 1f) }
        assertTrue(chip(R.string.EndSearch, 1f))
        fun toolbarItemsByTheBar() = (0 until search.startToolbar.childCount).map { search.startToolbar.getChildAt(it) }
            .filterIsInstance<androidx.appcompat.widget.ActionMenuView>().flatMap { m -> (0 until m.childCount).map { m.getChildAt(it) } }
            .filter { it.isShown && screenRect(it).left < screenRect(search.searchBar.getSearchBar()).right }
        assertTrue("${toolbarItemsByTheBar()}", toolbarItemsByTheBar().isEmpty())
        // The bar shows its clear item as an icon of its own, titled "Clear", and no overflow ⋮ of its own.
        val bar = search.searchBar.getSearchBar()
        val barMenu = (0 until bar.childCount).map { bar.getChildAt(it) }.filterIsInstance<androidx.appcompat.widget.ActionMenuView>().single()
        val clear = bar.findViewById<View>(R.id.item_clear) as androidx.appcompat.view.menu.ActionMenuItemView
        assertTrue(clear.isShown && clear.compoundDrawables[0] != null && barMenu.childCount == 1)
        assertEquals(activity.getString(R.string.clear), clear.contentDescription)
        // The chip is the map's: the List tab (its first row, Chapel on the Hill) and the Filter page lie over the map and
        // show none; back on the map it shows again.
        val tabs = search.getTabLayout()!!
        val screen = activity.window.decorView
        saveScreenshot(screen, "map-tab")
        tab("item_list")
        idleUntil(30) { search.startSearchButton.alpha == 0f }
        saveScreenshot(screen, "list-tab")
        assertTrue("${toolbarItemsByTheBar()}", toolbarItemsByTheBar().isEmpty() && !search.progressBar.isShown)
        assertTrue(search.startSearchButton.alpha == 0f && !search.startSearchButton.isClickable)
        tab("navigation_item_map")
        idleUntil(30) { search.startSearchButton.alpha == 1f }
        search.requireView().findViewById<View>(R.id.filter_panel_filter_button).performClick()
        idleUntil(30) { search.childFragmentManager.fragments.any { it is FilterModuleFragment } && search.startSearchButton.alpha == 0f }
        saveScreenshot(screen, "filter-page")
        assertTrue(search.startSearchButton.alpha == 0f && !search.startSearchButton.isClickable)
        @Suppress("DEPRECATION") activity.onBackPressed()
        idleUntil(30) { search.childFragmentManager.fragments.none { it is FilterModuleFragment } && search.startSearchButton.alpha == 1f }
        assertTrue(search.startSearchButton.alpha == 1f && search.startSearchButton.isClickable)
        // The search bar lies over the toolbar, which shows no title under it once the list is added.
        assertTrue("${search.startToolbar.title}", search.startToolbar.title.isNullOrEmpty())
        // The bar's clear item, tapped, clears the search text.
        val shownClear = bar.findViewById<View>(R.id.item_clear)
        assertTrue(shownClear.isShown)
        tapView(shownClear, shownClear.width / 2f, shownClear.height / 2f)
        idleUntil(30) { search.searchBar.getText().isEmpty() }
        assertTrue(search.searchBar.getText().isEmpty() && bar.findViewById<View>(R.id.item_clear) == null)
        // Back on the List tab ends the search: the list and its Filter row under the tabs go and the Map tab shows the map,
        // with its chip and locate button.
        fun filterRow() = search.requireView().findViewById<View>(R.id.filter_panel_filter_button)?.isShown == true
        tab("item_list")
        idleUntil(30) { search.startSearchButton.alpha == 0f }
        pressBack(activity)
        idleUntil(30) { list() == null && !filterRow() && search.startSearchButton.alpha == 1f }
        saveScreenshot(screen, "back-from-list-tab")
        assertEquals("navigation_item_map", tabs.getTabAt(tabs.selectedTabPosition)!!.tag)
        assertTrue(search.startSearchButton.isClickable && map.locationButton.isShown && map.locationButton.isClickable && !filterRow())
        // With the search gone there is nothing to go back to: no arrow beside the bar.
        assertEquals(null, arrow())
        // A search with no hits says so on the List tab, with no chip over the words.
        search.searchView.show()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        search.searchView.editText.setText("xyzzy")
        search.searchView.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil(60) { list()?.items?.isEmpty() == true }
        tab("item_list")
        idleUntil(30) { viewShowing(list()!!.requireView(), activity.getString(R.string.no_results))?.isShown == true && search.startSearchButton.alpha == 0f }
        saveScreenshot(screen, "no-hits-list-tab")
        assertTrue(viewShowing(list()!!.requireView(), activity.getString(R.string.no_results))?.isShown == true && search.startSearchButton.alpha == 0f)
        tab("navigation_item_map")
        idleUntil(30) { search.startSearchButton.alpha == 1f }
        search.startSearchButton.performClick()
        idleUntil(30) { list() == null && !filterRow() && search.startSearchButton.text.toString() == activity.getString(R.string.StartSearch) }
        assertTrue(list() == null && !filterRow() && arrow() == null)
        val saltMine = com.mapbox.mapboxsdk.geometry.LatLng(47.78, 11.21)
        repeat(4) { projection.toScreenLocation(saltMine).let { drag(x - it.x, y - it.y) } }
        assertTrue(projection.toScreenLocation(saltMine).let { shown.contains(it.x.toInt(), it.y.toInt()) })
        idleUntil(30) { search.startSearchButton.alpha == 1f }
        assertEquals(activity.getString(R.string.StartSearch), search.startSearchButton.text.toString())
        // Its tap lists North Hills' items on screen.
        search.startSearchButton.performClick()
        idleUntil(60) { list()?.items?.any { it.title == "Old Salt Mine" } == true }
        assertTrue(list()!!.items.none { it.title == "Lake Loop" })
        // While the list is there the arrow shows left of the bar; tapped, it goes back as the back key does: the list goes,
        // the chip reads "Start search" again and the arrow is gone.
        val shownArrow = arrow()!!
        assertTrue(screenRect(shownArrow).let { it.left == 0 && it.centerX() < screenRect(search.searchBar.getSearchBar()).left })
        saveScreenshot(screen, "arrow-beside-bar")
        screenRect(shownArrow).let { tapView(screen, it.exactCenterX(), it.exactCenterY()) }
        idleUntil(30) { list() == null && search.startSearchButton.text.toString() == activity.getString(R.string.StartSearch) }
        saveScreenshot(screen, "after-arrow")
        assertTrue(list() == null && !filterRow() && arrow() == null)

        // A filter link opens its fixed results (places to visit: the POIs) on a page of its own, without the chip.
        controller.newIntent(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("zendelix://places_to_visit")))
        val places = { activity.supportFragmentManager.fragments.filterIsInstance<MapSearchFragment>().firstOrNull { it !== search } }
        idleUntil(60) { (places()?.childFragmentManager?.findFragmentByTag("ooi_list_fragment") as? SnippetListFragment)?.items.isNullOrEmpty() == false }
        val link = places()!!
        val placesList = link.childFragmentManager.findFragmentByTag("ooi_list_fragment") as SnippetListFragment
        drag(-100f, 0f)
        assertTrue(placesList.items.map { it.title }.toString(), placesList.items.all { it.type == com.zendelix.sdk.objects.ooi.snippet.OoiType.POI })
        assertTrue(link.startSearchButton.alpha == 0f && !link.startSearchButton.isClickable)

        // A link to an item's page opens the app there; its arrow, or Back, leads to the search page, whose round locate
        // button shows where and as large as it first showed, in a page clear of the bottom bar.
        for (back in listOf("arrow", "back")) {
            val linked = mainActivityOpening("zendelix://poi/1003")
            val toolbar = detailsPageOnceLoaded(linked)!!.toolbar!!
            if (back == "back") pressBack(linked)
            else screenRect(navigationButton(toolbar)).let { tapView(linked.window.decorView, it.exactCenterX(), it.exactCenterY()) }
            val page = { linked.supportFragmentManager.fragments.filterIsInstance<MapSearchFragment>().singleOrNull { it.isResumed } }
            idleUntil(30) { page()?.locateButton?.isShown == true && locate(page()) == firstLocate }
            saveScreenshot(linked.window.decorView, "locate-after-$back")
            assertEquals(back, firstLocate, locate(page()))
        }

        // A My Page list (Recently viewed), reached from the bottom bar's My page, hides the bar: on its Maps tab the round
        // locate button, the map's location button and its copyright lie clear of each other, above the page's bottom.
        signInWithSyncedProfile(activity)
        val signedIn = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = { locate(signedIn.supportFragmentManager.fragments.filterIsInstance<MapSearchFragment>().singleOrNull()) }
        idleUntil(100) { home() == firstLocate }
        assertEquals(firstLocate, home())
        signedIn.findViewById<View>(R.id.item_bar_community).performClick()
        clickOnceShown(screenShown<MyPageFragment>(signedIn)!!, activity.getString(R.string.basket_recently_viewed))
        val recent = screenShown<MapSearchFragment>(signedIn)!!
        val controls = { listOf<View>(recent.locateButton, signedIn.findViewById(R.id.button_location), signedIn.findViewById(R.id.map_copyright_view)).map(::screenRect) }
        fun clear() = recent.locateButton.isShown && controls().let { r -> r.all { it.bottom <= screenRect(recent.requireView()).bottom } &&
            r.indices.all { i -> (0 until i).none { android.graphics.Rect.intersects(r[i], r[it]) } } }
        idleUntil(30) { clear() }
        saveScreenshot(signedIn.window.decorView, "my-page-list")
        assertTrue("${controls()} in ${screenRect(recent.requireView())}", clear())
    }
}
