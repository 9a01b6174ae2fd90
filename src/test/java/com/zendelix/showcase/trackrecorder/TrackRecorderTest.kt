package com.zendelix.showcase.trackrecorder

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.children
import app.fragments.OoiDetailsFragment
import app.action2.OoiAction
import app.fragments.TrackRecorderFragment2
import com.zendelix.showcase.MainActivity
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
    private val start = System.currentTimeMillis()

    @After
    fun stopServer() = app.server.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** GPS fixes as a device gives them: about 100 m apart to the north, 20 s apart, climbing 5 m each. */
    private fun feedFixes(indices: IntRange) = indices.forEach { i ->
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.0 + i * 0.0009; longitude = 11.0; altitude = 600.0 + i * 5
            accuracy = 5f; speed = 5f; time = start + i * 20_000L
            elapsedRealtimeNanos = i * 20_000_000_000L
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        idle()
    }

    private lateinit var service: TrackRecorderService

    /** Signs in, opens the recorder, starts a recording and feeds it [fixes]; returns the recorder screen. */
    private fun recordingScreen(fixes: IntRange): Pair<MainActivity, View> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        service = Robolectric.buildService(TrackRecorderService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackRecorderService::class.java), service.onBind(Intent()))
        signInWithSyncedProfile(app)
        val activity = mainActivityOpening("gozo://trackrecorder")
        repeat(20) { idle() }
        val screen = allFragments(activity.supportFragmentManager).filterIsInstance<TrackRecorderFragment2>().single().requireView()
        screen.findViewById<View>(R.id.start_button).performClick()
        idle()
        feedFixes(fixes)
        return activity to screen
    }

    private fun trackPage(activity: MainActivity): OoiDetailsFragment {
        var page: OoiDetailsFragment? = null
        idleUntil { page = allFragments(activity.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().firstOrNull(); page?.detailed != null }
        return page!!
    }

    @Test
    fun aRecordingOfFixesPausedAndResumedIsStoredWithItsPointsTimesAndMetricsAndOpensOnItsPage() {
        val (activity, screen) = recordingScreen(0..4)
        // live stats: the first cell shows a stat while recording
        val firstCell = screen.findViewById<View>(R.id.bottom_sheet_recording_stats).findViewById<FrameLayout>(R.id.cell_one)
        assertTrue(firstCell.children.any())
        screen.findViewById<View>(R.id.pause_button).performClick()
        idle()
        screen.findViewById<View>(R.id.resume_button).performClick()
        idle()
        feedFixes(5..7)
        screen.findViewById<View>(R.id.end_button).performClick()

        val track = trackPage(activity).detailed as Track
        val points = track.geoJson.joinedCoordinates()
        assertEquals(8, points.size)
        assertEquals(635.0, points.last().altitude, 0.1)
        assertEquals(start + 7 * 20_000L, track.path.segments.last().asGeoJson().joinedTimestamps().last())
        assertEquals(700.0, track.metrics!!.length.toDouble(), 20.0)
    }

    @Test
    fun resumingAStoppedTrackFromItsPageRecordsOnTheSameTrack() {
        val (activity, screen) = recordingScreen(0..2)
        screen.findViewById<View>(R.id.end_button).performClick()
        val page = trackPage(activity)
        val track = page.detailed as Track

        assertTrue(OoiAction.RESUME_RECORDING.isAvailable(activity, track))
        OoiAction.RESUME_RECORDING.execute(page, track, null)
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        feedFixes(3..4)
        service.stop()
        repeat(10) { idle() }

        val resumed = RepositoryManager.instance(app).tracks.load(track.id).sync()!!
        assertEquals(5, resumed.geoJson.joinedCoordinates().size)
    }
}
