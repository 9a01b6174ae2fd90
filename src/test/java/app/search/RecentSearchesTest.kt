/*
 * Saves queries through one RecentSearches instance and reads them back through a second instance.
 * It checks that the ten newest distinct non-blank queries survive, newest first, and that prefix
 * filtering is case-sensitive.
 */
package app.search

import android.app.Application
import com.zendelix.sdk.objects.search.Suggestion
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecentSearchesTest {

    private val recent = RecentSearches.create(RuntimeEnvironment.getApplication())

    /**
     * The 3 ms pause makes each save later than the previous one, which the newest-first order
     * below relies on.
     */
    private fun save(query: String?) = recent.saveQuery(query).also { Thread.sleep(3) }

    @Test
    fun recentSearchesKeepTheTenNewestDistinctQueriesAndSkipBlankOnes() {
        (1..11).forEach { save("hike $it") }
        save("hike 5")
        save(" ")
        save(null)

        val titles = RecentSearches.create(RuntimeEnvironment.getApplication()).searchSuggestions(20).map { it.title }
        // Eleven saves plus a repeated "hike 5" put "hike 5" first, then 11 down to 6 and 4 down
        // to 2. "hike 1", the oldest, is dropped, and the blank and null saves add nothing.
        assertEquals(listOf("hike 5") + (11 downTo 6).map { "hike $it" } + (4 downTo 2).map { "hike $it" }, titles)
        // Prefix "hike 1" matches only "hike 10" and "hike 11" because "hike 1" was evicted;
        // sorting takes order out of the check.
        assertEquals(listOf("hike 10", "hike 11"), recent.searchSuggestions(5, "hike 1", Suggestion.Type.SEARCH).map { it.title }.sorted())
        assertEquals(emptyList<String>(), recent.searchSuggestions(5, "HIKE").map { it.title })
    }
}
