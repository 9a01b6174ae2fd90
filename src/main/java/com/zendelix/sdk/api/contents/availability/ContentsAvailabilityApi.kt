package com.zendelix.sdk.api.contents.availability

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.contents.ContentsAvailabilityModule
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import okhttp3.Request

/**
 * Default implementation of the content availability api
 *
 * @property defaultCachingOptions A CachingOptions object that's used for all network requests to the API by default. Note that for most requests individual CachingOptions can be specified too.
 */
public class ContentsAvailabilityApi internal constructor(
    oa: OABase,
    configuration: Configuration
) : BaseApi(
    oa,
    configuration
), ContentsAvailabilityModule {

    // Caching options
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().maxStale(86400).policy(CachingOptions.Policy.UPDATE_BACKGROUND).build()

    // Requests

    private fun createAvailabilityRequest(ooiId: String, ooiType: OoiType): Request {
        // Builds contents/{type}/{id}/availability, where the type segment comes from
        // OoiType.mRawValue and ooiId is not checked for format.
        val uriBuilder = getBaseUriBuilder()
            .appendPath("contents")
            .appendPath(ooiType.mRawValue)
            .appendPath(ooiId)
            .appendPath("availability")

        return createHttpGet(uriBuilder)
    }

    // ContentsAvailabilityModule methods

    override fun loadAvailabilities(ooiId: String, ooiType: OoiType): BaseRequest<List<Availability>> =
            loadAvailabilities(ooiId, ooiType, null)

    /**
     * A null cachingOptions is passed through to createBaseRequest unchanged.
     */
    override fun loadAvailabilities(ooiId: String, ooiType: OoiType, cachingOptions: CachingOptions?): BaseRequest<List<Availability>> {
        val request = createAvailabilityRequest(ooiId = ooiId, ooiType = ooiType)
        return createBaseRequest(request, object : TypeReference<List<Availability>>() {}, cachingOptions)
    }
}
