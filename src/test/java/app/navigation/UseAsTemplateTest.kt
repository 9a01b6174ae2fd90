package app.navigation

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import app.fragments.TrackRecorderFragment2
import app.live.UserProfileLoader
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.boundRecorderService
import com.zendelix.showcase.loadedDetailsPage
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.tapPageMenuItem
import com.zendelix.showcase.trackrecorder.TrackRecorderPreferences
import com.zendelix.showcase.trackrecorder.TrackTemplates.RecorderMode
import location.TrackRecorderStates.RecordingState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Job 50: a tour's "Use as template" records a track along the tour, without navigation. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class UseAsTemplateTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun aTourUsedAsTemplateFromItsMenuIsRecordedAlongWithoutNavigation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = boundRecorderService(app)
        signInWithSyncedProfile(app)
        idleUntil { UserProfileLoader.getInstance(app).value != null }
        val activity = mainActivityOpening("gozo://tour/2001")

        assertTrue(tapPageMenuItem(loadedDetailsPage(activity)!!, R.id.ooi_menu_use_as_template))
        idleUntil { service.state == RecordingState.STARTED }
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.2567; longitude = 10.5106; altitude = 560.0; accuracy = 5f; speed = 1.2f; time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

        assertEquals(RecordingState.STARTED, service.state)
        assertEquals("2001", service.templateId)
        assertEquals(RecorderMode.TEMPLATE, TrackRecorderPreferences(app).recorderMode)
        assertEquals(1, allFragments(activity.supportFragmentManager).filterIsInstance<TrackRecorderFragment2>().size)
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(10))
    }
}
