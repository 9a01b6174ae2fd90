package com.zendelix.sdk.utils

import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.modules.SearchModule
import com.zendelix.sdk.objects.search.Suggestion

public class TypeAheadRequester : ContinuousRequester<List<Suggestion>> {

    private val searchModule: SearchModule
    private val minQueryLength: Int

    @JvmOverloads
    public constructor(searchModule: SearchModule, minQueryLength: Int = DEFAULT_MIN_QUERY_LENGTH) : super() {
        this.searchModule = searchModule
        this.minQueryLength = minQueryLength
    }

    public constructor(searchModule: SearchModule, delayMillis: Int, minQueryLength: Int) : super(delayMillis.toLong()) {
        this.searchModule = searchModule
        this.minQueryLength = minQueryLength
    }

    /**
     * Sends the query to the search module unless it is too short.
     *
     * For more information on how to build queries, see [SuggestQuery.Builder].
     *
     * @return `true` if the query has been performed, `false` otherwise
     */
    public fun query(
        query: SuggestQuery?,
        listener: Listener<List<Suggestion>>?
    ): Boolean {
        // Null queries and queries shorter than minQueryLength, default 3 characters, are not
        // sent.
        val shouldSearch = query?.query != null && (query.query?.length ?: 0) >= minQueryLength

        if (shouldSearch) {
            searchModule.suggest(query!!).also { makeRequest(it, listener) }
        }

        return shouldSearch
    }

    public companion object {
        public const val DEFAULT_MIN_QUERY_LENGTH: Int = 3
    }
}
