/*
 * Declares recommendation lookups built from a UserRecommendationsQuery. Ids come back as one
 * BaseRequest of IdListResponse, and snippets or detailed objects come back as PageableRequest.
 * Each of these has a second overload that also takes nullable CachingOptions.
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

interface CommunityRecommendationsModule : BaseModule {

    fun findIds(query: UserRecommendationsQuery): BaseRequest<IdListResponse>

    fun findOoiSnippets(query: UserRecommendationsQuery): PageableRequest<OoiSnippet>

    fun findOois(query: UserRecommendationsQuery): PageableRequest<OoiDetailed>

    /**
     * Takes no query and no caching options and has no second overload, unlike every other member
     * here; its whole answer arrives as one ForYouAnswer.
     */
    fun loadRecommendedForYou(): BaseRequest<ForYouAnswer>

    fun findIds(query: UserRecommendationsQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    fun findOoiSnippets(query: UserRecommendationsQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>

    fun findOois(query: UserRecommendationsQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>
}
