/*
 * Builds and sends the SDK's search-related HTTP GET requests: id search, object loading,
 * suggestions, regions and search settings. An id search first loads the search settings, merges
 * their default filter values into the query, then sends the search and stores the query actually
 * sent on the answer. Snippet and detailed object lookups page through id searches by limit and
 * offset and pass each page's ids to the contents module. User and following suggestions wait for
 * a session and send its token as a header. Each overload without caching options passes null, and
 * the base path fixed at construction sets the prefix for the search and settings URLs only.
 */
package com.zendelix.sdk.api.search

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chain
import com.zendelix.sdk.transform
import com.zendelix.sdk.modules.SearchModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.filter.Parameter
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.GeoRegion
import com.zendelix.sdk.objects.search.SearchIdListAnswer
import com.zendelix.sdk.objects.search.SearchSetting
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.objects.search.UserSuggestion
import okhttp3.Request

/**
 * basePath defaults to DEFAULT and is used only for the search and settings URLs; regions,
 * suggest, user suggest and feed suggest paths ignore it.
 */
public open class SearchApi
internal constructor(
    oa: OABase,
    configuration: Configuration,
    private val basePath: SearchModule.ApiBasePath = SearchModule.ApiBasePath.DEFAULT
) :
    BaseApi(oa, configuration), SearchModule {

    //
    // Public functions
    //

    public override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(15 * 60)
            .policy(CachingOptions.Policy.UPDATE)
            .build()

    public override fun findIds(query: SearchQuery): BaseRequest<SearchIdListAnswer> {
        return this.findIds(query, null)
    }

    // Invalid types are only logged, so the request still goes out. The search runs inside chain,
    // so it is sent only after the settings request yields its list. The same cachingOptions go to
    // loadSearchSettings, where null falls back to the one-day settings default.
    public override fun findIds(query: SearchQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        checkAndLogInvalidTypes(query.types)
        return this.loadSearchSettings(cachingOptions).chain { result ->
            val preparedQuery = prepareQuery(query, result)
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSearchRequest(preparedQuery),
                    object : TypeReference<Response<ContentsAnswer<SearchIdListAnswer>, SearchIdListAnswer>>() {},
                    cachingOptions
                )
            )
                .transform { it.newBuilder().usedQuery(preparedQuery).build() }
        }
    }

    public override fun findOoiSnippets(query: SearchQuery): PageableRequest<OoiSnippet> {
        return this.findOoiSnippets(query, null)
    }

    public override fun findOoiSnippets(
        query: SearchQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet> {
        // query.count bounds the total, and the pager supplies limit and offset for each page.
        // Each page goes through findIds with a block query, so default filters are merged and
        // types are checked again for every page before its ids are passed to loadOoiSnippets.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> contentsModule.loadOoiSnippets(ids, cachingOptions) },
            { limit: Int, offset: Int ->
                findIds(query.newBlockQuery(limit, offset), cachingOptions)
            }
        )
    }

    public override fun findOois(query: SearchQuery): PageableRequest<OoiDetailed> {
        return findOois(query, null)
    }

    public override fun findOois(
        query: SearchQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiDetailed> {
        // Same paging as findOoiSnippets, but each page's ids are resolved through loadOois into
        // detailed objects.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> contentsModule.loadOois(ids, cachingOptions) },
            { limit: Int, offset: Int ->
                findIds(query.newBlockQuery(limit, offset), cachingOptions)
            }
        )
    }

    public override fun followingSuggest(query: UserSuggestQuery): BaseRequest<List<OoiSnippet>> {
        return followingSuggest(query, null)
    }

    public override fun followingSuggest(
        query: UserSuggestQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<OoiSnippet>> {
        // The request is built only once RequestFactory supplies a session, and the session token
        // becomes a header of the feed suggest call.
        return RequestFactory.createSessionBasedRequest(oa) { session: Session ->
            createBaseRequest(
                createFollowingSuggestRequest(session.token, query),
                object : TypeReference<Response<ContentsAnswer<OoiSnippet>, OoiSnippet>>() {},
                cachingOptions
            )
        }
    }

    public override fun loadSearchSettings(): BaseRequest<List<SearchSetting>> {
        return loadSearchSettings(null)
    }

    public override fun loadSearchSettings(cachingOptions: CachingOptions?): BaseRequest<List<SearchSetting>> {
        // The tag joins the class name and the base path, so settings for different base paths are
        // cached under different tags, each ending in ":settings".
        val tag = "${javaClass.name}:${basePath.value}:settings"
        // Caller options replace the one-day default as a whole, but their tag is always
        // overwritten with the one above.
        val mergedCachingOptions = (cachingOptions ?: searchSettingsDefaultCachingOptions)
            .newBuilder().tag(tag).build()

        return createBaseRequest(
            createSearchSettingsRequest(),
            object : TypeReference<Response<ContentsAnswer<SearchSetting>, SearchSetting>>() {},
            mergedCachingOptions
        )
    }

    public override fun regions(query: RegionsQuery): BaseRequest<List<GeoRegion>> {
        return regions(query, null)
    }

    public override fun regions(query: RegionsQuery, cachingOptions: CachingOptions?): BaseRequest<List<GeoRegion>> {
        return createBaseRequest(
            createRegionsRequest(query),
            object : TypeReference<Response<ContentsAnswer<GeoRegion>, GeoRegion>>() {},
            cachingOptions
        )
    }

    public override fun suggest(query: SuggestQuery): BaseRequest<List<Suggestion>> {
        return suggest(query, null)
    }

    public override fun suggest(query: SuggestQuery, cachingOptions: CachingOptions?): BaseRequest<List<Suggestion>> {
        return createBaseRequest(
            createSuggestRequest(query),
            object : TypeReference<Response<ContentsAnswer<Suggestion>, Suggestion>>() {},
            cachingOptions
        )
    }

    public override fun userSuggest(query: UserSuggestQuery): BaseRequest<List<UserSuggestion>> {
        return userSuggest(query, null)
    }

    public override fun userSuggest(
        query: UserSuggestQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<UserSuggestion>> {
        return RequestFactory.createSessionBasedRequest(oa) { session: Session ->
            createBaseRequest(
                createUserSuggestRequest(session.token, query),
                object : TypeReference<Response<ContentsAnswer<UserSuggestion>, UserSuggestion>>() {},
                cachingOptions
            )
        }
    }

    //
    // Private functions
    //

    private val contentsModule: ContentsModule
        get() {
            // Looked up on every access, and the module returned by oa.contents() has its
            // configuration set to this API's before use, so content loads share the search
            // configuration.
            val contentsModule = oa.contents()
            contentsModule.configuration = configuration
            return contentsModule
        }

    private fun checkAndLogInvalidTypes(types: Set<SearchType>?) {
        if (types == null) return

        // Types are only checked for the default base path
        if (basePath != SearchModule.ApiBasePath.DEFAULT) return

        // Only TRACK, PLAN and IMAGE are flagged; for a set holding TRACK and IMAGE, both appear
        // in the message.
        val unsupportedTypes = types
            .filter { it == SearchType.TRACK || it == SearchType.PLAN || it == SearchType.IMAGE }
            .toList()

        if (unsupportedTypes.isNotEmpty()) {
            val unsupportedTypesString: String = unsupportedTypes.toString()
            val message = "Invalid query: /search does not support all provided types: unsupported: $unsupportedTypesString"

            // The exception is only handed to the logger with the message; nothing is thrown and
            // the caller's query is still sent unchanged by this check.
            configuration.logger.e(this.javaClass.name, message, IllegalArgumentException(message))
        }
    }

    private fun prepareQuery(query: SearchQuery, searchSettings: List<SearchSetting>): SearchQuery {
        // Find the filter settings for ALL and if they contain default values, add them to the query.

        val allSetting = searchSettings.find { it.type == SearchSetting.Type.ALL }
        // For each filter of the ALL setting, this keeps the values marked as default and drops
        // null values; filters with no such values are skipped. With no ALL setting or no filters
        // the list is empty and the query comes back unchanged.
        val filters = allSetting?.filterSettings?.mapNotNull { filterSetting ->
            val values = filterSetting.ui?.values?.filter { it.isDefault }?.mapNotNull { it.value }
            if (values.isNullOrEmpty()) null else filterSetting to values
        } ?: emptyList()

        var newQuery = query

        // A default is added only when the caller has neither set nor explicitly removed that
        // parameter, so the caller's choices always win over server defaults.
        filters.forEach { (filterSetting, values) ->
            // No duplicates, please
            if (filterSetting.name !in newQuery.removedParameters && filterSetting.name !in newQuery.parameters) {
                // Single-value filters take only the first default; defaults [a, b] for a filter
                // give set(name, a) and b is ignored.
                if (filterSetting.filter.type != Parameter.Type.MULTI_VALUE) {
                    newQuery = newQuery.newBuilder()
                        .set(filterSetting.name, values.first())
                        .build()
                } else {
                    // Multi-value filters get every default appended in order, each through a
                    // fresh builder and build of the current query.
                    values.forEach {
                        newQuery = newQuery.newBuilder()
                            .addMultiValueParameterValue(filterSetting.name, it)
                            .build()
                    }
                }
            }
        }

        return newQuery
    }

    private fun createFollowingSuggestRequest(userToken: String, query: UserSuggestQuery): Request {
        // Feed suggestions live under feed/suggest and carry the user token header built by
        // RequestFactory.
        val builder = getBaseUriBuilder().appendPath("feed").appendPath("suggest")
        return createHttpGet(query.appendAsParams(builder), RequestFactory.createHeaders(userToken))
    }

    private fun createRegionsRequest(query: RegionsQuery): Request {
        // Regions are always requested from geosearch/regions; the bounding box reaches the URL
        // through the query's parameters.
        val builder = getBaseUriBuilder().appendPath("geosearch").appendPath("regions")
        return createHttpGet(query.appendAsParams(builder))
    }

    private fun createSearchRequest(query: SearchQuery): Request {
        val builder = getBaseUriBuilder().appendPath(basePath.value).appendPath("search")
        return createHttpGet(query.appendAsParams(builder))
    }

    private fun createSearchSettingsRequest(): Request {
        // Settings are read from basePath/search/params without query parameters, so the result
        // depends only on the base path and the configuration.
        val builder = getBaseUriBuilder().appendPath(basePath.value).appendPath("search").appendPath("params")
        return createHttpGet(
            uriBuilder = builder
        )
    }

    private fun createSuggestRequest(query: SuggestQuery): Request {
        val builder = getBaseUriBuilder().appendPath("suggest")
        return createHttpGet(query.appendAsParams(builder))
    }

    private fun createUserSuggestRequest(userToken: String, query: UserSuggestQuery): Request {
        val builder = getBaseUriBuilder().appendPath("community").appendPath("user").appendPath("suggest")
        return createHttpGet(query.appendAsParams(builder), RequestFactory.createHeaders(userToken))
    }

    // Built anew on each access with a stale limit of 86400 seconds (one day), against 900 seconds
    // in defaultCachingOptions.
    private val searchSettingsDefaultCachingOptions: CachingOptions
        get() {
            return CachingOptions.builder()
                .maxStale(60 * 60 * 24)
                .policy(CachingOptions.Policy.UPDATE)
                .build()
        }
}
