package app.fragments

import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.framework.views.CardTextView
import com.zendelix.showcase.mainActivityOpening
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class UserStatsLinkTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun theTrackStatsShareLinkOpensTheSignedInUsersStatisticsWithTheirMapSwitch() {
        signInWithSyncedProfile(app)
        val activity = mainActivityOpening("gozo://trackstats#share=1")
        var stats: UserStatsFragment? = null
        idleUntil(50) { stats = allFragments(activity.supportFragmentManager).filterIsInstance<UserStatsFragment>().firstOrNull(); stats?.view != null }

        val switch = stats!!.requireView().findViewById<CardTextView>(R.id.map_list_switch)
        assertTrue(switch.textView.text.isNotEmpty())
    }
}
