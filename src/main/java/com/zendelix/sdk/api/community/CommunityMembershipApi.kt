/*
 * Fetches the current user's membership answer from the user/profile/membership endpoint. A GET
 * request is built with the session token when a session exists. It is wrapped as a single-result
 * request and parsed into MembershipAnswer. The default caching policy for this API is DONT_CACHE.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityMembershipModule
import com.zendelix.sdk.objects.community.MembershipAnswer
import com.zendelix.sdk.transform
import okhttp3.Request

public class CommunityMembershipApi(
    oa: OABase,
    configuration: Configuration,
) : BaseApi(oa, configuration),
    CommunityMembershipModule {

    override fun membership(): BaseRequest<MembershipAnswer> =
        membership(null)

    /**
     * Works with or without a session: with none, the header builder receives a null token. A null
     * cachingOptions is passed through to createBaseRequest unchanged, which is what the
     * no-argument overload relies on.
     */
    override fun membership(cachingOptions: CachingOptions?): BaseRequest<MembershipAnswer> =
        RequestFactory.createOptionalSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createMemberShipRequest(session?.token),
                    object : TypeReference<MembershipAnswer>() {},
                    cachingOptions
                )
            ).transform { answer -> answer }
        }

    private fun createMemberShipRequest(
        userToken: String?
    ): Request =
        createHttpGet(
            getBaseUriBuilder().appendPath("user").appendPath("profile").appendPath("membership"),
            RequestFactory.createHeaders(userToken)
        )

    final override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .policy(CachingOptions.Policy.DONT_CACHE)
            .build()
}
