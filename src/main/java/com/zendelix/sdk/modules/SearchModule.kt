package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.search.RegionsQuery
import com.zendelix.sdk.api.search.SearchQuery
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.api.search.UserSuggestQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.GeoRegion
import com.zendelix.sdk.objects.search.SearchIdListAnswer
import com.zendelix.sdk.objects.search.SearchSetting
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.objects.search.UserSuggestion

/**
 * Searches come in three result shapes: ids only (findIds), full objects (findOois) and snippets
 * (findOoiSnippets). Each has a CachingOptions overload.
 */
interface SearchModule : BaseModule {

    /**
     * Returns a list of [SearchSetting]s.
     */
    fun loadSearchSettings(): BaseRequest<List<SearchSetting>>

    /**
     * Variant of [loadSearchSettings] with caching options.
     */
    fun loadSearchSettings(cachingOptions: CachingOptions?): BaseRequest<List<SearchSetting>>

    /**
     * Returns the [GeoRegion]s for a query.
     */
    fun regions(query: RegionsQuery): BaseRequest<List<GeoRegion>>

    /**
     * Variant of [regions] with caching options.
     */
    fun regions(
        query: RegionsQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<GeoRegion>>

    /**
     * Returns suggestions for a query.
     */
    fun suggest(query: SuggestQuery): BaseRequest<List<Suggestion>>

    /**
     * Variant of [suggest] with caching options.
     */
    fun suggest(
        query: SuggestQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<Suggestion>>

    /**
     * Searches OOIs according to `query` and returns the `ids` found.
     */
    fun findIds(query: SearchQuery): BaseRequest<SearchIdListAnswer>

    /**
     * Variant of [findIds] with caching options.
     */
    fun findIds(
        query: SearchQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<SearchIdListAnswer>

    /**
     * Finds [OoiDetailed]s for the search settings in [query].
     * Results are returned as a [PageableRequest].
     */
    fun findOois(query: SearchQuery): PageableRequest<OoiDetailed>

    /**
     * Variant of [findOois] with caching options.
     */
    fun findOois(
        query: SearchQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiDetailed>

    /**
     * Finds [OoiSnippet]s for the search settings in [query].
     * Results are returned as a [PageableRequest].
     */
    fun findOoiSnippets(query: SearchQuery): PageableRequest<OoiSnippet>

    /**
     * Variant of [findOoiSnippets] with caching options.
     */
    fun findOoiSnippets(
        query: SearchQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet>

    /**
     * Returns [UserSuggestion]s for a [query].
     */
    fun userSuggest(query: UserSuggestQuery): BaseRequest<List<UserSuggestion>>

    /**
     * Variant of [userSuggest] with caching options.
     */
    fun userSuggest(
        query: UserSuggestQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<UserSuggestion>>

    /**
     * Return snippets of objects the user follows.
     */
    public fun followingSuggest(query: UserSuggestQuery): BaseRequest<List<OoiSnippet>>

    /**
     * Variant of [followingSuggest] with caching options.
     */
    public fun followingSuggest(
        query: UserSuggestQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<OoiSnippet>>

    /**
     * Selects the base path segment for a search request. USER maps to "user".
     */
    enum class ApiBasePath(val value: String) {
        DEFAULT(""),
        USER("user")
    }
}
