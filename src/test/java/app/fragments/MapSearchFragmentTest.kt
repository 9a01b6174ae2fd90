package app.fragments

import android.os.Looper
import android.view.inputmethod.EditorInfo
import app.gallery2.SnippetListFragment
import app.search.RecentSearches
import app.search.SuggestFilter
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class MapSearchFragmentTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun aTextSearchInARegionOnTheFirstTabListsTheMatchingContentAndIsRemembered() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val search = activity.supportFragmentManager.fragments.filterIsInstance<MapSearchFragment>().single()
        val list = search.childFragmentManager.findFragmentByTag("ooi_list_fragment") as SnippetListFragment

        search.searchView.show()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        search.searchView.searchAreaChip = SuggestFilter.CustomRegion("r1", "Lake Valley")
        search.searchView.editText.setText("chapel")
        search.searchView.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil(60) { !list.items.isNullOrEmpty() }

        val titles = list.items.map { it.title }
        assertTrue(titles.toString(), "Chapel on the Hill" in titles)
        assertFalse("Summit Trail" in titles)
        assertEquals("chapel", RecentSearches.create(activity).searchSuggestions(1).single().title)
    }
}
