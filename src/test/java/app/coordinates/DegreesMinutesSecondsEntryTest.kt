package app.coordinates

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import app.action2.CoordinatesFragment
import app.fragments.CoordinatePickerFragment
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.enterCoordinates
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.signInAsPayingDemoUser
import com.zendelix.showcase.under
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import kotlin.math.abs

/** From the program's start: a Pro user types a place in degrees, minutes and seconds into the coordinate picker. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class DegreesMinutesSecondsEntryTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun aBlankLatitudeIsAskedForAndTheWholeCoordinateOpensItsPlace() {
        signInAsPayingDemoUser(app, 1)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        // The map's search offers to enter coordinates for the typed text; its row opens the picker.
        enterCoordinates(activity, "Hoher Freschen")
        val picker = screenShown<CoordinatePickerFragment>(activity)!!
        val row = under(picker.requireView(), CoordinateInputView::class.java).single()
        val fields = under(row, CoordinateEditText::class.java)
        val details = viewShowing(picker.requireView(), activity.getString(R.string.details)) as Button
        val error = row.findViewById<TextView>(R.id.error_message)

        // 47°33'48.91" N, 10°12'36.32" E with the latitude's degrees left out: the row asks for the latitude.
        listOf("", "33", "48", "91", "10", "12", "36", "32").zip(fields).forEach { (text, field) -> field.setText(text) }
        details.performClick()
        idleUntil(20) { allFragments(activity.supportFragmentManager).any { it is CoordinatesFragment } }
        assertEquals(activity.getString(R.string.coordinates_entlatitude), error.text.toString())
        assertTrue(error.isShown)
        assertTrue(allFragments(activity.supportFragmentManager).none { it is CoordinatesFragment })

        // With the degrees typed, the place opens with its grids.
        fields[0].setText("47")
        details.performClick()
        val page = screenShown<CoordinatesFragment>(activity)!!
        val utm = { under(page.requireView(), SelectionButton::class.java).firstOrNull { it.subText?.toString() == activity.getString(R.string.coordinates_universaltransversemercator) }?.text?.toString() }
        idleUntil { utm() != null }
        // 47.5636 N, 10.2101 E lie at 591025 m east and 5268506 m north in UTM zone 32T.
        val (zone, east, north) = utm()!!.split(" ")
        assertEquals(utm(), "32T", zone)
        assertTrue(utm(), abs(east.toDouble() - 591_025) < 5 && abs(north.toDouble() - 5_268_506) < 5)
    }
}
