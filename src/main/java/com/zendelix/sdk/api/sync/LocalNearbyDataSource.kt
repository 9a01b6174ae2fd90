/*
 * Handles nearby id lookups whose query id is local. It maps that id to its backend id and
 * delegates a rewritten query to the given default data source. Otherwise it returns a request
 * that fails with NoResultException.
 */
package com.zendelix.sdk.api.sync

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.nearby.NearbyQuery
import com.zendelix.sdk.modules.NearbyModule
import com.zendelix.sdk.utils.CollectionUtils

internal class LocalNearbyDataSource : NearbyModule.DataSource {

    /**
     * Stays null until assigned. While it is null, findIds always returns the no-result request.
     */
    var oa: OAX? = null

    override fun findIds(
        defaultDataSource: NearbyModule.DataSource?,
        query: NearbyQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> {
        val context = oa?.context
        if (context != null
            && SyncUtils.isLocalId(query.id)
            && defaultDataSource != null
        ) {
            // The mapped result must contain exactly one backend id to be used. The delegate
            // receives null as its own default source.
            RepositoryManager.instance(context)
                .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(query.id))
                ?.takeIf { it.size == 1 }
                ?.firstOrNull()
                ?.let { mappedBackendId ->
                    // Replace the searched local id with the backend id
                    return defaultDataSource.findIds(
                        null,
                        query.newBuilder().id(mappedBackendId).build(),
                        cachingOptions
                    )
                }
        }

        return RequestFactory.createResultRequest(NoResultException("LocalNearbyDataSource has no result for this request"))
    }

}
