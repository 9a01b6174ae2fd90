package fragments

import android.os.Looper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.idleUntilSynced
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.sdk.standInContent
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.confirmAlert
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.tapPageMenuItem
import app.fragments.OoiDetailsFragment
import com.zendelix.sdk.objects.ooi.Label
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
        // A signed-in user: the copy syncs to the server while its pages open.
        signInWithSyncedProfile(app)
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

        // The plan's page converts it into a route from its menu; the route's page opens, the plan stays.
        val planActivity = mainActivityOpening("zendelix://tour/$planId")
        assertTrue(tapPageMenuItem(detailsPageOnceLoaded(planActivity)!!, R.id.ooi_menu_convert_plan_to_route))
        val routePage = { allFragments(planActivity.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().firstOrNull { it.arguments?.getString(OoiDetailsFragment.ARG_ID) != planId } }
        // It opens within seconds, without waiting for the routes' sync.
        idleUntil(50) { routePage()?.detailed != null }
        val route = RepositoryManager.instance(app).routes.load(routePage()!!.detailed!!.id).sync()!!
        assertEquals("Lake Loop", route.title)
        // Every route of the user's routes carries the plan label (RoutesRepository.createBlocking); the plan is kept (importPlan(plan, false)).
        assertTrue(route.hasLabel(Label.PLAN))
        assertEquals("Lake Loop", RepositoryManager.instance(app).plans.load(planId).sync()!!.title)

        // The user's track recorded on another device (7501, on the server), published from its
        // page's menu (its unchanged path is left out of the upload), converts into a route from its page's menu.
        idleUntilSynced(app, Repository.Type.TRACKS) { RepositoryManager.instance(app).tracks.load("7501").sync() != null }
        val publishActivity = mainActivityOpening("zendelix://track/7501")
        assertTrue(tapPageMenuItem(detailsPageOnceLoaded(publishActivity)!!, R.id.ooi_menu_publish))
        confirmAlert(publishActivity)
        idleUntilSynced(app, Repository.Type.TRACKS) { standInContent(app, "7501").contains("\"published\"") }
        val trackActivity = mainActivityOpening("zendelix://track/7501")
        assertTrue(tapPageMenuItem(detailsPageOnceLoaded(trackActivity)!!, R.id.ooi_menu_convert_track_to_route))
        confirmAlert(trackActivity)
        val converted = { allFragments(trackActivity.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().firstOrNull { it.arguments?.getString(OoiDetailsFragment.ARG_ID) != "7501" } }
        idleUntil(150) { converted()?.detailed != null }
        val fromTrack = RepositoryManager.instance(app).routes.load(converted()!!.detailed!!.id).sync()!!
        assertEquals("Morning Walk to the Lake", fromTrack.title)
        assertEquals(622, fromTrack.metrics!!.elevation!!.maxAltitude)
    }
}
