package app.maplayers

import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.loadedDetailsPage
import com.zendelix.showcase.tapView
import com.zendelix.showcase.viewShowing
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.legend.LegendBottomSheetFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class MapLayersTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theServersStyleLoadsAndChoosingAnOverlayInThePickerAddsItsLayersAndItsLegend() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        var ready: MapBoxFragment.MapInteraction? = null
        map.runWithMapBox { ready = it }
        idleUntil(100) { ready != null }
        val mapBox = map.childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment
        // A change of layers rebuilds the map view, so the map is read anew each time.
        fun style() = mapBox.mapGestalt?.map?.style?.takeIf { it.isFullyLoaded }
        fun layerIds() = style()?.layers?.map { it.id }.orEmpty()

        // The base map's style comes from the server's style endpoint: its base layers, drawn from the vector source.
        idleUntil(100) { "roads" in layerIds() }
        assertTrue(layerIds().containsAll(listOf("background", "water", "roads")))
        assertTrue(style()!!.getSource("vector") != null)
        assertFalse(layerIds().any { it.startsWith("overlay-") })

        map.requireView().findViewById<View>(R.id.button_map_layer_selection).performClick()
        idleUntil(100) { allFragments(activity.supportFragmentManager).any { it is MapLayersFragment && it.adapter.items.isNotEmpty() } }
        val picker = allFragments(activity.supportFragmentManager).filterIsInstance<MapLayersFragment>().single()
        assertEquals(listOf("summer", "winter"), picker.adapter.items.filterIsInstance<BaseMapItem>().map { it.name })
        assertEquals(listOf("hiking", "cycling", "webcams"), picker.adapter.items.filterIsInstance<AdditionalLayerItem>().map { it.name })

        // The user taps the hiking overlay's row; the map's style is rebuilt with its layer.
        val list = picker.requireView().findViewById<RecyclerView>(R.id.map_layers_recycler_view)
        // The maps' previews are blocks of one size, whichever is chosen or locked: the base maps' rows are in line.
        fun baseMapRow(name: String) = list.findViewHolderForAdapterPosition(picker.adapter.items.indexOfFirst { it is BaseMapItem && it.name == name })?.itemView as ViewGroup?
        idleUntil(20) { baseMapRow("winter") != null }
        assertEquals(baseMapRow("summer")!!.run { listOf(top, getChildAt(0).height) }, baseMapRow("winter")!!.run { listOf(top, getChildAt(0).height) })
        // A free user's Pro-locked base map (winter) and style (topo) show their lock beside their names.
        fun lockShown(row: Int): Boolean {
            list.scrollToPosition(row)
            idleUntil(20) { list.findViewHolderForAdapterPosition(row) != null }
            val label = list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(R.id.pro_info_label)
            return label.isShown && (label.text as? Spanned)?.getSpans(0, label.text.length, ImageSpan::class.java)?.isNotEmpty() == true
        }
        assertTrue(lockShown(picker.adapter.items.indexOfFirst { it is BaseMapItem && it.name == "winter" }))
        assertTrue(lockShown(picker.adapter.items.indexOfFirst { it is StyleLayerItem && it.name == "topo" }))
        assertFalse(lockShown(picker.adapter.items.indexOfFirst { it is BaseMapItem && it.name == "summer" }))
        val row = picker.adapter.items.indexOfFirst { it is AdditionalLayerItem && it.name == "hiking" }
        list.scrollToPosition(row)
        idleUntil(20) { list.findViewHolderForAdapterPosition(row) != null }
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        idleUntil(100) { "overlay-hiking" in layerIds() }
        assertTrue(layerIds().containsAll(listOf("water", "roads", "overlay-hiking")))
        assertFalse("overlay-cycling" in layerIds())
        // The webcams overlay's row puts the webcams of the area on the map as markers.
        fun webcamMarkers() = style()?.sources.orEmpty().filterIsInstance<GeoJsonSource>().flatMap { it.querySourceFeatures(null) }
            .mapNotNull { if (it.hasProperty("id")) it.getStringProperty("id") else null }.filter { it.startsWith("3201") }
        assertEquals(emptyList<String>(), webcamMarkers())
        val webcams = picker.adapter.items.indexOfFirst { it is AdditionalLayerItem && it.name == "webcams" }
        list.scrollToPosition(webcams)
        idleUntil(20) { list.findViewHolderForAdapterPosition(webcams) != null }
        list.findViewHolderForAdapterPosition(webcams)!!.itemView.performClick()
        idleUntil(100) { webcamMarkers().isNotEmpty() }
        assertTrue(webcamMarkers().isNotEmpty())
        // Its legend, from the server's legend endpoint, shows over the map.
        idleUntil(100) { map.legendView.getLegends().isNotEmpty() }
        assertEquals(listOf("Hiking trails"), map.legendView.getLegends().map { it.title })
        assertTrue(map.legendView.isShown)
        // It lies below the search page's bars over the map, not under them.
        fun top(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]
        val bars = activity.findViewById<View>(R.id.filter_panel_container)
        assertTrue(top(map.legendView.getContentView()) >= top(bars) + bars.height)
        // A tap on it opens the full legend, which lists it.
        map.legendView.performClick()
        idleUntil(20) { allFragments(activity.supportFragmentManager).any { it is LegendBottomSheetFragment && it.view != null } }
        val sheet = allFragments(activity.supportFragmentManager).filterIsInstance<LegendBottomSheetFragment>().single()
        assertEquals(1, sheet.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        // It names the values beside their colours.
        assertTrue(viewShowing(sheet.requireView(), "Easy") != null)

        // With the sheets closed (back), a tap on the webcam's marker opens the webcam's info bubble, titled with its name.
        sheet.requireDialog().onBackPressed()
        picker.requireDialog().onBackPressed()
        val mapView = mapBox.mapView!!
        val at = mapBox.mapGestalt!!.map.projection.toScreenLocation(LatLng(47.2550, 10.5150))
        tapView(mapView, at.x, at.y)
        idleUntil(30) { viewShowing(mapView, "Lakeside Webcam")?.isShown == true }
        assertTrue(viewShowing(mapView, "Lakeside Webcam")?.isShown == true)
        // A tap on the bubble opens the webcam's page.
        val bubble = viewShowing(mapView, "Lakeside Webcam")!!
        val bubbleAt = IntArray(2).also(bubble::getLocationInWindow)
        tapView(activity.window.decorView, bubbleAt[0] + bubble.width / 4f, bubbleAt[1] + bubble.height / 2f)
        val page = loadedDetailsPage(activity)!!
        assertEquals("Lakeside Webcam", page.detailed!!.title)
        assertTrue(viewShowing(page.requireView(), "Lakeside Webcam")?.isShown == true)
    }
}
