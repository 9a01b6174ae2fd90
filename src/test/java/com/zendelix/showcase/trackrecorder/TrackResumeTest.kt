package com.zendelix.showcase.trackrecorder

import android.view.View
import com.zendelix.showcase.tapPageMenuItem
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.screenShown
import app.fragments.OoiDetailsFragment
import app.fragments.TrackRecorderFragment2
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.api.sync.getBackendId
import com.zendelix.sdk.standInContent
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.feedGpsFixes
import com.zendelix.showcase.recordingOnRecorderTab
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

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class TrackResumeTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication
    /**
     * Both feedGpsFixes calls share this start time, so fixes 0..2 and 3..4 fall on one time base.
     */
    private val start = System.currentTimeMillis()

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun resumingAStoppedTrackFromItsPageRecordsOnTheSameTrack() {
        val (activity, screen, service) = recordingOnRecorderTab(app)
        // Indices 0, 1 and 2 give the first three fixes.
        feedGpsFixes(app, start, 0..2)
        screen.findViewById<View>(R.id.end_button).performClick()
        var page: OoiDetailsFragment? = null
        // The lambda assigns page on each poll, so page holds the last details fragment found;
        // polling stops once its detailed object has loaded.
        idleUntil(300) { page = allFragments(activity.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().firstOrNull(); page?.detailed != null }
        // This throws ClassCastException if the page shows anything but a Track.
        val track = page!!.detailed as Track

        // the recorder's own start is still queued: the resume from the page is the one after it
        while (shadowOf(app).nextStartedService != null) Unit
        assertTrue(tapPageMenuItem(page!!, R.id.ooi_menu_resume_recording))
        // The resume's start intent goes to the service by hand with startId 1, since Robolectric
        // does not run it.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        // The page closes: the recorder shows again, with the bottom bar to reach the other tabs.
        val recorder = screenShown<TrackRecorderFragment2>(activity)
        val bar = activity.findViewById<View>(R.id.bottom_navigation_view)
        // The bar slides back in, so the test waits until its translationY reaches 0 before
        // checking it.
        idleUntil { bar.translationY == 0f }
        assertTrue(recorder != null && bar.isShown && bar.translationY == 0f)
        // Fixes 3 and 4: with the earlier three, that makes five.
        feedGpsFixes(app, start, 3..4)
        // While it records again, the track's page (its link opened while the app runs) offers no second resume.
        activity.onNewIntent(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("zendelix://track/${track.id}")))
        val pageWhileRecording = detailsPageOnceLoaded(activity)!!
        assertEquals(track.id, pageWhileRecording.detailed!!.id)
        assertFalse(tapPageMenuItem(pageWhileRecording, R.id.ooi_menu_resume_recording))
        service.stop()

        // sync() blocks until the load finishes, and !! fails the test if the track is missing.
        val resumed = RepositoryManager.instance(app).tracks.load(track.id).sync()!!
        // 3 fixes before the end plus 2 after the resume give 5 coordinates, so the resume
        // extended the same track id.
        assertEquals(5, resumed.geoJson.joinedCoordinates().size)

        // The user publishes the track from its page's menu.
        assertTrue(tapPageMenuItem(pageWhileRecording, R.id.ooi_menu_publish))
        // single throws unless exactly one dialog tagged PUBLISH_TRACK exists.
        val confirm = allFragments(pageWhileRecording.requireActivity().supportFragmentManager).filterIsInstance<dialog.AlertDialogFragment>().single { it.tag == "PUBLISH_TRACK" }
        (confirm.dialog as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The track is reloaded on each call, so polling sees the workflow change.
        val workflow = { RepositoryManager.instance(app).tracks.load(track.id).sync()?.meta?.workflow }
        idleUntil(100) { workflow() == Meta.WorkflowState.PUBLISHED }
        assertEquals(Meta.WorkflowState.PUBLISHED, workflow())
        // The publishing's sync makes it public on the server.
        val onServer = { RepositoryManager.instance(app).tracks.load(track.id).sync()?.getBackendId()?.takeUnless { SyncUtils.isLocalId(it) }?.let { standInContent(app, it) } }
        idleUntil(300) { onServer()?.contains("\"published\"") == true }
        // The failure message prints the server content.
        assertTrue(onServer().toString(), onServer()!!.contains("\"published\""))
    }
}
