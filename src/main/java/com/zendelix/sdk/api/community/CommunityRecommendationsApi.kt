/*
 * Serves recommendations for the signed-in user in two forms. loadRecommendedForYou fetches a
 * ForYouAnswer from user/recommendations/routes. The query-based methods return recommended ids
 * from user/recommendation, or page through those ids and load snippets or detailed objects for
 * each block through the contents module. All requests here are session-based and carry the
 * session token. Overloads without cachingOptions forward null.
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
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityRecommendationsModule
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import okhttp3.Request

public class CommunityRecommendationsApi(
    oa: OABase,
    configuration: Configuration,
) : BaseApi(oa, configuration),
    CommunityRecommendationsModule {

    override fun findIds(query: UserRecommendationsQuery): BaseRequest<IdListResponse> =
        findIds(query, null)

    override fun findOoiSnippets(query: UserRecommendationsQuery): PageableRequest<OoiSnippet> =
        findOoiSnippets(query, null)

    override fun findOois(query: UserRecommendationsQuery): PageableRequest<OoiDetailed> =
        findOois(query, null)

    /**
     * Always uses defaultCachingOptions rather than a caller value. It builds through
     * createObjectRequest, not createBaseRequest, and returns the parsed ForYouAnswer without a
     * transform.
     */
    override fun loadRecommendedForYou(): BaseRequest<ForYouAnswer> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createObjectRequest(
                    createForYouRequest(session.token),
                    object : TypeReference<ForYouAnswer>() {},
                    defaultCachingOptions
                )
            )
        }

    /**
     * Builds the query against user/recommendation, which is singular unlike the routes path used
     * above. The parsed IdListAnswer is cast to IdListResponse.
     */
    override fun findIds(
        query: UserRecommendationsQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> =
        RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createRecommendationsRequest(query, session.token),
                    object : TypeReference<IdListAnswer>() {},
                    cachingOptions
                )
            ).transform { answer -> answer as IdListResponse }
        }

    /**
     * The pager starts from query.count. For each block, its offset and count become a block query
     * via newBlockQuery, and findIds fetches that block's ids. loadOoiSnippets then turns those
     * ids into snippets, using the same cachingOptions for both steps.
     */
    override fun findOoiSnippets(
        query: UserRecommendationsQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet> =
        RequestFactory.createChainedPagerRequest(
            query.count,
            { getOA().contents().loadOoiSnippets(it, cachingOptions) },
            { offset, count -> query.newBlockQuery(offset, count).let { findIds(it, cachingOptions) } },
        )

    /**
     * Paging works the same as in findOoiSnippets, but each id block is loaded as detailed objects
     * through loadOois.
     */
    override fun findOois(
        query: UserRecommendationsQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiDetailed> =
        RequestFactory.createChainedPagerRequest(
            query.count,
            { getOA().contents().loadOois(it, cachingOptions) },
            { offset, count -> query.newBlockQuery(offset, count).let { findIds(it, cachingOptions) } },
        )

    private fun createForYouRequest(userToken: String?): Request =
        createHttpGet(
            getBaseUriBuilder()
                .appendPath("user")
                .appendPath("recommendations")
                .appendPath("routes"),
            RequestFactory.createHeaders(userToken)
        )

    private fun createRecommendationsRequest(
        query: UserRecommendationsQuery,
        userToken: String?
    ): Request =
        createHttpGet(
            getBaseUriBuilder().appendPath("user").appendPath("recommendation").let {
                query.appendAsParams(it)
            },
            RequestFactory.createHeaders(userToken)
        )

    /**
     * A fresh instance is built on every read: maxStale is -1 and the policy is UPDATE.
     * loadRecommendedForYou reads it on each call.
     */
    final override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(-1)
            .policy(CachingOptions.Policy.UPDATE)
            .build()
}
