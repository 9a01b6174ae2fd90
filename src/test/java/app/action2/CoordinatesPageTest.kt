package app.action2

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.zendelix.framework.views.SelectionButton
import app.fragments.CoordinatePickerFragment
import app.fragments.MapSearchFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.feedGpsFixes
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.signInAsPayingDemoUser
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

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class CoordinatesPageTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    /** Types [text] into the map's search and taps its "enter coordinates" row. */
    private fun enterCoordinates(activity: MainActivity, text: String) {
        val search = activity.supportFragmentManager.fragments.filterIsInstance<MapSearchFragment>().single()
        search.searchView.show()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        search.searchView.editText.setText(text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        search.suggestFragment.onEnterCoordinatesSelected(EnterCoordinatesSuggestion.builder().title(text).type(Suggestion.Type.ENTER_COORDINATES).build())
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(20) } }
    }

    private fun grids(view: View): List<SelectionButton> = when (view) {
        is SelectionButton -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { grids(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aFreeUserIsShownTheCoordinatesOfferAndAProUserSeesTheirPlaceInUtmSwissAndOsGrid() {
        val app = RuntimeEnvironment.getApplication() as StandInServerApplication
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(activity.resources.getInteger(R.integer.splash__duration) + 1L))
        enterCoordinates(activity, "here")
        @Suppress("DEPRECATION")
        val offers = allFragments(activity.supportFragmentManager).filterIsInstance<KnowledgePageSliderDialogFragment>()
            .filter { it.requireArguments().getParcelableArrayList<ActionRequest.Config>("knowledge_page_configs")!!.any { c -> c.target == "coordinates" } }
        assertEquals(1, offers.size)
        assertTrue(allFragments(activity.supportFragmentManager).none { it is CoordinatePickerFragment })
        allFragments(activity.supportFragmentManager).filterIsInstance<androidx.fragment.app.DialogFragment>().forEach { it.dismiss() }

        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager).apply {
            setLocationEnabled(true)
            setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        }
        signInAsPayingDemoUser(app, 1)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        feedGpsFixes(app, System.currentTimeMillis(), 0..2)
        enterCoordinates(again, "here")
        val picker = screenShown<CoordinatePickerFragment>(again)!!
        (viewShowing(picker.requireView(), again.getString(R.string.details)) as Button).performClick()

        val page = screenShown<CoordinatesFragment>(again)!!
        val grids = { grids(page.requireView()).map { it.subText?.toString() } }
        idleUntil { grids().size >= 3 }
        val wanted = listOf(R.string.coordinates_universaltransversemercator, R.string.coordinates_swissnationalgrid, R.string.coordinates_britishnationalgrid)
        assertTrue(grids().toString(), grids().containsAll(wanted.map { again.getString(it) }))
    }
}
