/*
 * Fetches the profile banners for the current session as a list, through a session-based GET on
 * user/profile/banner. The GET carries the session token in its headers and, when one is given,
 * the app version as the v query parameter.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.CommunityIncentivesModule
import com.zendelix.sdk.objects.community.incentives.ProfileBanner
import okhttp3.Request

internal class CommunityIncentivesApi(
    oa: OABase,
    configuration: Configuration,
) : BaseApi(oa, configuration), CommunityIncentivesModule {

    /**
     * These defaults turn caching off, so banners are requested fresh unless the caller passes
     * other options.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .policy(CachingOptions.Policy.DONT_CACHE)
            .build()

    override fun profileBanners(appVersion: String?): BaseRequest<List<ProfileBanner>> {
        return profileBanners(appVersion, cachingOptions = null)
    }

    /**
     * Unlike the GPX export, the list request comes straight from createBaseRequest, with no
     * single-result wrapper.
     */
    override fun profileBanners(
        appVersion: String?,
        cachingOptions: CachingOptions?,
    ): BaseRequest<List<ProfileBanner>> = RequestFactory.createSessionBasedRequest(oa) { session ->
        createBaseRequest(
            createProfileBannersRequest(session.token, appVersion),
            object : TypeReference<List<ProfileBanner>>() {},
            cachingOptions
        )
    }

    // Helper

    private fun createProfileBannersRequest(
        userToken: String?,
        appVersion: String?,
    ): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("profile")
            .appendPath("banner")

        // A null appVersion leaves the v parameter out entirely.
        if (appVersion != null) {
            uriBuilder.appendQueryParameter("v", appVersion)
        }

        return createHttpGet(
            uriBuilder,
            RequestFactory.createHeaders(userToken)
        )
    }

}
