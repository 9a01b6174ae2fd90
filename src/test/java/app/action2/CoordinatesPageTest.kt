package app.action2

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.coordinates.CoordinateEditText
import app.coordinates.SwissGridCoordinateView
import app.fragments.CoordinatePickerFragment
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.enterCoordinates
import com.zendelix.showcase.feedGpsFixes
import com.zendelix.showcase.pressBack
import com.zendelix.showcase.saveScreenshot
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
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoordinatesPageTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    /** The grid rows under [view] that take room on the screen. */
    private fun grids(view: View): List<SelectionButton> = under(view, SelectionButton::class.java).filter { it.isShown && it.width > 0 && it.height > 0 }

    /**
     * The steps depend on one another: the second activity only shows the picker because the demo
     * user signed in first, and the Swiss grid step starts from the picker that pressBack returns
     * to.
     */
    @Test
    fun aFreeUserIsShownTheCoordinatesOfferAndAProUserSeesTheirPlaceOrATypedOneInUtmSwissAndOsGridSharesItAndPlansAnApproach() {
        val app = RuntimeEnvironment.getApplication() as StandInServerApplication
        // A device on which the user allowed the app its location before.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // Location must be switched on and the GPS provider enabled. Otherwise the fixes fed later
        // have no provider to arrive through, and "here" has no place to resolve to.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply {
            setLocationEnabled(true)
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idles for one second past the splash duration, so a resource value of 2 idles for 3
        // seconds. This lets the splash finish before coordinates are entered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(activity.resources.getInteger(R.integer.splash__duration) + 1L))
        enterCoordinates(activity, "here")
        // Keeps only offer dialogs whose argument list holds a config with target "coordinates".
        // The `!!` fails the test if a slider dialog has no "knowledge_page_configs" list.
        @Suppress("DEPRECATION")
        val offers = allFragments(activity.supportFragmentManager).filterIsInstance<KnowledgePageSliderDialogFragment>()
            .filter { it.requireArguments().getParcelableArrayList<ActionRequest.Config>("knowledge_page_configs")!!.any { c -> c.target == "coordinates" } }
        // The free user gets exactly one coordinates offer and no coordinate picker.
        assertEquals(1, offers.size)
        assertTrue(allFragments(activity.supportFragmentManager).none { it is CoordinatePickerFragment })
        // Dismisses every open dialog fragment so that none is left from the free-user part.
        allFragments(activity.supportFragmentManager).filterIsInstance<androidx.fragment.app.DialogFragment>().forEach { it.dismiss() }

        signInAsPayingDemoUser(app, 1)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Feeds GPS fixes starting at the current time, so the paying user's "here" has a device
        // position to show.
        feedGpsFixes(app, System.currentTimeMillis(), 0..0)
        enterCoordinates(again, "here")
        val picker = screenShown<CoordinatePickerFragment>(again)!!
        (viewShowing(picker.requireView(), again.getString(R.string.details)) as Button).performClick()

        // The grid rows load after the page appears, so the test waits until at least three are
        // laid out. Each row is paired as its subText (the grid's name) with its text (the value).
        val page = screenShown<CoordinatesFragment>(again)!!
        val grids = { grids(page.requireView()).map { it.subText?.toString() to it.text?.toString() } }
        idleUntil { grids().size >= 3 }
        val wanted = listOf(R.string.coordinates_universaltransversemercator, R.string.coordinates_swissnationalgrid, R.string.coordinates_britishnationalgrid)
        // The first assertion checks that the UTM, Swiss and British grid names are all among the
        // rows. The second checks the exact UTM value shown for the fed position. The row list is
        // the failure message for both.
        assertTrue(grids().toString(), grids().map { it.first }.containsAll(wanted.map { again.getString(it) }))
        assertTrue(grids().toString(), grids().contains(again.getString(R.string.coordinates_universaltransversemercator) to "32T 652049 5207105"))
        saveScreenshot(page.requireView(), "coordinates")

        // The Share menu item starts a chooser, and its wrapped intent carries the text. That text
        // must contain the fed position as "wt=(47.0,11.0)".
        page.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.share, 0)
        val shared = shadowOf(again).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("wt=(47.0,11.0)"))

        // Back in the picker, a place typed in the Swiss grid (the grid's origin near Bern) is the one shown.
        pressBack(again)
        val pickerAgain = screenShown<CoordinatePickerFragment>(again)!!
        // Takes the text fields inside the picker's only Swiss grid view and zips them with the
        // four strings in field order. If there are fewer than four fields, the extra strings are
        // dropped.
        val swiss = under(under(pickerAgain.requireView(), SwissGridCoordinateView::class.java).single(), CoordinateEditText::class.java)
        listOf("600", "000", "200", "000").zip(swiss).forEach { (text, field) -> field.setText(text) }
        (viewShowing(pickerAgain.requireView(), again.getString(R.string.details)) as Button).performClick()
        val typed = screenShown<CoordinatesFragment>(again)!!
        idleUntil { grids(typed.requireView()).size >= 3 }
        val swissValue = grids(typed.requireView()).single { it.subText == again.getString(R.string.coordinates_swissnationalgrid) }.text.toString()
        // The value splits on spaces into east and north. Typed 600 000 / 200 000 must come back
        // within 5 units of 2 600 000 / 1 200 000, so the page shows the seven-digit form.
        val (east, north) = swissValue.split(" ").map { it.toDouble() }
        assertTrue(swissValue, abs(east - 2_600_000) < 5 && abs(north - 1_200_000) < 5)
        saveScreenshot(typed.requireView(), "coordinates-typed")

        // Plan the approach: the route planner opens with a leg from the device's place to the typed one.
        typed.requireView().findViewById<View>(R.id.plan_approach_btn).performClick()
        // The approach choice is a dialog in the page's child fragments. The test waits until one
        // of them shows the "plan a route" text and keeps that view.
        var choice: View? = null
        idleUntil { choice = typed.childFragmentManager.fragments.filterIsInstance<androidx.fragment.app.DialogFragment>().firstNotNullOfOrNull { d ->
            d.dialog?.window?.decorView?.let { viewShowing(it, again.getString(R.string.button_title_plan_a_route)) } }; choice != null }
        // Climbs from the found text to the ancestor that is a direct item of a list view or
        // RecyclerView. For an AdapterView it fires an item click at that row's position;
        // otherwise it clicks the row. If no such ancestor exists, first throws.
        val row = generateSequence(choice) { it.parent as? View }.first { it.parent is android.widget.AdapterView<*> || it.parent is RecyclerView }
        (row.parent as? android.widget.AdapterView<*>)?.let { it.performItemClick(row, it.getPositionForView(row), 0) } ?: row.performClick()
        val planner = screenShown<fragments.RoutePlannerFragment>(again)!!
        val subtitle = { planner.requireView().findViewById<Toolbar>(R.id.toolbar).subtitle }
        idleUntil { subtitle() != null }
        // About 270 km lie between the two places.
        val km = Regex("([0-9.,]+) km").find(subtitle()!!)?.groupValues?.get(1)?.replace(",", "")?.toDouble() ?: 0.0
        assertTrue(subtitle().toString(), km > 200)
    }
}
