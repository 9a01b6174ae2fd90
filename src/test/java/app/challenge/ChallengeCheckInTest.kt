package app.challenge

import androidx.preference.PreferenceManager
import com.fasterxml.jackson.databind.ObjectMapper
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.idleUntilSynced
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.feedGpsFixes
import com.zendelix.showcase.recordingOnRecorderScreen
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL

/** From the program's start: a recording that passes over the POI a joined challenge collects checks in there. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class ChallengeCheckInTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    /** The POIs the stand-in counts as collected by the signed-in user in challenge 7001. */
    private fun collectedOnServer(): List<String> {
        val host = PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.customServerUrlKey), null)
        val connection = URL("https://$host/api/v2/project/demo/contents/7001?key=demo-key").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer " + OAX(app).communityX().user().activeSession!!.token)
        return ObjectMapper().readTree(connection.inputStream).findValues("completedPoiIds").flatten().map { it.asText() }
    }

    @Test
    fun aRecordingOverTheChallengesPoiChecksInThere() {
        recordingOnRecorderScreen(app)
        // signed up to "100 km in Autumn" (which collects the Waymark Cross, 1090) as its page does, and synced
        val challenges = RepositoryManager.instance(app).challenges
        challenges.signup(OAX(app).contents().loadChallenge("7001").sync()!!).sync()
        idleUntilSynced(app, Repository.Type.CHALLENGES) {
            challenges.loadChallenges(ChallengesRepositoryQuery.builder().build()).sync().orEmpty().any { it.challengeParticipant?.progress != null }
        }

        // fixes 100 m apart to the north from 500 m south of the cross, over it (fix 5) and on
        feedGpsFixes(app, System.currentTimeMillis(), 0..8)
        idleUntil(300) { "1090" in collectedOnServer() }
        assertTrue(collectedOnServer().toString(), "1090" in collectedOnServer())
    }
}
