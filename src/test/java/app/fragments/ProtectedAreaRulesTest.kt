/*
 * Opens region deep links in MainActivity and checks a nature reserve's details page. The page
 * must not be marked unpublished and must offer the rules action, and a tap on its restrictions
 * row must open OoiRulesFragment, which lists the rules under category headings. A second region,
 * Lake Valley, is opened the same way and checked for its title and for the same absent label. The
 * texts helper flattens every TextView in a view tree, in layout order, so the rules can be
 * compared as plain strings.
 */
package app.fragments

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import app.action2.OoiAction
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.loadedDetailsPage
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class ProtectedAreaRulesTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    /**
     * Walks the children depth first; a view that is neither a TextView nor a ViewGroup adds
     * nothing, so an empty group yields an empty list.
     */
    private fun texts(group: ViewGroup): List<String> = (0 until group.childCount).map { group.getChildAt(it) }
        .flatMap { if (it is TextView) listOf(it.text.toString()) else if (it is ViewGroup) texts(it) else emptyList() }

    @Test
    fun theRulesOfANatureReserveAreListedByCategory() {
        val activity = mainActivityOpening("gozo://region/8001")
        val page = loadedDetailsPage(activity)
        // Both the loaded page and its detailed object must be present; either being null fails
        // the test at once.
        val reserve = page!!.detailed!!
        // A published region: its page carries no "Not published" label.
        val notPublished = activity.getString(R.string.not_published)
        assertTrue(viewShowing(page.requireView(), notPublished) == null)

        assertTrue(OoiAction.OPEN_RULES_AND_REGULATIONS.isAvailable(activity, reserve))
        // The page's restrictions show the reserve's rule icons in a row; a tap on it opens the rules.
        val restrictions = page.requireView().findViewById<ViewGroup>(R.id.ooi_details_restrictions)!!
        assertTrue(restrictions.isShown)
        val rows = restrictions.findViewById<ViewGroup>(R.id.content)!!.let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
        // single demands exactly one clickable LinearLayout among the content's children, so a
        // missing row or a second clickable row fails the test.
        rows.single { it is android.widget.LinearLayout && it.hasOnClickListeners() }.performClick()
        // Ten 100 ms steps give the rules fragment one second of looper time to be added and laid
        // out.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

        val rules = allFragments(activity.supportFragmentManager).filterIsInstance<OoiRulesFragment>().single()
        val list = texts(rules.requireView().findViewById(R.id.rules_regulations_list))
        // The first text must be the category heading, so "Dogs" comes before its rule "Dogs on a
        // lead".
        assertEquals("Dogs", list.first())
        // The list itself is the failure message, so a mismatch shows every text that was found.
        assertTrue(list.toString(), list.contains("Dogs on a lead"))

        // Lake Valley, the region its content lies in, opens from its link as published too.
        val valley = loadedDetailsPage(mainActivityOpening("gozo://region/8101"))!!
        assertEquals("Lake Valley", valley.detailed?.title)
        assertTrue(viewShowing(valley.requireView(), notPublished) == null)
    }
}
