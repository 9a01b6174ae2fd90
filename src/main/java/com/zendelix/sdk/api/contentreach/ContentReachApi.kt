/*
 * Loads content reach reports by numeric id and posts tracked aspects to the api, using the
 * BaseApi request helpers. loadReport first asks an optional data source from the configuration,
 * giving it the inner RemoteDataSource as a fallback. It uses that remote source instead when
 * there is no custom source, when the custom source returns no request, or when its request yields
 * null. The remote source checks the id, issues a GET on the reach path and narrows the list
 * answer to one report. track filters the aspects, converts them to a JSON array and posts it.
 */
package com.zendelix.sdk.api.contentreach

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.ContentReachModule
import com.zendelix.sdk.objects.contentreach.ContentReachAspect
import com.zendelix.sdk.objects.contentreach.ContentReachReport
import okhttp3.Request
import com.zendelix.sdk.modules.ContentReachModule.DataSource

/**
 * Default implementation of the content reach api
 */
public class ContentReachApi internal constructor(
    oa: OABase,
    configuration: Configuration
) : BaseApi(
    oa,
    configuration
), ContentReachModule {

    // Data source that loads directly from the api
    internal inner class RemoteDataSource : DataSource {

        /**
         * defaultDataSource is not used here. The whole id must be digits, so "42" passes, while
         * "", "4 2" or "42a" give a request that carries an InvalidParameterException and makes no
         * api call.
         */
        override fun loadReport(
            defaultDataSource: DataSource?,
            id: String,
            cachingOptions: CachingOptions?
        ): BaseRequest<ContentReachReport> {
            if (!Regex("[0-9]+").matches(id)) {
                return RequestFactory.createResultRequest(
                    InvalidParameterException("Id must be numeric")
                )
            }

            val request = createReachesRequest(id)
            // The response is read as a list of reports, and createSingleResultRequest turns that
            // list-typed request into the single-report BaseRequest the interface returns.
            return RequestFactory.createSingleResultRequest(
                createBaseRequest(request, object : TypeReference<List<ContentReachReport>>() {}, cachingOptions)
            )
        }
    }

    /**
     * One shared instance; as an inner class it uses this api's createBaseRequest and path
     * helpers.
     */
    private val remoteDataSource = RemoteDataSource()

    // Caching options

    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(15 * 60)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()

    // Requests

    private fun createReachesRequest(id: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("reach")
            .appendPath(id)

        return createHttpGet(uriBuilder)
    }

    private fun createContentReachAspectsRequest(body: JsonNode): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("tracing")
            .appendPath("aspect")

        return createHttpPost(uriBuilder, body)
    }

    // ContentReachModule methods

    override fun track(aspects: List<ContentReachAspect>): BaseRequest<Unit> {
        // An empty input is reported as a NoResultException. A non-empty list whose aspects all
        // fail isValid still continues and is posted as an empty array.
        if (aspects.isEmpty()) {
            return RequestFactory.createResultRequest(
                NoResultException("'aspects' was empty")
            )
        }
        // Filter for valid aspects
        val cleanedAspects = aspects.filter { aspect ->
            aspect.isValid()
        }

        val jsonArray = cleanedAspects.let { aspectDataList ->
            try {
                // A conversion failure is only printed and becomes null, which the check below
                // reports as a NoResultException.
                return@let ObjectMappers.getSharedValidatingMapper().convertValue(aspectDataList, JsonNode::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            null
        }

        if (jsonArray == null || !jsonArray.isArray) {
            return RequestFactory.createResultRequest(
                NoResultException("Failed to create json array from 'aspects'")
            )
        }

        val request = createContentReachAspectsRequest(jsonArray)
        // Uses defaultCachingOptions rather than any options from the caller, and reads the answer
        // as a list of Unit.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(request, object : TypeReference<List<Unit>>() {}, defaultCachingOptions)
        )
    }

    override fun loadReport(id: String): BaseRequest<ContentReachReport> {
        return loadReport(id, null)
    }

    override fun loadReport(id: String, cachingOptions: CachingOptions?): BaseRequest<ContentReachReport> {
        val dataSource = configuration.contentReachDataSource
        if (dataSource != null) {
            // The custom source gets remoteDataSource as its default so it can delegate to it; a
            // null return means it declined, and the remote load below is used.
            val request = dataSource.loadReport(remoteDataSource, id, cachingOptions)
            if (request != null) {
                // A null report from the custom source falls through to the remote load, so a
                // custom source can serve only some ids.
                return request.chainOptional { userReachReport ->
                    if (userReachReport != null) {
                        return@chainOptional RequestFactory.createResultRequest(userReachReport)
                    }

                    return@chainOptional remoteDataSource.loadReport(null, id, cachingOptions)
                }
            }
        }

        return remoteDataSource.loadReport(null, id, cachingOptions)
    }
}
