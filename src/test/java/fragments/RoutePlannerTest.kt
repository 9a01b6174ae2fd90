/*
 * A signed-in user taps two map points in the route planner, saves the plan through the toolbar's
 * save item under a title, and lands on a details page. The test checks that this page shows the
 * title and a distance, and that its id is among the user's routes. editText and textsOf walk view
 * trees recursively to reach the dialog's field and the page's texts. openPlannerSignedIn is a
 * package-level helper, so other tests in the package can reach the planner the same way.
 */
package fragments

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import app.fragments.OoiDetailsFragment
import com.google.android.material.navigation.NavigationBarView
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.tapMap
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class RoutePlannerTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    /**
     * Depth-first, this returns the view itself if it is an EditText, else the first EditText
     * among its descendants, else null.
     */
    private fun editText(view: View): EditText? =
        view as? EditText ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    /**
     * Collects in depth-first order the text of each shown TextView, EditText included. Hidden
     * TextViews, and views that are neither TextView nor ViewGroup, add nothing.
     */
    private fun textsOf(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aPlanOfTwoTappedPointsIsSavedAsTheUsersTourUnderTheGivenTitle() {
        val (activity, planner) = openPlannerSignedIn(app)

        // Two taps on the map; the leg between them is routed (or drawn straight when routing can't be had).
        val toolbar = planner.requireView().findViewById<Toolbar>(R.id.toolbar)
        tapMap(activity, 0.3f, 0.3f)
        // The subtitle turns non-null once the first point is handled; its value is kept to detect
        // the second tap.
        idleUntil(100) { toolbar.subtitle != null }
        val onePoint = toolbar.subtitle
        tapMap(activity, 0.7f, 0.4f)
        // A changed subtitle marks the second point, and the leg to it, as handled.
        idleUntil(100) { toolbar.subtitle != onePoint }

        // The save item is found by its title string, and first throws if no item matches.
        val save = (0 until toolbar.menu.size()).map { toolbar.menu.getItem(it) }.first { it.title == activity.getString(R.string.dialog_title_save_tour) }
        (toolbar.menu as MenuBuilder).performItemAction(save, 0)
        // Idling the main looper lets the save dialog show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The title goes into the first EditText found in the dialog's view tree.
        editText(dialog.window!!.decorView)!!.setText("Evening walk")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The saved tour, stored among the user's routes, opens on its own page.
        val page = { activity.supportFragmentManager.fragments.filterIsInstance<OoiDetailsFragment>().firstOrNull() }
        // The page lambda re-queries the fragments on each poll, since the page appears
        // asynchronously.
        idleUntil(150) { page()?.view != null }
        assertEquals("Evening walk", page()!!.requireView().findViewById<Toolbar>(R.id.toolbar).title)
        // The page's id argument must be known to the routes repository.
        assertTrue(RepositoryManager.instance(app).routes.hasId(page()!!.requireArguments().getString(OoiDetailsFragment.ARG_ID)))

        // The page loads the saved tour back from the user's routes and shows its content.
        idleUntil(150) { page()!!.detailed != null }
        val texts = textsOf(page()!!.requireView().findViewById(R.id.ooi_details_content))
        // For example, a shown text such as "2.4 km" meets the endsWith check; on failure, the
        // message lists all the collected texts.
        assertTrue(texts.toString(), "Evening walk" in texts && texts.any { it.endsWith(" km") })
    }
}

/** Starts the app for a signed-in user and opens the planner from the bottom bar, as the user taps it. */
internal fun openPlannerSignedIn(app: StandInServerApplication): Pair<MainActivity, RoutePlannerFragment> {
    // The sign-in runs before the activity is built.
    signInWithSyncedProfile(app)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val bottomBar = activity.findViewById<NavigationBarView>(R.id.bottom_navigation_view)
    // The Planner item is matched by its title; first throws if none matches. Setting
    // selectedItemId selects it as a tap would.
    bottomBar.selectedItemId = (0 until bottomBar.menu.size()).map { bottomBar.menu.getItem(it) }.first { it.title == "Planner" }.itemId
    // Idling runs the pending fragment transaction, so the container holds the planner.
    shadowOf(Looper.getMainLooper()).idle()
    // The cast throws if the container holds any other fragment.
    return activity to activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as RoutePlannerFragment
}
