/*
 * Loads avalanche reports for an AvalancheReportQuery as an id list, as pageable snippets or as
 * pageable full reports. Every method has an overload that also takes CachingOptions, which may be
 * null. Only the id lookup returns a single BaseRequest rather than a PageableRequest.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport

interface AvalancheReportModule : BaseModule {

    fun loadAvalancheReportIds(query: AvalancheReportQuery): BaseRequest<IdListResponse>

    fun loadAvalancheReportSnippets(query: AvalancheReportQuery): PageableRequest<AvalancheReportSnippet>

    fun loadAvalancheReports(query: AvalancheReportQuery): PageableRequest<AvalancheReport>

    fun loadAvalancheReportIds(query: AvalancheReportQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    fun loadAvalancheReportSnippets(query: AvalancheReportQuery, cachingOptions: CachingOptions?): PageableRequest<AvalancheReportSnippet>

    fun loadAvalancheReports(query: AvalancheReportQuery, cachingOptions: CachingOptions?): PageableRequest<AvalancheReport>
}
