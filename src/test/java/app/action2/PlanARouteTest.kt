package app.action2

import android.content.Intent
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import org.junit.After
import org.junit.Assert.assertEquals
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
    fun planningTheApproachHandsTheItemsPointToAMapsApp() {
        val activity = mainActivityOpening("zendelix://tour/2001")
        val page = detailsPageOnceLoaded(activity)

        OoiAction.PLAN_A_ROUTE.execute(page!!, page!!.detailed!!, null)

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("47.26,10.51", view.data!!.getQueryParameter("destination"))
    }
}
