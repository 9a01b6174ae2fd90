/*
 * Loads a content reach report for a local id. The id is mapped to its backend id with the mapping
 * of LocalCommunityDataSource, and the default data source is asked for the report.
 */
package com.zendelix.sdk.api.sync

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.ContentReachModule
import com.zendelix.sdk.objects.contentreach.ContentReachReport

/**
 * Loads content reach reports of locally synced items by their backend id from the default data source.
 */
internal class LocalContentReachDataSource : ContentReachModule.DataSource {

    private var oa: OAX? = null

    fun setOA(oa: OAX?) {
        this.oa = oa
    }

    override fun loadReport(
        defaultDataSource: ContentReachModule.DataSource?,
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<ContentReachReport> {
        val backendId = oa?.context?.let { LocalCommunityDataSource.mapToBackendId(it, id) }
        if (defaultDataSource != null && backendId != null) {
            // If the default source returns null, the request fails with NoResultException, as it
            // does for an id that cannot be mapped.
            defaultDataSource.loadReport(null, backendId, cachingOptions)?.let { return it }
        }
        return RequestFactory.createResultRequest(NoResultException("LocalContentReachDataSource has no result for this request"))
    }
}
