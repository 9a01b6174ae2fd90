package com.zendelix.sdk.utils

import com.zendelix.sdk.api.search.UserSuggestQuery
import com.zendelix.sdk.modules.SearchModule
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * Utility class based on [ContinuousRequester] to ease typeahead queries for following suggestions.
 */
public class FollowingSuggestionTypeAheadRequester : ContinuousRequester<List<OoiSnippet>> {

    /**
     * Shorter queries are ignored, so no request is made for them.
     */
    public companion object {
        public const val DEFAULT_MIN_QUERY_LENGTH = 3
    }

    private val searchModule: SearchModule
    private val minQueryLength: Int

    /**
     * The constructor to use the default delay and optionally override the [minQueryLength].
     *
     * @see [FollowingSuggestionTypeAheadRequester]
     */
    @JvmOverloads
    public constructor(
        searchModule: SearchModule,
        minQueryLength: Int = DEFAULT_MIN_QUERY_LENGTH,
    ) : super() {
        this.searchModule = searchModule
        this.minQueryLength = minQueryLength
    }

    /**
     * @param searchModule The [SearchModule] the requests of this class are to be made with.
     * @param delayMillis The time to wait before executing requests.
     * @param minQueryLength If the length of a query is less than this value, the queried data will
     *   be dropped and no request will be made.
     */
    public constructor(
        searchModule: SearchModule,
        delayMillis: Int,
        minQueryLength: Int,
    ) : super(delayMillis.toLong()) {
        this.searchModule = searchModule
        this.minQueryLength = minQueryLength
    }

    /**
     * If the length of [UserSuggestQuery.query] is less than [minQueryLength] or [UserSuggestQuery.query] or
     * [query] is null the queried data will be dropped and no request will be made.
     *
     * @return True if the query is valid and a request has been started.
     */
    public fun query(query: UserSuggestQuery?, listener: Listener<List<OoiSnippet>>?): Boolean =
        if (query?.query == null || ((query.query?.length ?: 0) < minQueryLength)) {
            false
        } else {
            makeRequest(searchModule.followingSuggest(query), listener)
            true
        }
}
