package com.zendelix.sdk.utils

import com.zendelix.sdk.api.search.RegionsQuery
import com.zendelix.sdk.modules.SearchModule
import com.zendelix.sdk.objects.search.GeoRegion

public class RegionsRequester : ContinuousRequester<List<GeoRegion>> {

    /**
     * Lets callers skip a request based on the last query that was sent.
     */
    public fun interface RequestCondition {
        /**
         * This method will be called each time a request would be sent for the
         * given query but a previous query exists. The most recent sent query
         * will always be supplied with the [previousQuery] param.
         *
         * Return `true` for the request to be sent, `false` otherwise.
         */
        public fun shouldRequest(previousQuery: RegionsQuery): Boolean
    }

    private var searchModule: SearchModule

    public constructor(searchModule: SearchModule) : super() {
        this.searchModule = searchModule
    }

    public constructor(searchModule: SearchModule, delayMillis: Int) : super(delayMillis.toLong()) {
        this.searchModule = searchModule
    }

    private var previousQuery: RegionsQuery? = null

    /**
     * Send the query to the search module.
     *
     * For more information on how to build queries, see [RegionsQuery.Builder].
     *
     * @return `true` if the query has been performed, `false` otherwise
     */
    public fun query(
        query: RegionsQuery?,
        listener: Listener<List<GeoRegion>>?
    ): Boolean {
        return query(query, null, listener)
    }

    /**
     * Send the query to the search module if all conditions are met.
     *
     * For more information on how to build queries, see [RegionsQuery.Builder].
     *
     * @return `true` if the query has been performed, `false` otherwise
     */
    public fun query(
        query: RegionsQuery?,
        condition: RequestCondition?,
        listener: Listener<List<GeoRegion>>?
    ): Boolean {
        val previous = previousQuery

        // The first query is always sent, and so is any query without a condition; a null query
        // never is.
        val shouldSearch = query != null && (previous == null || condition == null || condition.shouldRequest(
            previous
        ))

        if (shouldSearch) {
            // Use a copy to prevent modifying the query later.
            // We need to compare queries: previous <-> query to filter unneeded requests.
            val searchQuery = RegionsQuery.Builder(query!!).build()
            // The copy is stored before the request is made, so the next condition check sees this
            // query even if the request is still running.
            previousQuery = searchQuery
            searchModule.regions(searchQuery).also { makeRequest(it, listener) }
        }

        return shouldSearch
    }
}
