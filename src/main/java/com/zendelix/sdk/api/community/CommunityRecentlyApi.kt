/*
 * Lists content recently used by the signed-in user, either as raw id lists or as pageable
 * snippets and detailed objects. findIds sends a GET to recently/user/content with the query's
 * parameters and the session token. The two pageable methods get ids block by block through
 * findIds and then load the matching content through the contents module. Every call here goes
 * through a session-based request. Each overload without cachingOptions forwards null.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.community.query.UserRecentlyQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityRecentlyModule
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import okhttp3.Request

public class CommunityRecentlyApi(
    oa: OABase,
    configuration: Configuration,
) : BaseApi(oa, configuration),
    CommunityRecentlyModule {

    override fun findIds(query: UserRecentlyQuery): BaseRequest<IdListResponse> =
        findIds(query, null)

    override fun findOoiSnippets(query: UserRecentlyQuery): PageableRequest<OoiSnippet> =
        findOoiSnippets(query, null)

    override fun findOois(query: UserRecentlyQuery): PageableRequest<OoiDetailed> =
        findOois(query, null)

    /**
     * The response is parsed as IdListAnswer and exposed as IdListResponse. Because this uses
     * createSessionBasedRequest rather than the optional variant, session is non-null inside the
     * lambda.
     */
    override fun findIds(
        query: UserRecentlyQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createRecentlyRequest(query, session.token),
                    object : TypeReference<IdListAnswer>() {},
                    cachingOptions
                )
            ).transform { answer -> answer as IdListResponse }
        }

    /**
     * query.count is handed to the pager. For each block, the pager supplies an offset and count,
     * for instance offset 20 with count 10, and newBlockQuery turns them into a query for findIds.
     * The first lambda loads snippets from what that id step delivers. The same cachingOptions is
     * used for both the id lookup and the snippet load.
     */
    override fun findOoiSnippets(
        query: UserRecentlyQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet> =
        RequestFactory.createChainedPagerRequest(
            query.count,
            { getOA().contents().loadOoiSnippets(it, cachingOptions) },
            { offset, count -> query.newBlockQuery(offset, count).let { findIds(it, cachingOptions) } },
        )

    override fun findOois(
        query: UserRecentlyQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiDetailed> =
        RequestFactory.createChainedPagerRequest(
            query.count,
            { getOA().contents().loadOois(it, cachingOptions) },
            { offset, count -> query.newBlockQuery(offset, count).let { findIds(it, cachingOptions) } },
        )

    private fun createRecentlyRequest(
        query: UserRecentlyQuery,
        userToken: String?
    ): Request =
        createHttpGet(
            getBaseUriBuilder().appendPath("recently").appendPath("user").appendPath("content").let {
                query.appendAsParams(it)
            },
            RequestFactory.createHeaders(userToken)
        )

    /**
     * A new options object is built on every read, with maxStale set to -1 and the UPDATE policy.
     * The methods in this class pass the caller's cachingOptions instead of reading this value.
     */
    final override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(-1)
            .policy(CachingOptions.Policy.UPDATE)
            .build()
}
