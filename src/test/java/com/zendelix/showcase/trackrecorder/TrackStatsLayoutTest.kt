/*
 * Checks that a stat set for one slot of the "hike" category replaces only that slot when
 * TrackStatsHelper resolves the category's list. It also checks that another category keeps no
 * choices and that saving null clears them again.
 */
package com.zendelix.showcase.trackrecorder

import android.app.Application
import com.zendelix.sdk.objects.category.TrackStatsType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TrackStatsLayoutTest {

    private val preferences = TrackRecorderPreferences(RuntimeEnvironment.getApplication())
    private val hiking = listOf(
        TrackStatsType.RECORDING_TIME, TrackStatsType.TOTAL_DISTANCE, TrackStatsType.TOTAL_ASCENT,
        TrackStatsType.TOTAL_DESCENT, TrackStatsType.CURRENT_ALTITUDE,
    )

    private fun shown(categoryStats: List<TrackStatsType>?) = TrackStatsHelper.resolveTrackStats(categoryStats, preferences.getTrackStats("hike"))

    @Test
    fun aChosenStatReplacesItsSlotOnlyForItsCategoryUntilReset() {
        preferences.setTrackStat("hike", 2, TrackStatsType.MAX_SPEED)

        // Slot 2 holds TOTAL_ASCENT, so the expected list swaps it for MAX_SPEED and keeps the
        // other four.
        assertEquals(hiking.toMutableList().apply { set(2, TrackStatsType.MAX_SPEED) }, shown(hiking))
        assertEquals(emptyList<TrackStatsType>(), preferences.getTrackStats("bike"))

        preferences.saveTrackStats("hike", null)
        assertEquals(hiking, shown(hiking))
        assertEquals(TrackStatsHelper.DEFAULT_TRACK_STATS, shown(null))
    }
}
