/*
 * Signs in a user whose profile is synced and signs up to a challenge from the challenges list. It
 * then waits for the challenges sync until the server's stored content for 7001 lists participant
 * 100. Finally it opens My challenges from a deep link and waits for the challenge's title to show
 * there.
 */
package app.fragments

import com.fasterxml.jackson.databind.ObjectMapper
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.idleUntilSynced
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.sdk.standInContent
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.signUpInChallengesList
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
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
    fun aChallengeSignedUpToFromTheChallengesListReachesTheServerAndIsListedInMyChallenges() {
        signInWithSyncedProfile(app)
        signUpInChallengesList("100 km in Autumn")

        // Reads the server's stored JSON for 7001, gathers every participants array found at any
        // depth and flattens their values to text, so the check holds whichever object nests the
        // array.
        idleUntilSynced(app, Repository.Type.CHALLENGES) { "100" in ObjectMapper().readTree(standInContent(app, "7001")).findValues("participants").flatten().map { it.asText() } }
        assertTrue("100" in ObjectMapper().readTree(standInContent(app, "7001")).findValues("participants").flatten().map { it.asText() })
        val screen = screenShown<MyChallengesFragment>(mainActivityOpening("zendelix://mychallenges"))!!
        idleUntil(300) { viewShowing(screen.requireView(), "100 km in Autumn") != null }
        assertNotNull(viewShowing(screen.requireView(), "100 km in Autumn"))
    }
}
