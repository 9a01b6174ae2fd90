package app.fragments

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.viewShowing
import org.junit.After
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
    fun aChallengeISignedUpToIsListedInMyChallenges() {
        signInWithSyncedProfile(app)
        // as the challenge page's sign-up action does
        val challenge = OAX(app).contents().loadOoi("7001").sync() as Challenge
        RepositoryManager.instance(app).challenges.signup(challenge).sync()

        val screen = screenShown<MyChallengesFragment>(mainActivityOpening("zendelix://mychallenges"))!!
        idleUntil(300) { viewShowing(screen.requireView(), "100 km in Autumn") != null }
        assertNotNull(viewShowing(screen.requireView(), "100 km in Autumn"))
    }
}
