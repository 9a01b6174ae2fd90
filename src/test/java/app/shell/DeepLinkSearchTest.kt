/*
 * Launches MainActivity with an assistant search intent carrying the query "loop". It then waits
 * in three steps: for the map search fragment, for its list child fragment, and for the list's
 * items. Finally it checks that the query fills the search field and that the list includes "Lake
 * Loop".
 */
package app.shell

import android.content.Intent
import app.fragments.MapSearchFragment
import app.gallery2.SnippetListFragment
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class DeepLinkSearchTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun anAssistantQueryAsTheLaunchIntentFillsTheSearchAndListsWhatItFindsInView() {
        val query = Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "loop")
        val activity = Robolectric.buildActivity(MainActivity::class.java, query).setup().get()
        // The search fragment may sit below other fragments, so allFragments is searched rather
        // than one container.
        idleUntil(30) { allFragments(activity.supportFragmentManager).any { it is MapSearchFragment } }
        val search = allFragments(activity.supportFragmentManager).filterIsInstance<MapSearchFragment>().single()
        idleUntil(30) { search.childFragmentManager.findFragmentByTag("ooi_list_fragment") != null }
        val list = search.childFragmentManager.findFragmentByTag("ooi_list_fragment") as SnippetListFragment
        // Items arrive only after the search returns, so only a non-empty list counts as loaded.
        idleUntil(60) { !list.items.isNullOrEmpty() }

        assertEquals("loop", search.searchView.editText.text.toString())
        // The list of titles is the failure message, showing what was found if "Lake Loop" is
        // missing.
        assertTrue(list.items.map { it.title }.toString(), list.items.any { it.title == "Lake Loop" })
    }
}
