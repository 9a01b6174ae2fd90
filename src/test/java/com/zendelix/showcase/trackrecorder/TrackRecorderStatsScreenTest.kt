/*
 * Checks setting the third recorder stat slot to top speed. From the recorder's overflow menu the
 * test finds the customise-data item by title, opens the stats screen, taps the third field and
 * picks the MaxSpeed option. The preference list is measured and laid out by hand at 1080×1920 so
 * that its rows exist. The result is read back from TrackRecorderPreferences for the category the
 * recorder flows replay.
 */
package com.zendelix.showcase.trackrecorder

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.objects.category.TrackStatsType
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import com.zendelix.sdk.allFragments
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.boundRecorderService
import com.zendelix.showcase.settings.RadioButtonPreference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class TrackRecorderStatsScreenTest {

    /**
     * Read once per test instance and shared by the test and stopServer.
     */
    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun theThirdSlotOfTheRecorderStatsIsSetToTopSpeedForTheDefaultRecordingCategory() {
        // The user opens the recorder, its overflow menu and there the item that customises the recorder's data.
        // The recorder binds its service as on a device.
        val service = boundRecorderService(app)
        val activity = mainActivityOpening("gozo://trackrecorder")
        var recorder: app.fragments.TrackRecorderFragment2? = null
        idleUntil(100) { recorder = allFragments(activity.supportFragmentManager).filterIsInstance<app.fragments.TrackRecorderFragment2>().singleOrNull(); recorder?.view != null }
        recorder!!.requireView().findViewById<View>(R.id.overflow_button_start).performClick()
        val customise = activity.getString(R.string.trackrecording_customize_data_heading)
        // Depth-first search by title through nested groups; returns the first match, or null when
        // none matches.
        fun item(group: PreferenceGroup): Preference? = (0 until group.preferenceCount).map { group.getPreference(it) }
            .firstNotNullOfOrNull { if (it.title == customise) it else (it as? PreferenceGroup)?.let(::item) }
        var menu: TrackRecorderOverflowMenuFragment? = null
        // Waits until the overflow menu is attached and its screen contains the item.
        idleUntil(100) { menu = allFragments(activity.supportFragmentManager).filterIsInstance<TrackRecorderOverflowMenuFragment>().singleOrNull(); menu?.preferenceScreen?.let(::item) != null }
        item(menu!!.preferenceScreen)!!.performClick()
        var screen: TrackRecorderStatsFragment? = null
        idleUntil(100) { screen = allFragments(activity.supportFragmentManager).filterIsInstance<TrackRecorderStatsFragment>().singleOrNull(); screen != null }
        var stats: TrackRecorderStatsPreferenceFragment? = null
        // isAdded is checked first because childFragmentManager throws on a fragment that is not
        // attached; the "header" preference marks a filled stats list.
        idleUntil(100) { stats = if (!screen!!.isAdded) null else screen!!.childFragmentManager.fragments.filterIsInstance<TrackRecorderStatsPreferenceFragment>().firstOrNull(); stats?.findPreference<androidx.preference.Preference>("header") != null }

        val list = stats!!.requireView().findViewById<RecyclerView>(androidx.preference.R.id.recycler_view)
        // A RecyclerView creates its rows only during layout, which this test drives itself.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewById<View>(R.id.stats_field3).findViewById<View>(R.id.background).performClick()
        // Tapping the slot adds its options as preferences, MaxSpeed among them.
        idleUntil(100) { stats!!.findPreference<RadioButtonPreference>("MaxSpeed") != null }
        // The slot's options are rows with a height and a radio button.
        shadowOf(Looper.getMainLooper()).idle()
        // Laid out again, so rows for the new options are built and measured.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // At least one row must have a widget with the checkbox id and a height above 0, so the
        // options are real rows, not empty space.
        assertTrue((0 until list.childCount).map(list::getChildAt).any { it.findViewById<View>(android.R.id.checkbox) != null && it.height > 0 })
        stats!!.findPreference<RadioButtonPreference>("MaxSpeed")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // single fails unless the flow has replayed exactly one category.
        val category = TrackRecorderFlows.trackingCategory.replayCache.single()
        // The third slot is index 2 of the stored stats list.
        assertEquals(TrackStatsType.MAX_SPEED, TrackRecorderPreferences(app).getTrackStats(category.id)[2])
    }
}
