package app.fragments

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import app.gallery2.SnippetListFragment
import app.search.SuggestFilter
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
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
    fun theFilterButtonAboveTheSearchResultsOpensTheFilterModuleAndApplyingItClosesIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val search = activity.supportFragmentManager.fragments.filterIsInstance<MapSearchFragment>().single()
        val list = search.childFragmentManager.findFragmentByTag("ooi_list_fragment") as SnippetListFragment
        search.searchView.show()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        search.searchView.searchAreaChip = SuggestFilter.CustomRegion("r1", "Lake Valley")
        search.searchView.editText.setText("chapel")
        search.searchView.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil(60) { !list.items.isNullOrEmpty() }

        val filterButton = search.requireView().findViewById<View>(R.id.filter_panel_filter_button)
        assertTrue(filterButton.isShown)
        // It says what it is.
        assertTrue((filterButton as com.zendelix.showcase.framework.views.ChipView).textView.text.isNotBlank())
        filterButton.performClick()
        val module = { search.childFragmentManager.fragments.filterIsInstance<FilterModuleFragment>().firstOrNull() }
        idleUntil(60) { module()?.view?.isShown == true }
        val apply = module()!!.requireView().findViewById<com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton>(R.id.floating_action_button)
        assertEquals(activity.getString(R.string.apply_filter), apply.text.toString())

        apply.performClick()
        idleUntil(60) { module() == null && !list.items.isNullOrEmpty() }
        assertNull(module())
        assertTrue(list.items.map { it.title }.toString(), "Chapel on the Hill" in list.items.map { it.title })
    }
}
