package com.zendelix.showcase

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import app.fragments.MapSearchFragment
import app.gallery2.SnippetListFragment
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.navigation.NavigationView
import com.mapbox.mapboxsdk.maps.MapView
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the program (OAApplication, then MainActivity) and uses its first screen, the map search: the map fills its
 * container, the map buttons lie over it and a finger reaches them, the bottom bar shows whole, a search in the visible map area
 * finds what is in view and the List tab shows it, the tour's card with its title and length. The README's start command runs it with -Dscreenshot=FILE to
 * print the screen and save pictures of it (FILE, and FILE with -list for the List tab).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun startsOnTheMapSearchWithItsButtonsTheBottomBarAndTheDrawerAndNoExceptionOnTheMainThread() {
        // What the start-up's answers throw on the main thread (a crash on a device) is kept here.
        val mainThreadExceptions = mutableListOf<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> mainThreadExceptions += e }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The splash closes itself after its time; the startup dialogs follow as the app decides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(activity.resources.getInteger(R.integer.splash__duration) + 1L))
        // The start-up's requests (categories, then their elevation profile modes, then each mode's config) answer meanwhile.
        idleUntil(50) { false }
        assertTrue(mainThreadExceptions.joinToString { it.stackTraceToString().take(600) }, mainThreadExceptions.isEmpty())

        val bottomBar = activity.findViewById<NavigationBarView>(R.id.bottom_navigation_view)
        val drawer = activity.findViewById<NavigationView>(R.id.nav_view)
        val bottomItems = (0 until bottomBar.menu.size()).map { bottomBar.menu.getItem(it).title.toString() }
        val drawerItems = (0 until drawer.menu.size()).map { drawer.menu.getItem(it).title.toString() }
        val search = activity.supportFragmentManager.fragments.filterIsInstance<MapSearchFragment>().single()
        val screenshot = System.getProperty("screenshot")
        screenshot?.let { save(activity.window.decorView.rootView, it, true) }

        assertNotNull(activity.supportFragmentManager.findFragmentById(R.id.map_fragment))
        assertTrue(activity.findViewById<View>(R.id.drawer_layout) is DrawerLayout)
        assertTrue(drawerItems.isNotEmpty())
        // The map has the size of its container, and the buttons lie over it.
        val mapContainer = activity.findViewById<View>(R.id.map_fragment)
        val map = activity.findViewById<ViewGroup>(R.id.root_layout).getChildAt(0) as MapView
        assertTrue(map.height > 0)
        assertEquals(listOf(mapContainer.width, mapContainer.height), listOf(map.width, map.height))
        val layers = activity.findViewById<View>(R.id.button_map_layer_selection)
        for (id in listOf(R.id.button_location, R.id.button_map_layer_selection, R.id.button_compass)) {
            val button = activity.findViewById<View>(id)
            assertTrue(button.isShown && button.height > 0 && screenRect(map).contains(screenRect(button)))
        }
        // A free user's Pro button lies over the map beside them, hiding neither the location button nor the map's copyright.
        val pro = screenRect(search.locateButton)
        assertTrue(search.locateButton.isShown && listOf(R.id.button_location, R.id.map_copyright_view).none { Rect.intersects(pro, screenRect(activity.findViewById(it))) })
        // A finger put on the layer button reaches it (and is lifted off as a cancel, so that no sheet opens).
        touch(activity.window.decorView, layers, MotionEvent.ACTION_DOWN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(layers.isPressed)
        touch(activity.window.decorView, layers, MotionEvent.ACTION_CANCEL)
        // The bottom bar shows whole, with its five items, while the map search is the current page.
        assertEquals(5, bottomItems.size)
        assertEquals(0f, bottomBar.translationY)
        assertTrue(bottomBar.isShown && screenRect(bottomBar).bottom <= activity.window.decorView.height)

        // A search for a word that names an item in view finds it, and not the item of that name out of view.
        search.searchBar.getSearchBar().performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        search.searchView.editText.setText("loop")
        search.searchView.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil(60) { search.childFragmentManager.findFragmentByTag("ooi_list_fragment") != null } // the search adds the list
        val list = search.childFragmentManager.findFragmentByTag("ooi_list_fragment") as SnippetListFragment
        idleUntil(60) { !list.items.isNullOrEmpty() }
        val titles = list.items.map { it.title }
        assertTrue(titles.toString(), "Lake Loop" in titles)
        assertFalse(titles.toString(), "Lake Loop Together" in titles)

        // The List tab shows the results.
        val tabs = search.getTabLayout()!!
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.tag == "item_list" }.view.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.findViewById<View>(R.id.fragment_container_list).isShown)
        assertTrue(texts(list.requireView()).toString(), texts(list.requireView()).any { it.isShown && it.text.toString() == "Lake Loop" })
        // The tour's card shows its title and length inside it, and a few cards fit on the screen.
        val tourCard = (list.requireView().findViewById<ViewGroup>(R.id.pager_list)).let { cards -> (0 until cards.childCount).map { cards.getChildAt(it) } }
            .single { it.findViewById<TextView>(R.id.snippet_title)?.text.toString() == "Lake Loop" }
        val length = tourCard.findViewById<TextView>(R.id.text_length)
        assertTrue(length.text.toString(), length.isShown && length.text.endsWith("km") && screenRect(tourCard).contains(screenRect(length)))
        assertTrue(tourCard.height.toString(), tourCard.height in 1..activity.window.decorView.height / 2)
        screenshot?.let { save(activity.window.decorView.rootView, it.replace(".png", "-list.png"), false) }

        screenshot?.let {
            println("Bottom bar: $bottomItems")
            println("Drawer: $drawerItems")
            println("Fragments: ${activity.supportFragmentManager.fragments.map { it.javaClass.simpleName }}")
        }
    }


    private fun texts(view: View): List<TextView> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else listOfNotNull(view as? TextView)

    /** A finger's down or up [action] at the middle of [target], sent to the window. */
    private fun touch(window: View, target: View, action: Int) {
        val rect = screenRect(target)
        val time = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(time, time, action, rect.exactCenterX(), rect.exactCenterY(), 0)
        window.dispatchTouchEvent(event)
        event.recycle()
    }

    /** Saves a picture of [root] to [path]; with [tree], prints the view tree with each view's bounds on screen. */
    private fun save(root: View, path: String, tree: Boolean) {
        if (tree) printTree(root, "")
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(path).apply { absoluteFile.parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${File(path).absolutePath}")
    }

    private fun printTree(view: View, indent: String) {
        if (view.visibility == View.GONE) return
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""} ${screenRect(view).toShortString()}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTree(view.getChildAt(it), "$indent  ") }
    }
}
