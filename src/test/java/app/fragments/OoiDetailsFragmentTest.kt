package app.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OoiDetailsFragmentTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    private fun shown(view: View): List<View> =
        if (view.visibility != View.VISIBLE) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(view: View) = shown(view).mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotBlank() }

    /** With -Dscreenshot=FILE, saves the page's whole scrolling body to FILE with [suffix] before its extension. */
    private fun screenshot(body: View, suffix: String) = System.getProperty("screenshot")?.let { path ->
        val bitmap = Bitmap.createBitmap(body.width, body.height, Bitmap.Config.ARGB_8888)
        body.draw(Canvas(bitmap))
        File(path.replace(".png", "$suffix.png")).apply { absoluteFile.parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Shown: ${texts(body)}")
    }

    private fun body(page: OoiDetailsFragment) = page.requireView().findViewById<ViewGroup>(R.id.ooi_details_content)

    @Test
    fun aTourAndAPoiShowTheirImageFactsDescriptionAndElevationProfileAndAnUnknownOneAnError() {
        // The page's top partners show once the project's map region has loaded at start (MapViewport); a page opened
        // before that, as a loaded test host may, leaves them out.
        idleUntil { com.zendelix.showcase.OAApplication.getAppState(RuntimeEnvironment.getApplication())?.isEnabled == true }
        val activity = mainActivityOpening("zendelix://tour/2001")
        val page = detailsPageOnceLoaded(activity)!!
        shadowOf(Looper.getMainLooper()).idle()
        val body = body(page)
        // The page covers the map behind it, and the closed elevation profile takes only its header and handle.
        assertEquals(255, (page.requireView().background as ColorDrawable).alpha)
        val closedProfile = body.findViewById<View>(R.id.ooi_details_elevation_profile)
        assertTrue(closedProfile.height.toString(), closedProfile.isShown && closedProfile.height < activity.resources.displayMetrics.heightPixels / 4)
        // A tap on the elevation profile's header opens its drawer with the tour's profile drawn from its line.
        body.findViewById<View>(R.id.elevation_profile_header_layout).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        screenshot(body, "-tour")
        val profile = body.findViewById<OoiElevationProfileView>(R.id.ooi_details_elevation_profile)
        assertTrue(profile.isDrawerExpanded && profile.findViewById<View>(R.id.elevation_profile).let { it.isShown && it.height > 0 })
        // Its drawer's handle shows its toggle image, so it has a height to grab.
        assertTrue(profile.handlerHeight > 0)

        val shownText = texts(body)
        assertTrue(shownText.toString(), shownText.containsAll(listOf("Lake Loop", "6.20 km", "Easy walk around the lake.")))
        assertTrue(shown(body).any { it.id == R.id.ooi_details_primary_image })
        // The category line holds the tour's region beside its category, with room of its own.
        assertTrue(body.findViewById<TextView>(R.id.category_info_text_region).let { it.text.toString() == "Lake Valley" && it.isShown && it.width > 0 })
        // Its top partners nearby show the hut on their first card (a mode 16 snippet with its title).
        val partners = body.findViewById<ViewGroup>(R.id.ooi_details_top_partners)
        idleUntil(100) { viewShowing(partners, "Alpine Hut")?.isShown == true }
        assertTrue(viewShowing(partners, "Alpine Hut")?.isShown == true)
        // The page's parts stand once each, however often its details arrive.
        assertEquals(1, partners.childCount)
        assertEquals(1, body.findViewById<ViewGroup>(R.id.ooi_details_weather).childCount)

        // Opening the tour's page counted one page view, sent with the app's content reach report (every 5 minutes).
        val update = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
        val pageViews = { OAX(activity).contentReach().loadReport("2001", update).sync()?.reaches?.details }
        idleUntil(100) { pageViews() == 1L || false.also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)) } }
        assertEquals(1L, pageViews())

        // A POI, linked in the same app: its image, title, category and description.
        val pages = { activity.supportFragmentManager.fragments.filterIsInstance<OoiDetailsFragment>() }
        fun linkedBody(type: String, id: String): ViewGroup {
            activity.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("zendelix://$type/$id")))
            idleUntil(100) { pages().lastOrNull()?.takeIf { it.arguments?.getString(OoiDetailsFragment.ARG_ID) == id }?.detailed != null }
            shadowOf(Looper.getMainLooper()).idle()
            return body(pages().last()).also { screenshot(it, "-$type") }
        }
        val poiBody = linkedBody("poi", "1001")
        val poiText = texts(poiBody)
        assertTrue(poiText.toString(), poiText.containsAll(listOf("Chapel on the Hill", "Sight", "Small chapel with a view over the lake.")))
        assertTrue(shown(poiBody).any { it.id == R.id.ooi_details_primary_image })

        // An event, linked in the same app: its quick facts (its next date), description and the parts below, with nothing thrown.
        val eventBody = linkedBody("event", "3301")
        val eventText = texts(eventBody)
        assertTrue(eventText.toString(), eventText.containsAll(listOf("Summer Concert on the Meadow", "Concert", "Sat, 13 July, 7 pm", "Brass band on the meadow by the shore.")))
        assertTrue(viewShowing(eventBody.findViewById(R.id.ooi_details_quick_facts), "Sat, 13 July, 7 pm")!!.isShown)
        assertTrue(viewShowing(eventBody.findViewById(R.id.ooi_details_buttons), activity.getString(R.string.allDates))!!.isShown)
        assertTrue(listOf(R.id.ooi_details_weather, R.id.ooi_details_ratings, R.id.ooi_details_questions).all { eventBody.findViewById<View>(it).isShown })

        // An unknown item ends in its page's error state.
        activity.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("zendelix://tour/9999")))
        val state = { pages().lastOrNull()?.takeIf { it.arguments?.getString(OoiDetailsFragment.ARG_ID) == "9999" }
            ?.view?.findViewById<LoadingStateView>(R.id.loading_state)?.state }
        idleUntil(100) { state() == LoadingStateView.State.ERRONEOUS }
        assertEquals(LoadingStateView.State.ERRONEOUS, state())
    }
}
