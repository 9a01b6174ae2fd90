/*
 * Finds content related to a numeric content id, first as a list of ids and then as pages of
 * snippets or detailed objects. findIds tries a related data source taken from the configured
 * contents data source and passes it the inner RemoteDataSource as a fallback. It uses the remote
 * GET when that source is missing, returns no request or yields null. The pager methods fetch each
 * id block through findIds, so any custom source also serves every page. They then load the
 * objects for each block through the contents module.
 */
package com.zendelix.sdk.api.contents.related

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
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.modules.contents.ContentsRelatedModule
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import okhttp3.Request
import com.zendelix.sdk.modules.contents.ContentsRelatedModule.DataSource

/**
 * Default implementation of the related content api
 */
public class ContentsRelatedApi internal constructor(
    oa: OABase,
    configuration: Configuration
) : BaseApi(
    oa,
    configuration
), ContentsRelatedModule {

    // Data source that loads directly from the api
    internal inner class RemoteDataSource : DataSource {

        /**
         * defaultDataSource is not used here. An id that is not all digits, such as "12a" or an
         * empty string, gives an InvalidParameterException request and makes no network call.
         */
        override fun loadIds(
            defaultDataSource: DataSource?,
            query: RelatedQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<IdListResponse> {
            val id = query.id
            if (!Regex("[0-9]+").matches(id)) {
                return RequestFactory.createResultRequest(
                    InvalidParameterException("Id must be numeric")
                )
            }

            val request = createRelatedContentRequest(query)
            // The list of id answers is narrowed to one answer by createSingleResultRequest, and
            // transform passes that value on unchanged.
            return RequestFactory.createSingleResultRequest(
                createBaseRequest(request, object : TypeReference<List<IdListAnswer>>() {}, cachingOptions)
            )
                .transform { result -> result }
        }
    }

    // Caching options

    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(15 * 60)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()

    private val remoteDataSource = RemoteDataSource()

    /**
     * Fetched from oa on every access and given this api's configuration, so object loads follow
     * the same settings as the id lookups.
     */
    private val contentsModule: ContentsModule
        get() = oa.contents().also { it.configuration = configuration }

    // Requests

    private fun createRelatedContentRequest(query: RelatedQuery): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("contents")
            .appendPath(query.id)
            .appendPath("related")

        // appendAsParams adds the query's stored parameters to the URI built from the id path.
        val resultQuery = query.appendAsParams(uriBuilder)
        return createHttpGet(resultQuery)
    }

    // ContentsRelatedModule methods

    override fun findIds(query: RelatedQuery): BaseRequest<IdListResponse> {
        return findIds(query, null)
    }

    override fun findIds(query: RelatedQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        // A custom source exists only when contentsDataSource is set and it returns a related data
        // source.
        val dataSource = configuration.contentsDataSource?.getRelatedDataSource()
        if (dataSource != null) {
            val request = dataSource.loadIds(remoteDataSource, query, cachingOptions)
            if (request != null) {
                // A null response from the custom source falls back to the remote load with the
                // same query and caching options.
                return request.chainOptional { response ->
                    if (response != null) {
                        return@chainOptional RequestFactory.createResultRequest(response)
                    }

                    return@chainOptional remoteDataSource.loadIds(null, query, cachingOptions)
                }
            }
        }

        return remoteDataSource.loadIds(null, query, cachingOptions)
    }

    override fun findOoiSnippets(query: RelatedQuery): PageableRequest<OoiSnippet> {
        return findOoiSnippets(query, null)
    }

    override fun findOoiSnippets(query: RelatedQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet> {
        // query.count sizes the pager. Each block query copies this query and replaces only count
        // and startIndex, for example count 20 at startIndex 40, and the contents module turns the
        // ids it returns into snippets.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { objectIds ->
                contentsModule.loadOoiSnippets(objectIds, cachingOptions)
            },
            { count, startIndex ->
                findIds(query.newBlockQuery(count, startIndex), cachingOptions)
            }
        )
    }

    override fun findOois(query: RelatedQuery): PageableRequest<OoiDetailed> {
        return findOois(query, null)
    }

    override fun findOois(query: RelatedQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> {
        // Pages the same way as findOoiSnippets, but each id block is loaded as detailed objects.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { objectIds ->
                contentsModule.loadOois(objectIds, cachingOptions)
            },
            { count, startIndex ->
                findIds(query.newBlockQuery(count, startIndex), cachingOptions)
            }
        )
    }
}
