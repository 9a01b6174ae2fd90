/*
 * Runs a region search from the map's search view, then narrows its results through
 * FilterModuleFragment. After the first-start tutorial is closed, the test sets the region chip
 * and query and waits until the ooi_list_fragment shows Lake Valley's results. It then opens the
 * filter module from its chip, picks the POI type, ticks Sight, goes back and applies. The same
 * list fragment is read throughout, so its items must change in place. Applying must close the
 * module and leave only Chapel on the Hill.
 */
package app.fragments

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import app.categorypicker.CategoryPickerFragment
import app.filter.FilterItems
import app.gallery2.SnippetListFragment
import app.search.SuggestFilter
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.closeFirstStartTutorial
import com.zendelix.showcase.pressBack
import com.zendelix.showcase.viewShowing
import com.zendelix.sdk.objects.search.SearchType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class FilterModuleFragmentTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun aCategoryTickedInTheFilterModuleFromTheSearchResultsNarrowsThemAndApplyingClosesIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // As a new user, first the tutorial over the map is closed; its end searches the project area.
        closeFirstStartTutorial(activity)
        // single fails unless exactly one MapSearchFragment is in the activity's fragments.
        val search = activity.supportFragmentManager.fragments.filterIsInstance<MapSearchFragment>().single()
        search.searchView.show()
        // idleFor advances the looper clock by one second, so posts delayed by up to that time run
        // too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The chip is set before the query is entered, so the search below is limited to that
        // region.
        search.searchView.searchAreaChip = SuggestFilter.CustomRegion("8101", "Lake Valley")
        search.searchView.editText.setText("l")
        // An editor action of IME_ACTION_SEARCH acts as the keyboard's search key.
        search.searchView.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil(60) { search.childFragmentManager.findFragmentByTag("ooi_list_fragment") != null } // the list (the tutorial's search added it)
        val list = search.childFragmentManager.findFragmentByTag("ooi_list_fragment") as SnippetListFragment
        // The list shows the search's results, Lake Valley's, no longer the project area's (with North Hills' Old Salt Mine).
        idleUntil(60) { list.items?.map { it.title }?.let { "Lake Loop" in it && "Old Salt Mine" !in it } == true }
        // The failure message lists the titles shown, so a failing run shows what the list held.
        assertTrue(list.items.map { it.title }.toString(), "Lake Loop" in list.items.map { it.title } && "Waterfall Viewpoint" in list.items.map { it.title })

        val filterButton = search.requireView().findViewById<View>(R.id.filter_panel_filter_button)
        assertTrue(filterButton.isShown)
        // It says what it is.
        assertTrue((filterButton as com.zendelix.showcase.framework.views.ChipView).textView.text.isNotBlank())
        filterButton.performClick()
        val module = { search.childFragmentManager.fragments.filterIsInstance<FilterModuleFragment>().firstOrNull() }
        idleUntil(60) { module()?.view?.isShown == true }
        val apply = module()!!.requireView().findViewById<com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton>(R.id.floating_action_button)
        assertEquals(activity.getString(R.string.apply_filter), apply.text.toString())
        // Its menu's reset item reads as a word.
        assertEquals(activity.getString(R.string.resetToDefault), module()!!.requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.filter_module_menu_reset).title.toString())

        // Choose category: the user picks the POI type, then ticks Sight among its categories and goes back to apply.
        fun tap(text: String) = generateSequence(viewShowing(activity.window.decorView, text)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        module()!!.requireView().findViewById<View>(R.id.filter_module_ooi_selection).performClick()
        // typeLabel supplies the label shown for the POI type, so the test needs no fixed text for
        // it.
        idleUntil(30) { viewShowing(activity.window.decorView, FilterItems.typeLabel(activity, SearchType.POI)) != null }
        tap(FilterItems.typeLabel(activity, SearchType.POI))
        // Waits until one of the module's child fragments is a CategoryPickerFragment showing
        // Sight.
        idleUntil(30) { module()!!.childFragmentManager.fragments.any { it is CategoryPickerFragment && it.view?.let { v -> viewShowing(v, "Sight") } != null } }
        tap("Sight")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Going back leaves the picker for the module; the one-second idles on both sides let the
        // tick and the navigation finish.
        pressBack(activity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        apply.performClick()
        // Both conditions are polled together: the module is gone and the list holds exactly
        // Chapel on the Hill.
        idleUntil(60) { module() == null && list.items?.map { it.title } == listOf("Chapel on the Hill") }
        assertNull(module())
        assertEquals(listOf("Chapel on the Hill"), list.items.map { it.title })
    }
}
