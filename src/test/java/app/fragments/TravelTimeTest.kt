package app.fragments

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListPopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.tapView
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class TravelTimeTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    /** Taps the view showing [text] under [root], or the nearest of its parents that takes a tap. */
    private fun tap(root: View, text: String) {
        idleUntil(50) { viewShowing(root, text) != null }
        // Starts at the view showing the text and climbs through its parents until one has click
        // listeners; first throws if none of them has one.
        generateSequence(viewShowing(root, text)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        // Runs the main looper's queued tasks, so the screen the tap opens exists before the
        // caller looks for it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first, each child's texts in child order; non-text leaves add nothing, and hidden
     * TextViews are included since isShown is not checked.
     */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString())

    @Test
    fun publicTransportConnectionsFromATypedPlaceToAPoiAreListedFromTheServer() {
        // The chapel's Journey sub-page offers its timetable form.
        val activity = mainActivityOpening("zendelix://poi/1001")
        val page = detailsPageOnceLoaded(activity)!!
        tap(page.requireView(), activity.getString(R.string.journey))
        // A lambda, because the Journey sub-page is read from the details page's sub-module
        // container on each call and is null until it is attached.
        val journey = { page.childFragmentManager.findFragmentById(R.id.fragment_container_sub_module)?.view }
        idleUntil(50) { journey() != null }
        tap(journey()!!, activity.getString(R.string.timetable_get))
        val form = screenShown<TravelTimeFormFragment>(activity)!!

        // The search mode is a drop-down as tall as the From field; a tap offers departure and arrival, and the row tapped is the mode shown.
        val mode = form.requireView().findViewById<TextInputLayout>(R.id.options_layout).editText as AutoCompleteTextView
        assertEquals(form.requireView().findViewById<View>(R.id.traveltime_from_edit_text).height, mode.height)
        tapView(mode, mode.width / 2f, mode.height / 2f)
        // The popup is a private field of AutoCompleteTextView, read through Robolectric's
        // ReflectionHelpers. Its list view exists only while the drop-down is showing, which the
        // tap above brings about.
        val modes = ReflectionHelpers.getField<ListPopupWindow>(mode, "mPopup").listView!!
        assertEquals(listOf(activity.getString(R.string.departure), activity.getString(R.string.arrival)), texts(modes))
        val arrival = viewShowing(modes, activity.getString(R.string.arrival))!!
        // tapView takes coordinates inside the list, and the row's x and y are relative to that
        // list, so adding half the row's size hits the row's centre.
        tapView(modes, arrival.x + arrival.width / 2, arrival.y + arrival.height / 2)
        assertEquals(activity.getString(R.string.arrival), mode.text.toString())

        // The start: a place name typed into the picker, then its suggestion row (the place, with its kind) tapped.
        form.requireView().findViewById<View>(R.id.traveltime_from_edit_text).performClick()
        val picker = { form.childFragmentManager.findFragmentById(R.id.fragment_container_sub_module) }
        idleUntil(50) { picker()?.view != null }
        picker()!!.requireView().findViewById<EditText>(R.id.search_edit_text).setText("Summit Village")
        // Finds the first RecyclerView anywhere under the picker, searching depth-first; it
        // returns null when there is none.
        fun list(v: View): RecyclerView? = v as? RecyclerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
        val rows = { list(picker()!!.requireView())?.let { l -> (0 until l.childCount).map { l.getChildAt(it) } }.orEmpty() }
        // A suggestion row matches only if it shows both the name and its kind, "Village", so
        // other rows that merely contain the name are passed over.
        val placeRow = { rows().firstOrNull { texts(it).containsAll(listOf("Summit Village", "Village")) } }
        idleUntil(60) { placeRow() != null }
        placeRow()!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Summit Village", form.requireView().findViewById<TextView>(R.id.traveltime_from_edit_text).text.toString())

        form.requireView().findViewById<View>(R.id.button_get_traveltime).performClick()
        val timetable = screenShown<TravelTimeFragment>(activity)!!
        val count = { timetable.view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.itemCount ?: 0 }
        // Counts the adapter's items rather than laid-out rows, with a missing view or adapter
        // counting as 0; the test expects exactly three connections.
        idleUntil(100) { count() == 3 }

        assertEquals(3, count())
        val list = timetable.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        val firstRow = list.findViewHolderForAdapterPosition(0)!!.itemView
        // 9.1 km from the village at 30 km/h by bus, and walks of 10 and 5 minutes: 33 minutes, no change.
        assertTrue(firstRow.findViewById<TextView>(R.id.duration_text).text.contains("33"))
        // The expected text fills the string's {value} placeholder with 0, for a connection
        // without a change.
        assertEquals(activity.getString(R.string.timetable_changes).replace("{value}", "0"), firstRow.findViewById<TextView>(R.id.changes_text).text.toString())

        // The connection's details: a walk to the stop at the village, the bus to the stop at Lakeside, and a walk to the chapel.
        firstRow.performClick()
        val details = screenShown<fragments.TravelTimeDetailFragment>(activity)!!
        // Here the laid-out children are counted, not the adapter's items, so the wait also needs
        // all three legs to be on screen.
        val legs = { details.view?.findViewById<RecyclerView>(R.id.recycler_view)?.let { l -> (0 until l.childCount).map { l.getChildAt(it) } }.orEmpty() }
        idleUntil(100) { legs().size == 3 }
        fun shown(leg: View, id: Int) = leg.findViewById<TextView>(id).text.toString()
        // Both walks work out to 5 km/h: 833 m in 10 minutes and 417 m in 5, rounded to whole
        // metres.
        assertEquals(listOf("Walk 833 m to Summit Village", "Bus to Lakeside", "Walk 417 m to Chapel on the Hill"), legs().map { shown(it, R.id.segment_title) })
        assertEquals(listOf("Summit Village", "Lakeside"), listOf(shown(legs()[1], R.id.start_title), shown(legs()[1], R.id.end_title)))
    }
}
