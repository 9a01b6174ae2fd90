/*
 * A module contract for objects related to a RelatedQuery, in three result shapes: an id list as
 * one request, and snippets or detailed objects as pageable requests. Each shape has an overload
 * that takes nullable caching options.
 */
package com.zendelix.sdk.modules.contents

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

interface ContentsRelatedModule : BaseModule {

    fun findIds(query: RelatedQuery): BaseRequest<IdListResponse>

    fun findIds(query: RelatedQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    fun findOoiSnippets(query: RelatedQuery): PageableRequest<OoiSnippet>

    fun findOoiSnippets(query: RelatedQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>

    fun findOois(query: RelatedQuery): PageableRequest<OoiDetailed>

    fun findOois(query: RelatedQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>

    /**
     * A pluggable source for the id list; loadIds receives a default source that may be null,
     * alongside the query and caching options.
     */
    interface DataSource {

        fun loadIds(defaultDataSource: DataSource?, query: RelatedQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    }
}
