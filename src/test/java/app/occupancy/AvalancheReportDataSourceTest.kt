package app.occupancy

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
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
class AvalancheReportDataSourceTest {

    private val server = ContentServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun theAvalancheReportsListTheRegionsWithTheirDangerLevels() {
        val context = RuntimeEnvironment.getApplication()
        pointAtStandIn(context, server)
        var pager: Pager<OoiSnippet>? = null

        AvalancheReportDataSource(AvalancheReportQuery.builder().build()).fetchSnippets(OAX(context), 10, -1, null) { pager = it }

        val report = pager!!.next()!!.sync()!!.single() as AvalancheReportSnippet
        assertEquals("Lake Valley South", report.title)
        assertEquals(3, report.report.dangers.single().dangerLevels.top)
    }
}
