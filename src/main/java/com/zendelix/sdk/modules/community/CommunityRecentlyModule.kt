/*
 * Declares lookups driven by a UserRecentlyQuery, and each call returns a request object rather
 * than data. Ids come back as one BaseRequest of IdListResponse, while snippets and detailed
 * objects come back as PageableRequest. Every lookup also has an overload that takes nullable
 * CachingOptions.
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.UserRecentlyQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

interface CommunityRecentlyModule : BaseModule {

    fun findIds(query: UserRecentlyQuery): BaseRequest<IdListResponse>

    fun findOoiSnippets(query: UserRecentlyQuery): PageableRequest<OoiSnippet>

    fun findOois(query: UserRecentlyQuery): PageableRequest<OoiDetailed>

    fun findIds(query: UserRecentlyQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    fun findOoiSnippets(query: UserRecentlyQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>

    fun findOois(query: UserRecentlyQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>
}
