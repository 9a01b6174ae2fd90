/*
 * Reroutes community filter ID lookups. Queries that FilterApiX marks for forwarding go to the
 * community search module's findIds, with the filter converted to a search query. All other
 * queries stay on the inherited filter path.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.FilterApiX
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.objects.search.SearchIdListAnswer

/**
 * The `X` version of the [CommunityFilterApi].
 *
 * If the given filter [shouldBeForwardedToSearchEndpoint][FilterApiX.shouldBeForwardedToSearchEndpoint]
 * the requests are sent to the /search endpoint.
 */
@Suppress("DeprecatedCallableAddReplaceWith")
internal class CommunityFilterApiX(
    oa: OABase,
    configuration: Configuration,
) : CommunityFilterApi(oa, configuration) {

    override fun filterIdsRequest(
        filter: FilterQuery,
        cachingOptions: CachingOptions?,
    ): BaseRequest<SearchIdListAnswer> {
        // Every find*Ids method in CommunityFilterApi, and every pager through them, calls
        // filterIdsRequest, so this one check picks the endpoint for all of them.
        return if (FilterApiX.shouldBeForwardedToSearchEndpoint(filter)) {
            oa.community().search().findIds(
                query = FilterApiX.convertQuery(filter),
                cachingOptions = cachingOptions,
            )
        } else {
            super.filterIdsRequest(filter, cachingOptions)
        }
    }

}
