/*
 * Fetches the occupancy of one tour, and only inside a session so that the session token can go
 * into the URL. loadOccupancy wraps everything in a session-based request. Its lambda builds the
 * GET URL, the list-answer response type and the no-cache options, then reduces the answer to a
 * single TourOccupancy.
 */
package com.zendelix.sdk.api.occupancy

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.OccupancyModule
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.occupancy.TourOccupancy
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import okhttp3.Request

internal class OccupancyApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration), OccupancyModule {

    override fun loadOccupancy(tourSnippet: TourSnippet): BaseRequest<TourOccupancy> {
        // The lambda runs with the session it is given, and takes the token from it for the query
        // string.
        return RequestFactory.createSessionBasedRequest<TourOccupancy>(oa) { session: Session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createOccupancyRequest(tourSnippet, session.token),
                    object : TypeReference<Response<ContentsAnswer<TourOccupancy>, TourOccupancy>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    @Suppress("SameParameterValue")
    private fun createOccupancyRequest(tourSnippet: TourSnippet, token: String?): Request {
        // The URL path becomes tour/<tour id>/occupancy under the base URL, followed by the
        // optional token parameter.
        val builder = getBaseUriBuilder(true)
            .appendPath("tour")
            .appendPath(tourSnippet.id)
            .appendPath("occupancy")
        // With a null token the parameter is left out entirely rather than sent empty.
        if (token != null) {
            builder.appendQueryParameter("token", token)
        }
        return createHttpGet(builder)
    }

    /**
     * The getter builds a new DONT_CACHE options object on each read.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()

}
