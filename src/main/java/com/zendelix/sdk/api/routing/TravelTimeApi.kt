/*
 * Builds and issues the reachability timetable request for one destination snippet. The short
 * loadTravelTime overload passes null caching options to the full one. The full overload builds
 * the URL from the query and the snippet, hands it to createBaseRequest with a TravelTimeAnswer
 * TypeReference, and wraps it through RequestFactory.
 */
package com.zendelix.sdk.api.routing

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.TravelTimeModule
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.routing.TravelTimeAnswer
import com.zendelix.sdk.utils.UriBuilder

import okhttp3.Request

internal class TravelTimeApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), TravelTimeModule {

    /**
     * A new instance is built on every read, with maxStale 600 and no policy set here.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder()
            .maxStale(600)
            .build()
    }

    override fun loadTravelTime(
        destinationOoiSnippet: OoiSnippet,
        query: TravelTimeQuery
    ): BaseRequest<TravelTimeAnswer> {

        return loadTravelTime(destinationOoiSnippet, query, null)
    }

    override fun loadTravelTime(
        destinationOoiSnippet: OoiSnippet,
        query: TravelTimeQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<TravelTimeAnswer> {

        // Caller options are passed on as given, null included; this class chooses no fallback.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createTravelTimeRequest(destinationOoiSnippet, query),
                object : TypeReference<TravelTimeAnswer>() {},
                cachingOptions
            )
        )
    }

    // region Helpers

    private fun createTravelTimeRequest(
        destinationOoiSnippet: OoiSnippet,
        query: TravelTimeQuery
    ): Request {

        // Query parameters are added to the base builder first, then the path segments: the
        // snippet's type raw value, its id, then reachability-timetable.
        val uriBuilder: UriBuilder = query.appendAsParams(getBaseUriBuilder())
            .appendPath(destinationOoiSnippet.type.mRawValue)
            .appendPath(destinationOoiSnippet.id)
            .appendPath("reachability-timetable")

        return createHttpGet(uriBuilder)
    }

    // endregion
}
