/*
 * Loads avalanche report ids, snippets and full reports through the SDK's request layer. An id
 * lookup is a single GET on the avalanche/regions path, carrying the query's parameters, and its
 * response is parsed as an IdListAnswer. Snippet and report loading are paged. For each block, ids
 * are first fetched through loadAvalancheReportIds with a block query, and those ids are then
 * handed to the contents module. Every method takes optional caching options, and the
 * single-argument overloads pass null.
 */
package com.zendelix.sdk.api.avalanchereport

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.AvalancheReportModule
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.transform
import okhttp3.Request

internal class AvalancheReportApi(
    oa: OABase,
    configuration: Configuration
) :
    BaseApi(oa, configuration), AvalancheReportModule {

    /**
     * A new options object is built on each access, with a max stale of 1800 seconds and the
     * UPDATE policy.
     */
    override val defaultCachingOptions get() = CachingOptions.builder()
        .maxStale(1800) // 30 minutes
        .policy(CachingOptions.Policy.UPDATE)
        .build()

    override fun loadAvalancheReportIds(query: AvalancheReportQuery) = loadAvalancheReportIds(query, null)

    override fun loadAvalancheReportSnippets(query: AvalancheReportQuery) = loadAvalancheReportSnippets(query, null)

    override fun loadAvalancheReports(query: AvalancheReportQuery) = loadAvalancheReports(query, null)

    override fun loadAvalancheReportIds(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?,
    ): BaseRequest<IdListResponse> {
        // The identity transform only retypes the parsed IdListAnswer as the declared
        // IdListResponse result.
        return RequestFactory.createSingleResultRequest(request = createBaseRequest(
            createAvalancheRegionsRequest(query),
            object : TypeReference<IdListAnswer>() {},
            cachingOptions
        ))
            .transform { idListAnswer -> idListAnswer }
    }

    override fun loadAvalancheReportSnippets(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<AvalancheReportSnippet> {
        // The pager gets the query's count. Its second lambda asks for the id block at the given
        // count and startIndex, and its first lambda turns those ids into snippets, with the same
        // caching options on both calls.
        return RequestFactory.createChainedPagerRequest(query.count,
            { ids ->
                getOA().contents().loadAvalancheReportSnippets(ids, cachingOptions)
            },
            { count, startIndex ->
                loadAvalancheReportIds(query.newBlockQuery(count, startIndex), cachingOptions)
            })
    }

    override fun loadAvalancheReports(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<AvalancheReport> {
        // Same paging chain as the snippet loader, but the ids are resolved to full
        // AvalancheReport objects.
        return RequestFactory.createChainedPagerRequest(query.count,
            { ids ->
                getOA().contents().loadAvalancheReports(ids, cachingOptions)
            },
            { count, startIndex ->
                loadAvalancheReportIds(query.newBlockQuery(count, startIndex), cachingOptions)
            })
    }

    /**
     * The query parameters are appended after the path, so they end up on the avalanche/regions
     * URL of the GET.
     */
    private fun createAvalancheRegionsRequest(query: AvalancheReportQuery): Request {
        val builder = getBaseUriBuilder()
            .appendPath("avalanche")
            .appendPath("regions")

        return createHttpGet(query.appendAsParams(builder))
    }
}
