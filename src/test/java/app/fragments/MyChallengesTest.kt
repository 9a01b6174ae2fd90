package app.fragments

import app.action2.OoiAction
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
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
class MyChallengesTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun aChallengeSignedUpForOnItsPageIsListedInMyChallenges() {
        signInWithSyncedProfile(app)
        val challenge = detailsPageOnceLoaded(mainActivityOpening("zendelix://challenge/7001"))!!
        OoiAction.CHALLENGE_SIGNUP.execute(challenge, challenge.detailed!!, null)
        // The sign-up goes out with the next sync, the app's own or this one.
        val sync = OAX(app).communityX().synchronization()
        idleUntil(50) { ("7001" in sync.loadChallengeIds().sync()!!.ids).also { if (!it) RepositoryManager.instance(app).challenges.sync(SyncTrigger.USER, false) } }
        assertEquals(listOf("7001"), sync.loadChallengeIds().sync()!!.ids)

        val mine = screenShown<MyChallengesFragment>(mainActivityOpening("zendelix://mychallenges"))!!
        idleUntil { viewShowing(mine.requireView(), "100 km in Autumn") != null }
        assertNotNull(viewShowing(mine.requireView(), "100 km in Autumn"))
    }
}
