/*
 * Turns the text typed into a search field into one published list of suggestions. setQuery builds
 * the local suggestions at once and publishes them. When the API source is on, it then asks the
 * search suggest call and publishes the local ones plus the answer under the same text, dropping
 * answers for older text. An empty text shows the fallback list instead; that list is created
 * once, observed for the view model's whole life and republished only while the text stays empty.
 * Sources, base query and filter are read only inside setQuery, so they must be set before it is
 * called.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.live.SuggestionsLiveData
import app.search.RecentSearches
import app.search.SuggestFilter
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion

/**
 * Suggestions for the text typed into a search field, combined from the enabled [SuggestSource]s
 * in their order: the text itself, recent searches, the suggest api and coordinate entry; with an
 * empty text the fallback suggestions (regions, places near the user).
 */
class SuggestViewModel(application: Application) : AndroidViewModel(application) {

    enum class SuggestSource {
        DIRECT_TEXT, RECENT, API, COORDINATE_PICKER, INITIAL_FALLBACK, INITIAL_FALLBACK_INCLUDING_USER_LOCATION;

        /**
         * Gives null for a null name or one that matches no constant; setSources then drops such
         * nulls.
         */
        companion object {
            @JvmStatic
            fun fromName(name: String?): SuggestSource? = values().firstOrNull { it.name == name }
        }
    }

    /**
     * query is the text the suggestions were made for; it is null or empty for the fallback list.
     */
    class SuggestResult(val query: String?, val suggestions: List<Suggestion>)

    private val oax = OAX(application)
    private val recentSearches = RecentSearches.create(application)
    private val result = MutableLiveData<SuggestResult?>()
    private val loading = MutableLiveData(false)
    private var sources: Set<SuggestSource> = emptySet()
    private var baseQuery: SuggestQuery? = null
    private var filter: SuggestFilter? = null
    private var query: String? = null
    private var fallback: SuggestionsLiveData? = null
    /**
     * Fallback updates that arrive after the user has started typing are ignored, so they cannot
     * replace the typed text's suggestions.
     */
    private val fallbackObserver = Observer<List<Suggestion>?> { list ->
        if (query.isNullOrEmpty()) result.value = SuggestResult(query, list.orEmpty())
    }

    fun getResult(): LiveData<SuggestResult?> = result

    fun getLoading(): LiveData<Boolean> = loading

    fun getQuery(): String? = query

    fun setBaseQuery(baseQuery: SuggestQuery?) {
        this.baseQuery = baseQuery
    }

    fun setSources(sources: Set<SuggestSource?>) {
        this.sources = sources.filterNotNull().toSet()
    }

    fun setFilteredQuery(query: String?, filter: SuggestFilter?) {
        this.filter = filter
        setQuery(query)
    }

    fun setQuery(query: String?) {
        this.query = query
        // Cleared first because a request for older text may still be running; its answer is
        // dropped, so it would never clear the flag itself.
        loading.value = false
        if (query.isNullOrEmpty()) {
            showFallback()
            return
        }
        // The local order is fixed by the code, not by the sources set: the typed text, then up to
        // RECENT_LIMIT recent searches, then coordinate entry. The API answer is appended after
        // them.
        val local = mutableListOf<Suggestion>()
        if (SuggestSource.DIRECT_TEXT in sources) {
            local += SearchSuggestion.builder().title(query).type(Suggestion.Type.SEARCH).build()
        }
        if (SuggestSource.RECENT in sources) local += recentSearches.searchSuggestions(RECENT_LIMIT, query)
        if (SuggestSource.COORDINATE_PICKER in sources) {
            local += EnterCoordinatesSuggestion.builder().title(query).type(Suggestion.Type.ENTER_COORDINATES).build()
        }
        result.value = SuggestResult(query, local)
        if (SuggestSource.API !in sources) return

        // Starts from the base query's builder when one is set, or an empty builder otherwise, and
        // puts the typed text in.
        val builder = (baseQuery?.newBuilder() ?: SuggestQuery.builder()).query(query)
        // A region chip narrows the suggestions to its region, under the search's "regions" parameter.
        (filter as? SuggestFilter.CustomRegion)?.let { builder.addMultiValueParameterValue(FilterQuery.ParameterName.REGIONS.rawValue, it.regionId) }
        val suggestQuery = builder.build()
        loading.value = true
        oax.search().suggest(suggestQuery).async { suggestions ->
            // An answer for text that has changed since is dropped.
            if (query == this.query) {
                loading.value = false
                result.value = SuggestResult(query, local + suggestions.orEmpty())
            }
        }
    }

    private fun showFallback() {
        val withLocation = SuggestSource.INITIAL_FALLBACK_INCLUDING_USER_LOCATION in sources
        // With neither fallback source enabled, an empty text clears the result.
        if (!withLocation && SuggestSource.INITIAL_FALLBACK !in sources) {
            result.value = null
            return
        }
        // Created, registered and observed only on the first empty text; later calls reuse the
        // same instance.
        val source = fallback ?: SuggestionsLiveData(getApplication(), withLocation).also {
            it.register()
            it.observeForever(fallbackObserver)
            fallback = it
        }
        // Shows what the fallback already holds right away; later values come through
        // fallbackObserver.
        result.value = SuggestResult(query, source.value.orEmpty())
    }

    /** Stores [suggestion] with the recent searches. */
    fun rememberSuggestion(suggestion: Suggestion) {
        recentSearches.save(suggestion)
    }

    fun reset() {
        query = null
        filter = null
        // Cancels the view model's pending requests, so no suggest answer is published after the
        // reset.
        oax.cancel()
        loading.value = false
        result.value = null
    }

    override fun onCleared() {
        super.onCleared()
        oax.cancel()
        fallback?.removeObserver(fallbackObserver)
        // Detached before unregistering, so the observer added with observeForever does not
        // outlive the view model.
        fallback?.unregister()
    }

    private companion object {
        const val RECENT_LIMIT = 5
    }
}
