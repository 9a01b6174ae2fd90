package app.occupancy

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.content.verbose.views.OoiOccupancyView
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A very busy tour's page lists its region's less busy tours (OccupancyAlternativesSource) as alternatives. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class OccupancyAlternativesSourceTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    /**
     * For a VISIBLE group holding a TextView "A", a GONE group and a TextView with blank text, the
     * result is ["A"].
     */
    private fun texts(view: View): List<String> = if (view.visibility != View.VISIBLE) emptyList()
        else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() })

    @Test
    fun aVeryBusyToursPageListsItsLessBusyAlternativesEachWithWhy() {
        // Signed in, the user opens Summit Trail (the stand-in's occupancy group 5, with the occupancy label).
        OAX(app).communityX().user().login("demo@example.invalid", "demo-pass").sync()
        val page = detailsPageOnceLoaded(mainActivityOpening("zendelix://tour/2002"))!!
        val occupancy = page.requireView().findViewById<OoiOccupancyView>(R.id.ooi_details_occupancy)
        // The alternatives appear after the page has loaded, so the test waits for one of their
        // texts.
        idleUntil(100) { viewShowing(occupancy, "Lake Loop is less busy")?.isShown == true }

        // take(2) checks only the label and the group line, whatever the view shows after them.
        assertEquals(listOf("Very busy", "Summit Trail: occupancy group 5"), texts(occupancy).take(2))
        val alternatives = texts(occupancy.findViewById(R.id.occupancy_alternatives_gallery_container))
        // The list is the assertion message, so a failure prints what was shown.
        assertTrue(alternatives.toString(), alternatives.containsAll(listOf("Lake Loop", "Lake Loop is less busy")))
    }
}
