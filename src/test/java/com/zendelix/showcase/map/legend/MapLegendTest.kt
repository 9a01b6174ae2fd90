package com.zendelix.showcase.map.legend

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.gozo.R
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.pointAtStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MapLegendTest {

    private val server = ContentServer()

    @After
    fun stopServer() = server.stop()

    private fun overlay(name: String) = ObjectMappers.getSharedMapper()
        .readValue("""{"type":"vector","name":"$name","withLegend":true}""", BaseMapOverlay::class.java)

    @Test
    fun theLegendOfAShownOverlayLoadsFromTheServerAndItsSheetListsIt() {
        pointAtStandIn(RuntimeEnvironment.getApplication(), server)
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        val activity = controller.get()
        activity.setTheme(R.style.AppTheme)
        val legendView = MapLegendView(activity)
        activity.setContentView(legendView)
        controller.start().resume().visible()

        legendView.setOverlays(listOf(overlay("hiking")), activity)
        idleUntil(100) { legendView.getLegends().isNotEmpty() }
        assertEquals(listOf("Hiking trails"), legendView.getLegends().map { it.title })

        val sheet = LegendBottomSheetFragment.newInstance(legendView.getLegends())
        sheet.showNow(activity.supportFragmentManager, "LEGEND_BOTTOM_SHEET")
        assertEquals(1, sheet.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }
}
