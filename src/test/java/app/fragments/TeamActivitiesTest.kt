package app.fragments

import android.widget.Button
import android.widget.EditText
import app.action2.OoiAction
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.myPageOfSignedInDemoUser
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class TeamActivitiesTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun aJointTripCreatedFromATourReachesTheServerAndShowsInMyTrips() {
        signInWithSyncedProfile(app)
        val activity = mainActivityOpening("zendelix://tour/2001")
        val tour = detailsPageOnceLoaded(activity)!!
        OoiAction.CREATE_TEAM_ACTIVITY.execute(tour, tour.detailed!!, null)
        val editor = screenShown<TeamActivityEditFragment>(activity)!!
        editor.requireView().findViewById<EditText>(R.id.ooi_title).setText("Lake Loop on Sunday")
        editor.requireView().findViewById<Button>(R.id.button_left).performClick()

        // The new trip goes out with the next sync, the app's own or this one.
        val sync = OAX(app).communityX().synchronization()
        fun mine() = sync.loadTeamActivities(sync.loadTeamActivityIds().sync()!!.ids).sync().orEmpty().filter { it.title == "Lake Loop on Sunday" }
        idleUntil(50) { mine().isNotEmpty().also { if (!it) RepositoryManager.instance(app).teamActivities.sync(SyncTrigger.USER, false) } }
        assertEquals("2001", mine().single().targetContent.id)

        val myPage = myPageOfSignedInDemoUser(app)
        clickOnceShown(myPage, app.getString(R.string.community_teamActivities))
        val trips = screenShown<TeamActivitiesFragment>(myPage.requireActivity())!!
        idleUntil { viewShowing(trips.requireView(), "Lake Loop on Sunday") != null }
        assertNotNull(viewShowing(trips.requireView(), "Lake Loop on Sunday"))
    }
}
