package com.zendelix.showcase.trackrecorder

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.objects.category.TrackStatsType
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.settings.RadioButtonPreference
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

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class TrackRecorderStatsScreenTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun theThirdSlotOfTheRecorderStatsIsSetToTopSpeedForTheDefaultRecordingCategory() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = TrackRecorderStatsFragment.newInstance()
        (activity as BaseFragment.HostDelegate).openFragmentWithTransitions(screen, emptyList())
        var stats: TrackRecorderStatsPreferenceFragment? = null
        idleUntil(100) { stats = if (!screen.isAdded) null else screen.childFragmentManager.fragments.filterIsInstance<TrackRecorderStatsPreferenceFragment>().firstOrNull(); stats?.findPreference<androidx.preference.Preference>("header") != null }

        val list = stats!!.requireView().findViewById<RecyclerView>(androidx.preference.R.id.recycler_view)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewById<View>(R.id.stats_field3).findViewById<View>(R.id.background).performClick()
        idleUntil(100) { stats!!.findPreference<RadioButtonPreference>("MaxSpeed") != null }
        // The slot's options are rows with a height and a radio button.
        shadowOf(Looper.getMainLooper()).idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        assertTrue((0 until list.childCount).map(list::getChildAt).any { it.findViewById<View>(android.R.id.checkbox) != null && it.height > 0 })
        stats!!.findPreference<RadioButtonPreference>("MaxSpeed")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val category = TrackRecorderFlows.trackingCategory.replayCache.single()
        assertEquals(TrackStatsType.MAX_SPEED, TrackRecorderPreferences(app).getTrackStats(category.id)[2])
    }
}
