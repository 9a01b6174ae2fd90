/*
 * Opens pages from fresh MainActivity starts and measures them on a 411 by 800 dp screen. page,
 * bottomBarPage and shownFragment reach a page by deep link, intent or bottom-bar item and then
 * poll for its fragment. check applies the shared layout rules, and clearOfPicture measures the
 * gap between a picture and its text. The test begins as a guest and closes the login dialog. It
 * then signs in before the drawer and the user pages are checked.
 */
package com.zendelix.showcase

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.fragments.WebLoginFragment
import com.google.android.material.navigation.NavigationBarView
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import org.junit.After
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
 * Opens the app's pages from the program's start (drawer, bottom bar, deep links, the settings intent) and checks
 * that each shows its toolbar on top, its content below with a real size, an opaque page over the map, and buttons with
 * words; on My Page and the paywall texts stand 16 dp clear of the pictures beside them. With -Dscreenshots=DIR a picture of each page is saved there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class, qualifiers = "w411dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PageLayoutsTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun eachPageShowsItsToolbarItsContentAndButtonsWithWords() {
        // One idle of the main looper lets the posted start-up work run before the login button is
        // pressed.
        val guest = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        guest.loginButton.performClick()
        val login = shownFragment(guest) { it is WebLoginFragment }
        check("web_login", login, R.id.web_view)
        // The login dialog's toolbar closes it.
        val toolbar = login.requireView().findViewById<ViewGroup>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<android.widget.ImageButton>().single().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(guest.supportFragmentManager.fragments.none { it is app.auth.ForceLoginDialogFragment })

        signInWithSyncedProfile(RuntimeEnvironment.getApplication())
        // Signed in, the drawer's search field and "Your membership" keep the page's side margins, as the guest's Register button does.
        guest.drawerLayout.openDrawer(GravityCompat.START, false)
        idleUntil { guest.proMembershipLayout.isShown }
        System.getProperty("screenshots")?.let { save(guest.window.decorView.rootView, File(it, "drawer.png")) }
        // The nav view's rectangle is shrunk by the horizontal margin on both sides, so each
        // checked view must lie at least that far from the drawer's edges.
        val inside = screenRect(guest.findViewById(R.id.nav_view)).apply { inset(guest.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0) }
        for (id in listOf(R.id.edit_text_start_search, R.id.btn_start_pro_membership)) guest.findViewById<View>(id).let { assertTrue("${screenRect(it)} in $inside", it.isShown && inside.contains(screenRect(it))) }

        check("discover", bottomBarPage("Discover"), R.id.fragment_container)
        // The planner lies over the map, so instead of an opaque background its check requires the
        // map buttons to keep clear of the toolbar and the content.
        check("route_planner", bottomBarPage("Planner"), R.id.recycler_view_container, overMap = true)
        // My Page's name, counts and Pro offer, and the paywall cards' titles, stand 16 dp clear of the picture beside them.
        val myPage = page(link("zendelix://mypage")).also { my -> idleUntil { listOf(R.id.text_username, R.id.advantage_view).all { my.requireView().findViewById<TextView>(it).text.isNotEmpty() } } }
        check("my_page", myPage, R.id.swipe_refresh_layout)
        for ((image, text) in listOf(R.id.image_user to R.id.text_username, R.id.image_user to R.id.text_follower_count, R.id.pro_image to R.id.advantage_view))
            clearOfPicture("my_page", myPage.requireView().findViewById(image), myPage.requireView().findViewById(text))
        check("settings", page(Intent("com.zendelix.showcase.SHOW_SETTINGS_INTENT_ACTION")), R.id.fragment_container)
        check("challenges", page(link("zendelix://challenges")), R.id.swipe_refresh_layout)
        val paywall = page(link("zendelix://pro")) { it is paywall.PaywallDialogFragment }
        // A lambda, so each call collects the titles anew after more idling; only shown, sized,
        // non-empty views with id title are kept.
        val titles = { visibleViews(paywall.requireView()).filterIsInstance<TextView>().filter { it.id == R.id.title && it.text.isNotEmpty() } }
        idleUntil { titles().isNotEmpty() }
        check("paywall", paywall, R.id.view_pager)
        titles().forEach { clearOfPicture("paywall", (it.parent as View).findViewById(R.id.icon), it) }
    }

    /**
     * gap is the text's left edge minus the picture's right edge, in pixels. At density 2.0 the
     * text must start at least 32 px to the right of the picture. A text left of its picture gives
     * a negative gap and fails.
     */
    private fun clearOfPicture(name: String, picture: View, text: View) {
        val gap = screenRect(text).left - screenRect(picture).right
        assertTrue("$name: ${text.resources.getResourceEntryName(text.id)} ${gap}px from its picture", picture.isShown && text.isShown && gap >= 16 * text.resources.displayMetrics.density)
    }

    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    /**
     * which defaults to the fragment in the main container; each call launches a fresh
     * MainActivity with the intent.
     */
    private fun page(intent: Intent, which: (Fragment) -> Boolean = { it.id == R.id.main_fragment_container }): Fragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return shownFragment(activity, which)
    }

    private fun bottomBarPage(title: String): Fragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bottomBar = activity.findViewById<NavigationBarView>(R.id.bottom_navigation_view)
        // The item is picked by its shown title; first() fails if no bottom-bar item carries that
        // title.
        bottomBar.selectedItemId = (0 until bottomBar.menu.size()).map { bottomBar.menu.getItem(it) }.first { it.title == title }.itemId
        return shownFragment(activity) { it.id == R.id.main_fragment_container }
    }

    /**
     * Idles 30 rounds of 100 ms, three seconds in all, always running every round. Only the last
     * round's search decides the result, so the !! fails if nothing matched then, even if a
     * fragment matched earlier.
     */
    private fun shownFragment(activity: FragmentActivity, which: (Fragment) -> Boolean): Fragment {
        var fragment: Fragment? = null
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            fragment = allFragments(activity.supportFragmentManager).lastOrNull { which(it) && it.view != null }
        }
        return fragment!!
    }

    private fun check(name: String, page: Fragment, contentId: Int, overMap: Boolean = false) {
        val view = page.requireView()
        // The picture is saved before the asserts, so a failing page still leaves its image.
        System.getProperty("screenshots")?.let { save(view.rootView, File(it, "$name.png")) }
        val toolbar = view.findViewById<View>(R.id.toolbar)
        val content = view.findViewById<View>(contentId)
        assertNotNull(name, content)
        assertTrue("$name: toolbar ${toolbar.height}px high", toolbar.isShown && toolbar.height > 0)
        assertTrue("$name: content ${content.height}px high", content.isShown && content.height > 200)
        // Content must begin at or below the toolbar's bottom: a toolbar at top 0 that is 56 px
        // high needs content starting at 56 or lower.
        assertTrue("$name: content above the toolbar", screenTop(content) >= screenTop(toolbar) + toolbar.height)
        // A page not over the map needs its own background, or the map behind it would show
        // through.
        if (!overMap) assertTrue("$name: the map shows through", view.background != null)
        else {
            // The map's buttons keep to the part of the map that the page leaves free.
            val compass = view.rootView.findViewById<View>(R.id.button_compass)
            val location = view.rootView.findViewById<View>(R.id.button_location)
            assertTrue("$name: compass under the toolbar", screenTop(compass) >= screenTop(toolbar) + toolbar.height)
            assertTrue("$name: location button under the content", screenTop(location) + location.height <= screenTop(content))
        }
        // visibleViews leaves out hidden and zero-sized views, so only buttons a user could see
        // must carry words.
        visibleViews(view).forEach {
            // Switches and check boxes are labelled by the row they sit in.
            val text = (it as? Button)?.takeIf { b -> b !is CompoundButton }?.text ?: (it as? SelectionButton)?.text ?: return@forEach
            assertTrue("$name: a button without words (${it.javaClass.simpleName} in ${(it.parent as View).javaClass.simpleName})", text.isNotBlank())
        }
    }

    /**
     * Walks the tree depth-first, parent before children; a hidden or zero-sized group drops its
     * whole subtree.
     */
    private fun visibleViews(view: View): List<View> =
        if (!view.isShown || view.width == 0 || view.height == 0) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { visibleViews(group.getChildAt(it)) } } ?: emptyList())


    private fun screenTop(view: View) = Rect().also { view.getGlobalVisibleRect(it) }.top

    /**
     * The bitmap is at least 1 by 1 because createBitmap rejects a zero size; the parent folders
     * are created before writing.
     */
    private fun save(root: View, file: File) {
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
