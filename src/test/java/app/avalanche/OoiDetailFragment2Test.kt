package app.avalanche

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.fragments.OoiDetailsFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class OoiDetailFragment2Test {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    private fun shown(view: View): List<View> =
        if (view.visibility != View.VISIBLE) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun theSubPageButtonsOfATourOpenItsRoadBookGettingThereAndStatisticsAndAConditionsItsWeather() {
        val activity = mainActivityOpening("zendelix://tour/2001")
        val tourPage = detailsPageOnceLoaded(activity)!!

        // Waits until the sub-page shows all of [expected] (its rows come once its content has loaded).
        fun open(label: Int, expected: List<String>, page: OoiDetailsFragment = tourPage, up: Boolean = false): List<String> {
            var button = shown(page.requireView()).first { it is TextView && it.text == activity.getString(label) }
            while (!button.hasOnClickListeners()) button = button.parent as View
            button.performClick()
            val subPage = { page.childFragmentManager.findFragmentById(R.id.fragment_container_sub_module)?.takeIf { it.view != null } }
            val texts = { subPage()?.let { shown(it.requireView()).mapNotNull { v -> (v as? TextView)?.text?.toString() } } ?: emptyList() }
            idleUntil(300) { texts().containsAll(expected) }
            return texts()
                .also {
                    // Closed by the back key, or by the sub-page's up arrow (the toolbar's navigation button).
                    val toolbar = subPage()!!.requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
                    // The sub-page's title bar stands where the page's did, over it: one title bar shows.
                    val at = { v: View -> IntArray(2).also(v::getLocationInWindow).toList() }
                    assertEquals(at(page.toolbar!!), at(toolbar))
                    if (up) (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
                    else @Suppress("DEPRECATION") activity.onBackPressed()
                    shadowOf(Looper.getMainLooper()).idle()
                }
        }

        val roadBook = open(R.string.directions, listOf("Keep the lake on your right."), up = true)
        assertTrue(roadBook.toString(), roadBook.contains("Keep the lake on your right."))
        // The up arrow closed only the road book: the tour's page is shown again.
        assertTrue(tourPage.isVisible && tourPage.childFragmentManager.findFragmentById(R.id.fragment_container_sub_module) == null)
        val gettingThere = open(R.string.journey, listOf("Bus 12 to the chapel stop."))
        assertTrue(gettingThere.toString(), gettingThere.contains("Bus 12 to the chapel stop."))
        // The statistics rows come once the reach report is loaded: created, changed (its meta timestamps) and ranking.
        val rows = listOf(activity.getString(R.string.cr_createdAt), activity.getString(R.string.oaRanking))
        val statistics = open(R.string.statistics, rows)
        assertTrue(statistics.toString(), statistics.containsAll(rows))

        // A condition's page offers the weather it reports.
        activity.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("zendelix://condition/2201")))
        val pages = { activity.supportFragmentManager.fragments.filterIsInstance<OoiDetailsFragment>() }
        idleUntil(100) { pages().lastOrNull()?.takeIf { it !== tourPage }?.detailed != null }
        val weather = open(R.string.current_weather, listOf("Fog over the lake until mid-morning."), pages().last())
        assertTrue(weather.toString(), weather.contains("Fog over the lake until mid-morning."))
    }
}
