package app.occupancy

import android.os.Looper
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.paging.Pager
import com.zendelix.showcase.StandInServerApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class OccupancyAlternativesSourceTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun aBusyToursLessBusyAlternativesAreListedWithTheirExplanation() {
        val oax = OAX(app)
        oax.communityX().user().login("demo@example.invalid", "demo-pass").sync()
        val summitTrail = oax.contents().loadOoiSnippet("2002", OoiType.TOUR).sync() as TourSnippet
        val occupancy = oax.occupancy().loadOccupancy(summitTrail).sync()!!
        assertEquals(5, occupancy.group)

        var pager: Pager<OoiSnippet>? = null
        OccupancyAlternativesSource(occupancy.alternatives).fetchSnippets(oax, 10, 10, CachingOptions.builder().build()) { pager = it }
        repeat(100) { if (pager == null) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(50) } }
        val alternatives = pager!!.next()!!.sync()!!

        assertEquals(listOf("Lake Loop"), alternatives.map { it!!.title })
        assertEquals("Lake Loop is less busy", (alternatives[0] as IdObject).get<String>("occupancy_alternative_text"))
    }
}
