/*
 * Resolves ads campaign id lookups whose content id is a local id. It maps that id to its backend
 * id through RepositoryManager and passes a rewritten query to the given default data source.
 * Every other case returns a request that fails with NoResultException.
 */
package com.zendelix.sdk.api.sync

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.AdsCampaignModule
import com.zendelix.sdk.utils.CollectionUtils

internal class LocalAdsCampaignDataSource : AdsCampaignModule.DataSource {

    /**
     * Must be set before findIds is called. While it is null there is no context, so every lookup
     * ends in the no-result request.
     */
    var oa: OAX? = null

    override fun findIds(
        defaultDataSource: AdsCampaignModule.DataSource?,
        query: AdsCampaignQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> {
        val context = oa?.context
        if (context != null
            && query.contentId != null
            && SyncUtils.isLocalId(query.contentId)
            && defaultDataSource != null
        ) {
            // Only a mapping that yields exactly one backend id is used. A null result or one of
            // any other size falls through to the no-result return.
            RepositoryManager.instance(context)
                .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(query.contentId!!))
                ?.takeIf { it.size == 1 }
                ?.firstOrNull()
                ?.let { mappedBackendId ->
                    // Replace the searched local id with the backend id
                    return defaultDataSource.findIds(
                        null,
                        query.newBuilder().contentId(mappedBackendId).build(),
                        cachingOptions
                    )
                }
        }

        return RequestFactory.createResultRequest(NoResultException("LocalAdsCampaignDataSource has no result for this request"))
    }

}
