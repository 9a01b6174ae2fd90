/*
 * Opens a tour's page and checks its "plan a route" menu item. The approach dialog it opens is
 * found by tag, and its second entry launches a chooser. That chooser wraps a VIEW intent carrying
 * the tour's point as a geo URI.
 */
package app.action2

import android.content.Intent
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.tapPageMenuItem
import dialog.AlertDialogFragment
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
class PlanARouteTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun gettingThereFromTheItemsMenuHandsItsPointToAMapsApp() {
        val activity = mainActivityOpening("zendelix://tour/2001")
        // tapPageMenuItem returns whether the item could be tapped, so true means the page offers
        // it.
        assertTrue(tapPageMenuItem(detailsPageOnceLoaded(activity)!!, R.id.ooi_menu_plan_a_route))

        // The approach dialog offers planning a route in the app or a third-party maps app; the second is picked.
        val approach = allFragments(activity.supportFragmentManager).filterIsInstance<AlertDialogFragment>().single { it.tag == OoiAction.TAG_GETTING_THERE_DIALOG }
        (approach.dialog as androidx.appcompat.app.AlertDialog).listView.let { it.performItemClick(it, 1, 1L) }
        // Runs the queued main-thread work so the chooser has been started before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The point appears twice: as the geo URI's coordinates and as its query, both
        // 47.26,10.51.
        assertEquals("geo:47.26,10.51?q=47.26,10.51", view.data.toString())
    }
}
