package app.navigation

import app.live.UserProfileLoader
import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.zendelix.gozo.R
import com.zendelix.showcase.tapPageMenuItem
import org.junit.Assert.assertTrue
import app.fragments.TrackRecorderFragment2
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.boundRecorderService
import com.zendelix.showcase.loadedDetailsPage
import com.zendelix.showcase.mainActivityOpening
import location.TrackRecorderStates.RecordingState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class StartNavigationTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun navigationAlongATourStartsTheRecorderOnItsRouteWithTheNavigationNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = boundRecorderService(app)
        signInWithSyncedProfile(app)
        idleUntil { UserProfileLoader.getInstance(app).value != null }
        val activity = mainActivityOpening("gozo://tour/2001")
        val page = loadedDetailsPage(activity)!!

        assertTrue(tapPageMenuItem(page, R.id.ooi_menu_start_navigation))
        idleUntil { service.state == RecordingState.STARTED }
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.2567; longitude = 10.5106; altitude = 560.0; accuracy = 5f; speed = 1.2f; time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

        assertEquals("2001", service.templateId)
        assertEquals(1, allFragments(activity.supportFragmentManager).filterIsInstance<TrackRecorderFragment2>().size)
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(10))
        // The device's speech engine answers that it is ready, as a device's does; the navigation has spoken its announcements.
        val speech = shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()!!)
        speech.onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
        assertTrue(speech.spokenTextList.toString(), speech.spokenTextList.isNotEmpty())
    }
}
