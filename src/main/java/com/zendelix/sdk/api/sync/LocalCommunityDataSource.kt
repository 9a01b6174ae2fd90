/*
 * Rewrites feed and content queries whose owner id is local into the same query with the backend
 * id, and passes that query to the default data source. The returned request fails with
 * NoResultException when oa is unset, the id is not local, the mapping fails or there is no
 * default source.
 */
package com.zendelix.sdk.api.sync

import android.content.Context
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ContentsIdDataListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.community.query.FeedQuery
import com.zendelix.sdk.api.community.query.content.ContentQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityChallengesModule
import com.zendelix.sdk.modules.community.CommunityModule
import com.zendelix.sdk.modules.community.CommunitySocialModule
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.utils.CollectionUtils

/**
 * Answers community requests for locally created owners: the local id is mapped to its backend id
 * and the request handed to the default data source.
 */
internal class LocalCommunityDataSource : CommunityModule.DataSource {

    /**
     * Set through setOA; while it is null, every request gives no result.
     */
    private var oa: OAX? = null

    fun setOA(oa: OAX?) {
        this.oa = oa
    }

    /**
     * No challenges data source or social data source is offered.
     */
    override val challengesDataSource: CommunityChallengesModule.DataSource? = null

    override val socialDataSource: CommunitySocialModule.DataSource? = null

    override fun loadFeedRequest(
        defaultDataSource: CommunityModule.DataSource?,
        query: FeedQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<ContentsIdDataListAnswer<FeedItem>> {
        val backendId = oa?.context?.let { mapToBackendId(it, query.id) }
        if (defaultDataSource != null && backendId != null) {
            // null is passed as the default data source of the inner call, so the default source
            // answers the rewritten query itself.
            return defaultDataSource.loadFeedRequest(null, query.newBuilder().id(backendId).build(), cachingOptions)
        }
        return noResult()
    }

    override fun loadIds(
        defaultDataSource: CommunityModule.DataSource?,
        query: ContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> {
        val backendId = oa?.context?.let { mapToBackendId(it, query.id) }
        if (defaultDataSource != null && backendId != null) {
            return defaultDataSource.loadIds(null, query.newBuilder().id(backendId).build(), cachingOptions)
        }
        return noResult()
    }

    private fun <T> noResult(): BaseRequest<T> =
        RequestFactory.createResultRequest(NoResultException("LocalCommunityDataSource has no result for this request"))

    companion object {

        // Returns null for ids that are not local, and unless the mapping yields exactly one id,
        // so a list with zero or several entries also gives null.
        internal fun mapToBackendId(context: Context, id: String): String? {
            if (!SyncUtils.isLocalId(id)) {
                return null
            }
            return RepositoryManager.instance(context)
                .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id))
                ?.takeIf { it.size == 1 }
                ?.firstOrNull()
        }
    }
}
