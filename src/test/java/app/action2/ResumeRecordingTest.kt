package app.action2

import android.os.Looper
import com.zendelix.gozo.R
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.loadedDetailsPage
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.trackrecorder.TrackRecorderPreferences
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import location.TrackRecorderStates.RecordingState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class ResumeRecordingTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    private fun trackLastRecordedAgo(minutes: Long): OoiDetailed {
        val last = System.currentTimeMillis() - minutes * 60_000
        return ObjectMappers.getSharedMapper().readValue(
            """{"id":"t9","type":"track","title":"Evening walk","path":{"segments":[{"id":"s1","mainIndex":0,"routes":[{"type":"FeatureCollection",
            "features":[{"type":"Feature","geometry":{"type":"LineString","coordinates":[[10.50,47.25],[10.51,47.26]]},
            "properties":{"times":[${last - 60_000},$last,null,0]}}]}]}]}}""",
            OoiDetailed::class.java
        )
    }

    @Test
    fun aTrackRecordedWithinTheHourIsResumedByTheRecorderUnlessAnotherRecordingRuns() {
        val activity = mainActivityOpening("gozo://tour/2001")
        val page = loadedDetailsPage(activity)
        val recent = trackLastRecordedAgo(10)

        assertFalse(OoiAction.RESUME_RECORDING.isAvailable(activity, page!!.detailed!!))
        assertFalse(OoiAction.RESUME_RECORDING.isAvailable(activity, trackLastRecordedAgo(61)))
        TrackRecorderPreferences(activity).recordingState = RecordingState.PAUSED
        assertFalse(OoiAction.RESUME_RECORDING.isAvailable(activity, recent))
        TrackRecorderPreferences(activity).recordingState = RecordingState.STOPPED
        assertTrue(OoiAction.RESUME_RECORDING.isAvailable(activity, recent))

        while (shadowOf(activity.application).nextStartedService != null) Unit
        OoiAction.RESUME_RECORDING.execute(page!!, recent, null)
        shadowOf(Looper.getMainLooper()).idle()

        val started = shadowOf(activity.application).nextStartedService
        assertEquals(TrackRecorderService::class.java.name, started.component!!.className)
        assertEquals("t9", started.getStringExtra("ooi_id"))
        assertEquals(activity.getString(R.string.track_resume_notification), ShadowToast.getTextOfLatestToast())
    }
}
