/*
 * Declares ad lookups for an AdsCampaignQuery at three levels of detail: an id list, pageable
 * snippets and pageable detailed objects. Each lookup has an overload that also takes
 * CachingOptions, which may be null.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

interface AdsCampaignModule : BaseModule {

    fun findAdIds(query: AdsCampaignQuery): BaseRequest<IdListResponse>

    fun findAdSnippets(query: AdsCampaignQuery): PageableRequest<OoiSnippet>

    fun findAds(query: AdsCampaignQuery): PageableRequest<OoiDetailed>

    fun findAdIds(query: AdsCampaignQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    fun findAdSnippets(query: AdsCampaignQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>

    fun findAds(query: AdsCampaignQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>

    /**
     * Lets the id lookup be supplied from another source, which receives the default DataSource as
     * a nullable argument along with the query and caching options.
     */
    interface DataSource {

        fun findIds(defaultDataSource: DataSource?, query: AdsCampaignQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    }
}
