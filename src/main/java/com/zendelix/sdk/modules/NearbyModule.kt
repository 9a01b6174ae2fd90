/*
 * Declares nearby lookups driven by a NearbyQuery. Ids come in one BaseRequest, while snippets and
 * detailed objects come as PageableRequest results. The nested DataSource supplies the id lookup
 * and receives a nullable defaultDataSource along with the query and caching options.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.nearby.NearbyQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

interface NearbyModule : BaseModule {

    fun findIds(query: NearbyQuery): BaseRequest<IdListResponse>

    fun findIds(query: NearbyQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    fun findOoiSnippets(query: NearbyQuery): PageableRequest<OoiSnippet>

    fun findOoiSnippets(query: NearbyQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>

    fun findOois(query: NearbyQuery): PageableRequest<OoiDetailed>

    fun findOois(query: NearbyQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>

    /**
     * Only the id lookup has a DataSource counterpart; the snippet and detail methods have none.
     */
    interface DataSource {

        fun findIds(defaultDataSource: DataSource?, query: NearbyQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    }
}
