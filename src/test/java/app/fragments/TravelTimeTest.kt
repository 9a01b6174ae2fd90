package app.fragments

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.gozo.R
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.routing.TravelTimeSearchMode
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.framework.BaseFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class TravelTimeTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun publicTransportConnectionsToAPlaceAreListedFromTheServer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val chapel = ObjectMappers.getSharedMapper().readValue(
            """{"id":"1001","type":"poi","title":"Chapel on the Hill","point":[10.5012,47.2534]}""", OoiSnippet::class.java
        )
        val station = ApiLocation.builder().latitude(47.30).longitude(10.60).build()
        val timetable = TravelTimeFragment.newInstance(station, "Station", Calendar.getInstance(), TravelTimeSearchMode.DEPARTURE, chapel, "Travel time")
        (activity as BaseFragment.HostDelegate).openFragmentWithTransitions(timetable, emptyList())

        val rows = { timetable.view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.itemCount ?: 0 }
        idleUntil(100) { rows() == 3 }

        assertEquals(3, rows())
        val list = timetable.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        val firstRow = list.findViewHolderForAdapterPosition(0)!!.itemView
        // 9.1 km from the station at 30 km/h by bus, and walks of 10 and 5 minutes: 33 minutes, no change.
        assertTrue(firstRow.findViewById<TextView>(R.id.duration_text).text.contains("33"))
        assertEquals(activity.getString(R.string.timetable_changes).replace("{value}", "0"), firstRow.findViewById<TextView>(R.id.changes_text).text.toString())
    }
}
