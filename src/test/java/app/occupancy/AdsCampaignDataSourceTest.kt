package app.occupancy

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.pointAtStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdsCampaignDataSourceTest {

    private val server = ContentServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun theStartZoneTeasersComeFromTheAdsCampaignApi() {
        val context = RuntimeEnvironment.getApplication()
        pointAtStandIn(context, server)
        var pager: Pager<OoiSnippet>? = null

        // The pager arrives through the callback; the !! below relies on the callback having run
        // by the time fetchSnippets returns.
        AdsCampaignDataSource(AdsCampaignQuery.builder().zone(AdsCampaignQuery.ZoneNames.START.rawValue).build())
            .fetchSnippets(OAX(context), 10, -1, null) { pager = it }

        // next() gives the first page's request, and sync() fetches it before the titles are
        // compared.
        assertEquals(listOf("Waterfall Viewpoint"), pager!!.next()!!.sync()!!.map { it!!.title })
    }
}
