/*
 * Looks up ad-campaign content IDs and turns them into pageable requests for content snippets or
 * full content objects. A lookup first asks the data source set in the configuration, handing it
 * the remote source as its default, and falls back to the remote source when none is set or it
 * yields no answer. The snippet and detail lookups page by sending block queries through the same
 * ID lookup, then loading content for each block of IDs. The remote source checks the content ID,
 * then sends a GET to the placement endpoint with the query's parameters and an optional country.
 */
package com.zendelix.sdk.api.adscampaign

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.AdsCampaignModule
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import okhttp3.Request

internal class AdsCampaignApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), AdsCampaignModule {

    // Api

    private val remoteDataSource = RemoteDataSource()

    /**
     * The query appends its own parameters to the path first; the country is added after them.
     */
    private fun createAvalancheRegionsRequest(query: AdsCampaignQuery): Request {

        val urlBuilder = getBaseUriBuilder()
            .appendPath("adscampaign")
            .appendPath("placement")

        val paramsBuilder = query.appendAsParams(urlBuilder)

        // The country parameter is sent only when the configuration has one, so with a null
        // country the request carries just the query's parameters.
        configuration.country?.let {
            paramsBuilder.appendQueryParameter("country", it)
        }

        return createHttpGet(paramsBuilder)
    }

    // Ads campaign

    override fun findAdIds(query: AdsCampaignQuery): BaseRequest<IdListResponse> = findAdIds(query, null)

    override fun findAdSnippets(query: AdsCampaignQuery): PageableRequest<OoiSnippet> = findAdSnippets(query, null)

    override fun findAds(query: AdsCampaignQuery): PageableRequest<OoiDetailed> = findAds(query, null)

    /**
     * If the configured source returns an answer, it is wrapped as a finished request. A null
     * answer, or no configured source at all, leads to a network lookup through the remote source.
     */
    override fun findAdIds(
        query: AdsCampaignQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> =
        configuration.adsCampaignDataSource
            ?.findIds(remoteDataSource, query, cachingOptions)
            ?.chainOptional { answer ->
                answer?.let { RequestFactory.createResultRequest(it) }
                    ?: remoteDataSource.findIds(null, query, cachingOptions)
            }
        ?: remoteDataSource.findIds(null, query, cachingOptions)

    /**
     * The pager is sized by the query's count. Each page reruns the ID lookup with a copy of the
     * query narrowed to that page's count and start index, then loads snippets for the IDs
     * returned.
     */
    override fun findAdSnippets(
        query: AdsCampaignQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet> = RequestFactory.createChainedPagerRequest(
        query.count,
        { ids -> oa.contents().loadOoiSnippets(ids, cachingOptions) },
        { count, startIndex -> findAdIds(query.newBlockQuery(count, startIndex), cachingOptions) }
    )

    override fun findAds(
        query: AdsCampaignQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiDetailed> = RequestFactory.createChainedPagerRequest(
        query.count,
        { ids -> oa.contents().loadOois(ids, cachingOptions) },
        { count, startIndex -> findAdIds(query.newBlockQuery(count, startIndex), cachingOptions) }
    )

    // Data source

    internal inner class RemoteDataSource : AdsCampaignModule.DataSource {
        // Any defaultDataSource passed in is ignored here, since this source is itself the
        // fallback.
        override fun findIds(
            defaultDataSource: AdsCampaignModule.DataSource?,
            query: AdsCampaignQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<IdListResponse> {
            // A null or blank content ID passes, and so does "123". A value like "12a" returns a
            // failed result holding InvalidParameterException, and no HTTP request is made.
            if (!query.contentId.isNullOrBlank()
                && query.contentId?.matches(Regex("[0-9]+")) != true
            ) {
                return RequestFactory.createResultRequest(InvalidParameterException("Id must be numeric"))
            }

            val request = createAvalancheRegionsRequest(query)
            // The response body is parsed as IdListAnswer under the caller's caching options.
            val baseRequest = createBaseRequest(request, object : TypeReference<IdListAnswer>() {}, cachingOptions)
            return RequestFactory.createSingleResultRequest(baseRequest)
                .transform { answer -> answer }
        }
    }

    /**
     * A new options object is built on each read, allowing stale data up to 1800 under the update
     * policy.
     */
    override val defaultCachingOptions: CachingOptions get() = CachingOptions.builder()
        .maxStale(1800)
        .policy(CachingOptions.Policy.UPDATE)
        .build()
}
