package app.viewmodel

import android.app.Application
import app.search.RecentSearches
import app.search.SuggestFilter
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.pointAtStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SuggestViewModelTest {

    private val server = ContentServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun typingOffersTheTextARecentSearchAndMatchingContentNarrowedByTheRegionChip() {
        val context = RuntimeEnvironment.getApplication()
        pointAtStandIn(context, server)
        RecentSearches.create(context).saveQuery("Lake huts")
        val model = SuggestViewModel(context)
        model.setSources(setOf(SuggestViewModel.SuggestSource.DIRECT_TEXT, SuggestViewModel.SuggestSource.RECENT, SuggestViewModel.SuggestSource.API))

        model.setQuery("Lake")
        idleUntil(50) { model.getLoading().value != true }

        val suggestions = model.getResult().value!!.suggestions
        assertEquals(listOf("Lake", "Lake huts", "Lake Loop"), suggestions.map { it.title })
        assertEquals(listOf(Suggestion.Type.SEARCH, Suggestion.Type.SEARCH, Suggestion.Type.TOUR), suggestions.map { it.type })

        // A region chip narrows the content suggestions to that region: the loop lies in r1, not r2.
        model.setFilteredQuery("Lake", SuggestFilter.SearchAreaChip("r2", "Salt Valley"))
        idleUntil(50) { model.getLoading().value != true }
        assertEquals(listOf("Lake", "Lake huts"), model.getResult().value!!.suggestions.map { it.title })
    }
}
