/*
 * Routes filter ID requests: FilterApiX uses the default filter base path and sends a query to the
 * search endpoint, converted to a SearchQuery, unless it names exactly one type that is also a
 * known filter type, in which case the parent filter request is used.
 */
package com.zendelix.sdk.api.filter

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.search.SearchQuery
import com.zendelix.sdk.modules.FilterModule
import com.zendelix.sdk.objects.search.SearchIdListAnswer
import com.zendelix.sdk.objects.search.SearchType

public class FilterApiX internal constructor(
    oa: OABase,
    configuration: Configuration
) : FilterApi(
    oa = oa,
    configuration = configuration,
    FilterModule.ApiBasePath.DEFAULT) {

    override fun filterIdsRequest(filter: FilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        return if (shouldBeForwardedToSearchEndpoint(filter)) {
            getOA().search().findIds(convertQuery(filter), cachingOptions)
        } else {
            super.filterIdsRequest(filter, cachingOptions)
        }
    }

    internal companion object {

        /**
         * FilterQuery -> SearchQuery
         */
        @JvmSynthetic
        internal fun convertQuery(filterQuery: FilterQuery?): SearchQuery {
            // The query is filled, passed through dropUnknown and built before its type count is
            // read; e.g. types {EVENT} gives a CATEGORY suggestion, while null types or two types
            // give CONTENT_TYPE.
            return SearchQuery.builder()
                .fillFrom(filterQuery).dropUnknown().build().let { builder ->
                    // A single listed type is suggested as category, otherwise as content type
                    if (builder.types?.size == 1) {
                        return builder.newBuilder().suggestType(SearchQuery.SuggestType.CATEGORY).build()
                    } else {
                        return builder.newBuilder().suggestType(SearchQuery.SuggestType.CONTENT_TYPE).build()
                    }
                }
        }

        /**
         * Returns true unless there is exactly one search / filter type and it is a known filter type.
         */
        @JvmSynthetic
        internal fun shouldBeForwardedToSearchEndpoint(filter: FilterQuery): Boolean {
            val contentTypes = mutableSetOf<SearchType?>()

            if (filter is FilterQueryX) {
                contentTypes += filter.types ?: emptySet()
            } else {
                filter.type?.let {
                    contentTypes += SearchType.from(it.rawValue)
                }
            }

            // The size check short-circuits, so next() runs only on a one-element set; an empty or
            // multi-type set forwards, and a single type forwards only when FilterType.from
            // returns null for its raw value.
            return contentTypes.size != 1 || FilterType.from(contentTypes.iterator().next()?.rawValue) == null
        }
    }
}
