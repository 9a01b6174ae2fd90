package com.zendelix.sdk.api.contents.reachability

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.contents.ContentsReachabilityModule
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import okhttp3.Request

/**
 * Default implementation of the content reachability api
 *
 * @property defaultCachingOptions A CachingOptions object that's used for all network requests to the API by default. Note that for most requests individual CachingOptions can be specified too.
 */
public class ContentsReachabilityApi internal constructor(
    oa: OABase,
    configuration: Configuration
) : BaseApi(
    oa,
    configuration
), ContentsReachabilityModule {

    // Caching options
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().maxStale(86400).policy(CachingOptions.Policy.UPDATE_BACKGROUND).build()

    // Requests

    private fun createReachabilityRequest(ooiId: String, ooiType: OoiType): Request {
        // The path starts with the type segment and has no "contents" prefix, unlike the
        // availability request, giving {type}/{id}/reachability?type=public_transport.
        val uriBuilder = getBaseUriBuilder()
            .appendPath(ooiType.mRawValue)
            .appendPath(ooiId)
            .appendPath("reachability")
            .appendQueryParameter("type", "public_transport")

        return createHttpGet(uriBuilder)
    }

    // ContentsReachabilityModule methods

    override fun loadReachability(ooiId: String, ooiType: OoiType): BaseRequest<OoiDetailed> =
            loadReachability(ooiId, ooiType, null)

    override fun loadReachability(ooiId: String, ooiType: OoiType, cachingOptions: CachingOptions?): BaseRequest<OoiDetailed> {
        val request = createReachabilityRequest(ooiId = ooiId, ooiType = ooiType)
        // The reply is read as a list and reduced to a single OoiDetailed.
        return RequestFactory.createSingleResultRequest(createBaseRequest(request, object : TypeReference<List<OoiDetailed>>() {}, cachingOptions))
    }
}
