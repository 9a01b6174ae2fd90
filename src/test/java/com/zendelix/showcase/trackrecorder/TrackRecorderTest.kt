/*
 * Runs a recording from the permission prompt to a stored track. Location is denied and then
 * allowed at Start, "Cycling" is picked, and the first stat slot is set to current altitude
 * through the overflow menu. GPS fixes 0..4 are fed, then 5..7 after a pause and resume, before
 * End is tapped. The details page that End opens must hold a Track with all eight points, the last
 * fix's altitude and time, the length of the two recorded stretches and the chosen category.
 */
package com.zendelix.showcase.trackrecorder

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.children
import app.fragments.OoiDetailsFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.answerPermissionRequest
import com.zendelix.showcase.feedGpsFixes
import com.zendelix.showcase.pressBack
import com.zendelix.showcase.recordingOnRecorderScreen
import com.zendelix.showcase.viewShowing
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class TrackRecorderTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication
    /**
     * Captured when the test instance is built; base time for the fed fixes and for the timestamp
     * assertion.
     */
    private val start = System.currentTimeMillis()

    @After
    fun stopServer() = app.server.stop()

    /**
     * One step of 100 ms of main-looper time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Test
    fun aRecordingOfFixesPausedAndResumedIsStoredWithItsPointsTimesAndMetricsAndOpensOnItsPage() {
        // The app may not use the location yet: Start asks for it; "Don't allow" leaves the recorder's page open with
        // nothing recorded and a toast saying why, and "Allow" at the next Start starts the recording
        val (activity, screen, service) = recordingOnRecorderScreen(app, locationAllowed = false)
        // Denied first, so the recorder must stay open and must not record.
        answerPermissionRequest(activity, allow = false)
        assertEquals(app.getString(R.string.location_permission_denied), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing || service.isRecording())
        assertTrue(screen.isShown && screen.findViewById<View>(R.id.start_button).isShown)
        screen.findViewById<View>(R.id.start_button).performClick()
        idle()
        // The second Start asks again, and allowing it starts the recording.
        answerPermissionRequest(activity, allow = true)
        idleUntil { service.isRecording() }
        assertTrue(service.isRecording())
        // the category button offers the stand-in's track categories; the one tapped is the recording's
        // (tapped once the recorder's sheet has set the button up, as a user sees it ready)
        screen.findViewById<View>(R.id.selection_button_category).also { button -> idleUntil { button.hasOnClickListeners() } }.performClick()
        var picker: View? = null
        // picker is set inside the wait, so the view that finally shows all three labels is the
        // one kept.
        idleUntil(300) { picker = allFragments(activity.supportFragmentManager).filterIsInstance<TrackRecorderCategoryPickerDialogFragment>().firstOrNull()?.view; picker?.let { v -> listOf("Hiking", "Cycling", "Running").all { viewShowing(v, it) != null } } == true }
        assertTrue(listOf("Hiking", "Cycling", "Running").all { viewShowing(picker!!, it) != null })
        generateSequence(viewShowing(picker!!, "Cycling")) { it.parent as? View }.first { it.isClickable }.performClick()
        idleUntil { viewShowing(screen, "Cycling") != null }
        assertTrue(viewShowing(screen, "Cycling") != null)
        // the user puts the altitude in the first slot (overflow menu, Customize data); the slots they leave show the category's stats
        screen.findViewById<View>(R.id.overflow_button).performClick()
        val customize = app.getString(R.string.trackrecording_customize_data_heading)
        var menu: TrackRecorderOverflowMenuFragment? = null
        // Depth-first search by title through nested preference groups; null when nothing matches.
        fun androidx.preference.PreferenceGroup.titled(title: String): androidx.preference.Preference? = (0 until preferenceCount).map { getPreference(it) }
            .firstNotNullOfOrNull { if (it.title == title) it else (it as? androidx.preference.PreferenceGroup)?.titled(title) }
        idleUntil { menu = allFragments(activity.supportFragmentManager).filterIsInstance<TrackRecorderOverflowMenuFragment>().firstOrNull(); menu?.preferenceScreen?.titled(customize) != null }
        menu!!.preferenceScreen.titled(customize)!!.performClick()
        var slots: TrackRecorderStatsPreferenceFragment? = null
        // Waits for the slot's view, not just the fragment, since the click needs that view.
        idleUntil { slots = allFragments(activity.supportFragmentManager).filterIsInstance<TrackRecorderStatsPreferenceFragment>().firstOrNull(); slots?.view?.findViewById<View>(R.id.stats_field1) != null }
        slots!!.requireView().findViewById<View>(R.id.stats_field1).findViewById<View>(R.id.background).performClick()
        idleUntil { slots!!.findPreference<androidx.preference.Preference>("CurrentAltitude") != null }
        slots!!.findPreference<androidx.preference.Preference>("CurrentAltitude")!!.performClick()
        idle()
        // Back returns to the recorder before any fixes are fed.
        pressBack(activity)
        // Looked up anew on each call, so the recorder's current view is used.
        val recorder = { allFragments(activity.supportFragmentManager).filterIsInstance<app.fragments.TrackRecorderFragment2>().single().requireView() }
        feedGpsFixes(app, start, 0..4)
        // live stats: the first cell shows a stat while recording
        val firstCell = recorder().findViewById<View>(R.id.bottom_sheet_recording_stats).findViewById<FrameLayout>(R.id.cell_one)
        // The cell gains a child once a stat is shown, which takes the fed fixes.
        idleUntil(30) { firstCell.children.any() }
        assertTrue(firstCell.children.any())
        val cells = { allFragments(activity.supportFragmentManager).filterIsInstance<app.fragments.TrackRecorderFragment2>().single().view
            ?.findViewById<View>(R.id.bottom_sheet_recording_stats)?.let { sheet -> listOf(R.id.cell_one, R.id.cell_two, R.id.cell_three, R.id.cell_four, R.id.cell_five).map { sheet.findViewById<FrameLayout>(it).getChildAt(0) as? view.datacollector.TextValueView } } }
        idleUntil { cells()?.firstOrNull()?.subtextView?.text == app.getString(R.string.TrackStats_CurrentAltitude) }
        assertEquals(app.getString(R.string.TrackStats_CurrentAltitude), cells()!!.first()!!.subtextView.text.toString())
        // Every slot, the customised one and those left to the category, must show a label and a
        // value other than "--"; a cell without a TextValueView fails here too.
        cells()!!.forEach { cell -> assertTrue(cell!!.subtextView.text.toString() != "--" && cell.textView.text.toString() != "--") }
        // Pause shows in the collapsed sheet under the stats, on the screen
        val pause = recorder().findViewById<View>(R.id.pause_button)
        // The button's bottom edge, its screen y plus its height, must lie within the height of
        // the window's decor view.
        assertTrue(pause.isShown && IntArray(2).also { pause.getLocationOnScreen(it) }[1] + pause.height <= activity.window.decorView.height)
        pause.performClick()
        idle()
        recorder().findViewById<View>(R.id.resume_button).performClick()
        idle()
        feedGpsFixes(app, start, 5..7)
        recorder().findViewById<View>(R.id.end_button).performClick()

        var page: OoiDetailsFragment? = null
        idleUntil { page = allFragments(activity.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().firstOrNull(); page?.detailed != null }
        val track = page!!.detailed as Track
        val points = track.geoJson.joinedCoordinates()
        // Five fixes (0..4) plus three (5..7) make 8 points.
        assertEquals(8, points.size)
        assertEquals(635.0, points.last().altitude, 0.1)
        // The last fix fed is index 7, so its time is start + 7 × 20 000 ms, that is start + 140
        // 000 ms.
        assertEquals(start + 7 * 20_000L, track.path.segments.last().asGeoJson().joinedTimestamps().last())
        // two recorded stretches of 400 m and 200 m; the pause between them is not walked
        assertEquals(600.0, track.metrics!!.length.toDouble(), 20.0)
        assertEquals("Cycling", track.category?.title)
    }
}
