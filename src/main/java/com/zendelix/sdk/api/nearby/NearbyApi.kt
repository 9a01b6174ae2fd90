/*
 * Answers nearby lookups in two steps: it first resolves the ids of objects near a given object,
 * then its pager methods load snippet or detailed objects for those ids through the contents
 * module. An id lookup first asks a data source set in the configuration, if there is one, and
 * passes it the remote source as its default. When that source yields no request or no result, the
 * lookup falls back to a remote HTTP GET. The remote URL carries the query's type, id and
 * categories as path segments and the remaining query fields as parameters.
 */
package com.zendelix.sdk.api.nearby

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
import com.zendelix.sdk.modules.NearbyModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

internal class NearbyApi internal constructor(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), NearbyModule {

    /**
     * Unless a caller passes other options, results may be up to maxStale 900 old and are
     * refreshed in the background.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().maxStale(900).policy(CachingOptions.Policy.UPDATE_BACKGROUND).build()

    /**
     * For id "123" and categories ["a", "b"] the path ends in /<type raw value>/123/nearby/a,b;
     * count, startIndex and bbox are then added by appendAsParams.
     */
    private fun createNearbyContentRequest(query: NearbyQuery): Request {
        val builder = getBaseUriBuilder(true)
            .appendPath(query.type.mRawValue)
            .appendPath(query.id)
            .appendPath("nearby")
            .appendPath(UriBuilder.joinTokens(",", query.categories))

        return createHttpGet(query.appendAsParams(builder))
    }

    inner class RemoteDataSource : NearbyModule.DataSource {
        override fun findIds(
            defaultDataSource: NearbyModule.DataSource?,
            query: NearbyQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<IdListResponse> {
            return when {
                // Only ids made entirely of digits reach the network; "12a" or an empty id fails
                // the whole-string match.
                query.id.matches(Regex("[0-9]+")) -> {
                    RequestFactory.createSingleResultRequest(
                        createBaseRequest(
                            createNearbyContentRequest(query),
                            object : TypeReference<IdListAnswer>() {},
                            cachingOptions
                        )
                    ).transform<IdListResponse, IdListAnswer> { it }
                }
                else -> RequestFactory.createResultRequest(InvalidParameterException("Id must be numeric"))
            }
        }
    }

    /**
     * A getter rather than a stored field: each access fetches the contents module again and
     * copies this API's configuration into it.
     */
    private val contentsModule: ContentsModule
        get() = getOA().contents().apply { configuration = this@NearbyApi.configuration }

    private val remoteDataSource = RemoteDataSource()

    override fun findIds(query: NearbyQuery): BaseRequest<IdListResponse> {
        return findIds(query, null)
    }

    override fun findIds(query: NearbyQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        // A configured data source is asked first; the remote source serves as fallback
        val dataSource = configuration.nearbyDataSource

        if (dataSource != null) {
            // The custom source receives the remote source as its default, while the remote source
            // itself gets null because it has no further fallback.
            val request = dataSource.findIds(remoteDataSource, query, cachingOptions)?.chainOptional {
                when {
                    it != null -> {
                        // createResultRequest can return null for the value it is given, and in
                        // that case the remote lookup is used instead.
                        RequestFactory.createResultRequest(it) ?: remoteDataSource.findIds(null, query, cachingOptions)
                    }
                    else -> {
                        remoteDataSource.findIds(null, query, cachingOptions)
                    }
                }
            }

            // A null here means the configured source offered no request at all, so control falls
            // through to the remote lookup below.
            if (request != null) {
                return request
            }
        }

        return remoteDataSource.findIds(null, query, cachingOptions)
    }

    override fun findOoiSnippets(query: NearbyQuery): PageableRequest<OoiSnippet> {
        return findOoiSnippets(query, null)
    }

    override fun findOoiSnippets(
        query: NearbyQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet> {
        // The pager calls the second lambda with a block size and start index to get one page of
        // ids, and hands those ids to the first lambda to load snippets; query.count may be null.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> contentsModule.loadOoiSnippets(ids, cachingOptions) },
            { count, startIndex -> findIds(query.newBlockQuery(count, startIndex), cachingOptions) })
    }

    override fun findOois(query: NearbyQuery): PageableRequest<OoiDetailed> {
        return findOois(query, null)
    }

    override fun findOois(query: NearbyQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> {
        // Works like findOoiSnippets, but each block of ids is resolved to detailed objects.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> contentsModule.loadOois(ids, cachingOptions) },
            { count, startIndex -> findIds(query.newBlockQuery(count, startIndex), cachingOptions) })
    }
}
