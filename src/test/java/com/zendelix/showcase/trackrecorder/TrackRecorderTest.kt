package com.zendelix.showcase.trackrecorder

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import app.fragments.TrackRecorderFragment2
import com.zendelix.sdk.allFragments
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.trackrecorder.TrackTemplates.TrackingEvent
import location.TrackRecorderStates.RecordingState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class TrackRecorderTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Test
    fun theRecorderScreenStartsPausesResumesAndStopsARecordingOfANewTrack() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = Robolectric.buildService(TrackRecorderService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackRecorderService::class.java), service.onBind(Intent()))

        val activity = mainActivityOpening("gozo://trackrecorder")
        repeat(20) { idle() }
        val recorder = allFragments(activity.supportFragmentManager).filterIsInstance<TrackRecorderFragment2>().single()

        recorder.startRecording(null)
        idle()
        assertEquals(RecordingState.STARTED, TrackRecorderPreferences(app).recordingState)
        service.pause()
        idle()
        assertEquals(RecordingState.PAUSED, TrackRecorderPreferences(app).recordingState)
        recorder.startRecording(null)
        val trackId = TrackRecorderPreferences(app).activeTrackId!!
        service.stop()
        repeat(10) { idle() }

        assertEquals(TrackingEvent.Type.EDIT_TRACK, service.trackingEvents.value!!.type)
        assertEquals(trackId, service.trackingEvents.value!!.trackId)
        assertEquals(RecordingState.STOPPED, TrackRecorderPreferences(app).recordingState)
        assertEquals(null, TrackRecorderPreferences(app).activeTrackId)
    }
}
