/*
 * Checks that ProjectRegionChecker.addMidpoints fills a leg of about 5 km with midpoints until the
 * returned pair's two lists each hold exactly the given maximum of 100 entries.
 */
package app.geo

import android.app.Application
import com.zendelix.sdk.objects.ApiLocation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProjectRegionCheckerTest {

    @Test
    fun aFiveKilometreLegGetsMidpointsUpToMaxPointsAndNoMore() {
        // Two points about 5 km apart due north, with timestamps an hour apart.
        val locations = arrayListOf(ApiLocation(47.0, 11.0), ApiLocation(47.045, 11.0))
        // The timestamps are in milliseconds, one hour apart, and run parallel to the locations.
        val timestamps = arrayListOf(0L, 3_600_000L)

        val result = ProjectRegionChecker.addMidpoints(locations, timestamps, 100, 0)

        // Both lists are checked so they stay the same length at the cap.
        assertEquals(100, result.first.size)
        assertEquals(100, result.second.size)
    }
}
