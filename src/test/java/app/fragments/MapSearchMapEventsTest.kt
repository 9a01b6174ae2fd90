package app.fragments

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.action2.KnowledgePageSliderDialogFragment
import app.gallery2.SnippetListFragment
import app.ui.fragments.SpeedDialFragment
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.tapView
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class MapSearchMapEventsTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun itemsFoundShowAsMarkersWhoseTapOpensAnInfoBubbleAndTheSpeedDials3dItemAsksAFreeUserForMembership() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(activity.resources.getInteger(R.integer.splash__duration) + 1L))
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        var ready: MapBoxFragment.MapInteraction? = null
        map.runWithMapBox { ready = it }
        idleUntil(100) { ready != null }
        val search = allFragments(activity.supportFragmentManager).filterIsInstance<MapSearchFragment>().single { it.isResumed }
        val mapBox = map.childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment

        // A search in the visible area: the items found show as markers on the map.
        search.searchBar.getSearchBar().performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        search.searchView.editText.setText("loop")
        search.searchView.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val list = search.childFragmentManager.findFragmentByTag("ooi_list_fragment") as SnippetListFragment
        idleUntil(60) { !list.items.isNullOrEmpty() }
        val item = list.items.single { it.title == "Lake Loop" }
        fun markers() = mapBox.mapGestalt!!.map.style!!.sources.filterIsInstance<GeoJsonSource>()
            .flatMap { it.querySourceFeatures(null) }.mapNotNull { if (it.hasProperty("id")) it.getStringProperty("id") else null }
        idleUntil(60) { item.id in markers() }
        assertTrue(markers().toString(), item.id in markers())

        // A tap on its marker opens its info bubble, titled with its name.
        val mapView = mapBox.mapView!!
        val at = mapBox.mapGestalt!!.map.projection.toScreenLocation(LatLng(item.point.latitude, item.point.longitude))
        tapView(mapView, at.x, at.y)
        idleUntil(30) { texts(mapView).any { it.text.toString() == "Lake Loop" } }
        assertTrue(texts(mapView).map { it.text }.toString(), texts(mapView).any { it.isShown && it.text.toString() == "Lake Loop" })

        // The speed dial reports its items by local broadcast, as a tap on its 3D item does.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(SpeedDialFragment.SpeedDialItemReceiver.createIntent(R.id.map_3d_mode))
        idleUntil(50) { allFragments(activity.supportFragmentManager).any { it is KnowledgePageSliderDialogFragment } }

        assertTrue(allFragments(activity.supportFragmentManager).any { it is KnowledgePageSliderDialogFragment })
    }

    private fun texts(view: View): List<TextView> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else listOfNotNull(view as? TextView)
}
