package app.navigation

import android.app.NotificationManager
import app.fragments.TrackRecorderFragment2
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.recordingFromTourMenu
import com.zendelix.showcase.trackrecorder.TrackRecorderPreferences
import com.zendelix.showcase.trackrecorder.TrackTemplates.RecorderMode
import location.TrackRecorderStates.RecordingState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tour's "Use as template" records a track along the tour, without navigation. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class UseAsTemplateTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun aTourUsedAsTemplateFromItsMenuIsRecordedAlongWithoutNavigation() {
        // recordingFromTourMenu returns the activity and the recorder service as a pair,
        // destructured here.
        val (activity, service) = recordingFromTourMenu(app, R.id.ooi_menu_use_as_template)

        assertEquals(RecordingState.STARTED, service.state)
        assertEquals("2001", service.templateId)
        assertEquals(RecorderMode.TEMPLATE, TrackRecorderPreferences(app).recorderMode)
        assertEquals(1, allFragments(activity.supportFragmentManager).filterIsInstance<TrackRecorderFragment2>().size)
        // StartNavigationTest waits for notification id 10 after starting navigation, so its
        // absence here shows that no navigation runs.
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(10))
    }
}
