package com.zendelix.sdk.utils

import com.zendelix.sdk.api.search.UserSuggestQuery
import com.zendelix.sdk.modules.SearchModule
import com.zendelix.sdk.objects.search.UserSuggestion

/**
 * User suggest requester with delay only triggering when the query is longer than a given minimum query length.
 */
public class UserTypeAheadRequester : ContinuousRequester<List<UserSuggestion>> {
    private val searchModule: SearchModule
    private val minQueryLength: Int

    /**
     * Creates a type ahead requester.
     *
     * @param searchModule The search module to use for the query.
     */
    public constructor(searchModule: SearchModule) : this(searchModule, DEFAULT_MIN_QUERY_LENGTH)

    /**
     * Creates a type ahead requester.
     *
     * @param searchModule The search module to use for the query.
     * @param minQueryLength The minimum length for a query text to trigger a request.
     */
    public constructor(searchModule: SearchModule, minQueryLength: Int) : super() {
        // minQueryLength is stored as given, with no check for zero or negative values.
        this.searchModule = searchModule
        this.minQueryLength = minQueryLength
    }

    /**
     * Creates a type ahead requester.
     *
     * @param searchModule The search module to use for the query.
     * @param delayMillis The delay in milliseconds before the request is issued.
     * @param minQueryLength The minimum length for a query text to trigger a request.
     */
    public constructor(searchModule: SearchModule, delayMillis: Int, minQueryLength: Int) : super(delayMillis.toLong()) {
        this.searchModule = searchModule
        this.minQueryLength = minQueryLength
    }

    /**
     * Executes the [UserSuggestQuery]. The request is only executed if the query has a query text
     * with a length >= the `minQueryLength` of the [UserTypeAheadRequester].
     *
     * @param query The user suggest query to use for the request.
     * @param listener The listener for the results.
     *
     * @return `true` if the request was done, `false` if the query does not meet the requirements
     *         to run a request.
     */
    public fun query(
        query: UserSuggestQuery?,
        listener: Listener<MutableList<UserSuggestion>>?
    ): Boolean =
        when {
            // A null query or null query text never triggers a request, even when minQueryLength
            // is zero or negative; with the default of 3, "ab" returns false and "abc" issues a
            // request.
            query?.query != null && (query.query?.length ?: 0) >= minQueryLength -> {
                // The listener is narrowed from a mutable list to a read-only list type so it
                // matches the requester's result type; only its generic type changes.
                @Suppress("UNCHECKED_CAST")
                makeRequest(searchModule.userSuggest(query), listener as Listener<List<UserSuggestion>>?)
                // True means a request was handed to makeRequest, not that it has succeeded.
                true
            }
            else -> false
        }

    public companion object {

        /** The default minimum length for a query text to trigger a request: `3` */
        public const val DEFAULT_MIN_QUERY_LENGTH: Int = 3
    }
}
