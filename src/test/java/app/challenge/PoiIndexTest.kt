/*
 * Builds an index of POI snippets parsed from JSON and queries it at points due north of each POI.
 * A POI with a notificationDistance of 200 is found about 150 m away. One without it is missed at
 * 150 m but found at about 33 m. After reset the index finds nothing, even where it found a POI
 * before.
 */
package app.challenge

import android.app.Application
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PoiIndexTest {

    /**
     * The point array is longitude first, then latitude. The extra text is spliced in just before
     * the closing brace, so it has to start with a comma.
     */
    private fun poi(id: String, lng: Double, lat: Double, extra: String = "") = ObjectMappers.getSharedMapper().readValue(
        """{"id":"$id","type":"poi","title":"$id","point":[$lng,$lat]$extra}""", OoiSnippet::class.java
    )

    // 0.00135 degrees of latitude are about 150 m, 0.0003 about 33 m.
    private fun north(lng: Double, lat: Double, degrees: Double) = ApiLocation.builder().longitude(lng).latitude(lat + degrees).build()

    @Test
    fun aChallengePoiIsHitWithinItsNotificationDistanceOrFiftyMetresUntilTheIndexIsReset() {
        val index = PoiIndex.getInstance(RuntimeEnvironment.getApplication())
        index.addSnippets(listOf(poi("chapel", 10.5012, 47.2534, ""","notificationDistance":200"""), poi("hut", 10.615, 47.315)))

        // 0.00135 degrees north is about 150 m, inside the chapel's 200 m, so it is hit.
        assertEquals(listOf("chapel"), index.findPoiIdsNear(north(10.5012, 47.2534, 0.00135)))
        // The hut sets no distance, and 150 m is beyond the distance it gets.
        assertEquals(emptyList<String>(), index.findPoiIdsNear(north(10.615, 47.315, 0.00135)))
        assertEquals(listOf("hut"), index.findPoiIdsNear(north(10.615, 47.315, 0.0003)))

        // The same 33 m query that found the hut just before now returns an empty list.
        index.reset()
        assertEquals(emptyList<String>(), index.findPoiIdsNear(north(10.615, 47.315, 0.0003)))
    }
}
