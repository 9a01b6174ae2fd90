/*
 * Checks that the tour's 3D flight menu item opens nothing for a guest and opens an OoiWebFragment
 * for a member above level 1. For a guest the tap reports false and no web fragment exists. After
 * a paying sign-in, and once the profile loader shows a level above 1, a fresh activity's tap
 * succeeds. The WebView found inside the fragment must then have loaded a url containing the tour
 * id.
 */
package app.fragments

import app.live.UserProfileLoader
import com.zendelix.sdk.idleUntil
import android.view.ViewGroup
import android.webkit.WebView
import com.zendelix.showcase.signInAsPayingDemoUser
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.loadedDetailsPage
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.tapPageMenuItem
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class Flight3DTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theFlyoverOfATourIsNotOfferedToAGuestAndLoadsItsPageForAMember() {
        val activity = mainActivityOpening("gozo://tour/2001")
        val page = loadedDetailsPage(activity)!!
        assertFalse(tapPageMenuItem(page, R.id.ooi_menu_start_3D_flight))
        assertTrue(allFragments(activity.supportFragmentManager).none { it is OoiWebFragment })

        signInAsPayingDemoUser((RuntimeEnvironment.getApplication() as StandInServerApplication))
        // A missing profile or membership counts as level 0, so the wait ends only at level 2 or
        // higher.
        idleUntil { (UserProfileLoader.getInstance(activity.application).value?.membership?.level ?: 0) > 1 }
        // A fresh activity is opened once the signed-in profile has loaded.
        val again = mainActivityOpening("gozo://tour/2001")
        assertTrue(tapPageMenuItem(loadedDetailsPage(again)!!, R.id.ooi_menu_start_3D_flight))
        val web = { allFragments(again.supportFragmentManager).filterIsInstance<OoiWebFragment>().singleOrNull()?.view?.let { webView(it) } }
        // lastLoadedUrl comes from Robolectric's WebView shadow, which records the url instead of
        // loading it.
        idleUntil { web()?.let { shadowOf(it).lastLoadedUrl } != null }
        val url = shadowOf(web()!!).lastLoadedUrl
        assertTrue(url, url!!.contains("2001"))
    }

    /**
     * Searches depth first: returns the view itself if it is a WebView, otherwise the first
     * WebView found among a group's children, and null for any other leaf.
     */
    private fun webView(v: android.view.View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }
}
