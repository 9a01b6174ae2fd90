package fragments

import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.tapMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The route planner's way point list, reordered by its drag handles (beside [RoutePlannerTest], which starts the app once). */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class WayPointDragTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    /** Puts a finger on the drag handle of way point [row], moves it by each of [offsets] (pixels from where it went down) in turn, and lifts it. */
    private fun drag(list: RecyclerView, row: Int, vararg offsets: Int) {
        val handle = list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.drag_handle)
        val at = Rect(0, 0, handle.width, handle.height).also { list.offsetDescendantRectToMyCoords(handle, it) }
        val start = SystemClock.uptimeMillis()
        fun touch(action: Int, offset: Int) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, at.exactCenterX(), at.exactCenterY() + offset, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        touch(MotionEvent.ACTION_DOWN, 0)
        var from = 0
        for (to in offsets) { for (i in 1..4) touch(MotionEvent.ACTION_MOVE, from + (to - from) * i / 4); from = to }
        touch(MotionEvent.ACTION_UP, from)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun aWayPointDraggedAwayAndBackThenAnotherDraggedUpARowReroutesThePlanInTheNewOrder() {
        val (activity, planner) = openPlannerSignedIn(app)
        val toolbar = planner.requireView().findViewById<Toolbar>(R.id.toolbar)
        val list = planner.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        val titles = { (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
            .filter { it.findViewById<View>(R.id.drag_handle).isShown }.map { it.findViewById<TextView>(R.id.text_segment).text.toString() } }
        for ((i, point) in listOf(0.3f to 0.3f, 0.7f to 0.4f, 0.5f to 0.8f).withIndex()) {
            tapMap(activity, point.first, point.second)
            idleUntil(100) { titles().size == i + 1 }
        }
        val (a, b, c) = titles()

        // The second way point goes down a row and back in one gesture: nothing moves. Then the third goes up a row.
        val row = { i: Int -> list.findViewHolderForAdapterPosition(i)!!.itemView }
        drag(list, 1, row(2).bottom - row(1).bottom + 5, -5)
        assertEquals(listOf(a, b, c), titles())
        val before = toolbar.subtitle
        drag(list, 2, row(1).top - row(2).top - 5)
        // The plan is routed again in the new order.
        idleUntil(100) { toolbar.subtitle != before }
        assertNotEquals(before, toolbar.subtitle)
        assertEquals(listOf(a, c, b), titles())
    }
}
