package app.action2

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.gallery2.SnippetListFragment
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.saveScreenshot
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.tapView
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvalancheReportsListTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    private fun titles(view: View): List<CharSequence> = when {
        view is TextView && view.id == R.id.snippet_title -> listOf(view.text)
        view is ViewGroup -> (0 until view.childCount).flatMap { titles(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theAvalancheReportsLinkListsTheReportsOfTheRegions() {
        val activity = mainActivityOpening("https://www.zendelix.com/avalanches/")
        var list: RecyclerView? = null
        idleUntil(100) {
            val fragment = allFragments(activity.supportFragmentManager).filterIsInstance<SnippetListFragment>().firstOrNull()
            list = fragment?.view?.let { findList(it) }
            // the loaded reports, not the loading row that the adapter counts as an item while the request runs
            list != null && fragment!!.items.isNotEmpty()
        }
        // laid out at a phone's size, as the list's tab shows it
        list!!.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list!!.layout(0, 0, 1080, 1920)

        assertTrue(titles(list!!).toString(), titles(list!!).any { it.contains("Lake Valley South") })

        // The report's row opens its report page: its danger levels, with the legend button and the source's link.
        val title = findTitle(list!!, "Lake Valley South")!!
        generateSequence<View>(title) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        val page = screenShown<app.fragments.AvalancheReportFragment>(activity)!!
        val report = { page.view?.let { findReport(it) } }
        idleUntil { report()?.findViewById<TextView>(R.id.avalanche_region_header_title)?.text?.contains("Lake Valley South") == true }
        assertTrue(report()!!.findViewById<TextView>(R.id.avalanche_region_header_title).text.contains("Lake Valley South"))
        assertTrue(report()!!.findViewById<View>(R.id.avalanche_region_danger_level_container).isShown)
        assertTrue(report()!!.findViewById<View>(R.id.avalanche_region_legend_btn).isShown)
        assertTrue(report()!!.findViewById<TextView>(R.id.avalanche_region_source).text.isNotEmpty())
        // Laid out on the page with real width, once the danger icon is in: the header, the legend button and the source.
        val parts = listOf(R.id.avalanche_region_header_title, R.id.avalanche_region_legend_btn, R.id.avalanche_region_source).map { report()!!.findViewById<View>(it) }
        val dangerIcon = report()!!.findViewById<ImageView>(R.id.avalanche_region_first_danger_icon)
        idleUntil { parts.all { it.width > 0 } && dangerIcon.drawable != null && !dangerIcon.isLayoutRequested }
        saveScreenshot(activity.window.decorView, "avalanche-report")
        assertTrue(parts.map { it.width }.toString(), parts.all { it.isShown && it.width > 0 })
        // ... and all three on the first screen, without scrolling: they end within the window's height.
        val bottoms = parts.map { IntArray(2).also { xy -> it.getLocationInWindow(xy) }[1] + it.height }
        assertTrue("$bottoms, window ${activity.window.decorView.height}", bottoms.all { it <= activity.window.decorView.height })
        // The report's text is inset from both edges: the title starts right of the left edge, the header's arrow ends left of the right one.
        val arrow = report()!!.findViewById<View>(R.id.avalanche_region_header_icon)
        val lefts = listOf(parts[0], parts[2], arrow).map { IntArray(2).also { xy -> it.getLocationInWindow(xy) }[0] }
        assertTrue(lefts.toString(), lefts[0] > 0 && lefts[1] > 0 && lefts[2] + arrow.width < activity.window.decorView.width)
        // The report has one danger, all day: no "Afternoon" panel. A tap on the header folds its details (Legend too), a second unfolds them.
        assertFalse(viewShowing(report()!!, activity.getString(R.string.afternoon))?.isShown == true)
        val header = report()!!.findViewById<View>(R.id.avalanche_region_header)
        tapView(header, 4f, 4f); assertFalse(parts[1].isShown)
        tapView(header, 4f, 4f); assertTrue(parts[1].isShown)

        // The Legend button opens the Legend page; a tap on its EAWS link hands the scale's site to the browser.
        clickOnceShown(page, activity.getString(R.string.legend))
        val legend = screenShown<app.avalanche.AvalancheLegendFragment>(activity)!!
        val link = { viewShowing(legend.requireView(), activity.getString(R.string.avalanche_eaws_text)) as? TextView }
        // ... with the avalanche problems listed under their titles.
        idleUntil { (link()?.width ?: 0) > 0 && (viewShowing(legend.requireView(), "Wind slab")?.width ?: 0) > 0 }
        assertTrue(viewShowing(legend.requireView(), "New snow")!!.isShown)
        saveScreenshot(activity.window.decorView, "avalanche-legend")
        val browser = ComponentName("org.example.browser", "org.example.browser.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        tapView(link()!!, link()!!.totalPaddingLeft + 4f, link()!!.totalPaddingTop + 4f)
        assertEquals(Uri.parse(activity.getString(R.string.avalanche_eaws_url)), shadowOf(activity).nextStartedActivity?.data)
    }

    private fun findTitle(view: View, text: String): TextView? = when {
        view is TextView && view.id == R.id.snippet_title && view.text.contains(text) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findTitle(view.getChildAt(it), text) }
        else -> null
    }

    private fun findReport(view: View): app.avalanche.ui.AvalancheReportView? = when (view) {
        is app.avalanche.ui.AvalancheReportView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findReport(view.getChildAt(it)) }
        else -> null
    }

    private fun findList(view: View): RecyclerView? = when (view) {
        is RecyclerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }
}
