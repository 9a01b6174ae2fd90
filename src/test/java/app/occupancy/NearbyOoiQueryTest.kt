package app.occupancy

import android.app.Application
import app.models.NearbyCategory
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.nearby.NearbyQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.pointAtStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NearbyOoiQueryTest {

    private val server = ContentServer()
    private lateinit var oax: OAX

    @Before
    fun pointAtServer() {
        pointAtStandIn(RuntimeEnvironment.getApplication(), server)
        oax = OAX(RuntimeEnvironment.getApplication())
    }

    @After
    fun stopServer() = server.stop()

    /**
     * maxCount goes to fetchSnippets: with -1 the second test gets three results, with 1 it gets
     * one.
     */
    private fun pager(id: String, maxCount: Int, vararg categories: String): Pager<OoiSnippet> {
        var pager: Pager<OoiSnippet>? = null
        NearbyOoiQuery(NearbyQuery.builder().id(id).type(OoiType.TOUR).categories(categories.toList()).build())
            .fetchSnippets(oax, 10, maxCount, null) { pager = it }
        // Fails here if the callback was not called during fetchSnippets.
        return pager!!
    }

    @Test
    fun theTopPartnerRecommendationsNearATourComeFromTheNearbyApi() {
        val partners = pager("2001", -1, NearbyCategory.Type.RECOMMENDATIONS.categoryId).next()!!.sync()!!

        assertEquals(listOf("Alpine Hut"), partners.map { it!!.title })
    }

    @Test
    fun aMaxCountCapsTheNearbyListAndANonNumericIdIsRefused() {
        assertEquals(3, pager("1001", -1, "c-poi-sight", "c-tour-hike").next()!!.sync()!!.size)
        assertEquals(1, pager("1001", 1, "c-poi-sight", "c-tour-hike").next()!!.sync()!!.size)

        // No categories are given; syncResult yields a result instead of throwing, so the
        // InvalidParameterException is read from it.
        assertTrue(pager("lake-loop", -1).next()!!.syncResult().exceptionOrNull() is InvalidParameterException)
    }
}
