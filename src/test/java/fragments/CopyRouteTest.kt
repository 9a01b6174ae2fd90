package fragments

import android.os.Looper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.api.sync.RepositoryManager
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
class CopyRouteTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun copyingATourOpensItsCopyAsTheUsersPlanInThePlanner() {
        val activity = mainActivityOpening("zendelix://tour/2001")
        val page = detailsPageOnceLoaded(activity)!!
        val toolbar = page.requireView().findViewById<Toolbar>(R.id.toolbar)
        (toolbar.menu as MenuBuilder).performItemAction(toolbar.menu.findItem(R.id.ooi_menu_copy_route), 0)
        shadowOf(Looper.getMainLooper()).idle()

        val planner = { allFragments(activity.supportFragmentManager).filterIsInstance<RoutePlannerFragment>().firstOrNull() }
        idleUntil(150) { planner()?.view?.findViewById<Toolbar>(R.id.toolbar)?.subtitle != null }
        val planId = planner()!!.requireArguments().getString("ooi_id")!!
        val plan = RepositoryManager.instance(app).plans.load(planId).sync()!!
        assertEquals("Lake Loop", plan.title)
        assertTrue(plan.id != "2001")
    }
}
