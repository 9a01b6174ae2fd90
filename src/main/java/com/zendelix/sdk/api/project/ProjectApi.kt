/*
 * Loads project-wide data: pages, menus, content types, basket lists and the map configuration.
 * Each public method builds a GET request, pairs it with a Jackson TypeReference for the response
 * shape, and hands over caching options. Baskets load in two stages: a pager fetches a block of
 * ids from the lists endpoint, then resolves those ids through the contents module. Menus and map
 * configuration fall back to defaultCachingOptions and get cache tags that split entries by
 * language, and for map configuration also by account.
 */
package com.zendelix.sdk.api.project

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.ProjectModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.objects.project.menu.Menu
import com.zendelix.sdk.transform
import okhttp3.Request

open class ProjectApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration), ProjectModule {

    override fun loadPage(type: ProjectPage.Type): BaseRequest<ProjectPage> {
        return loadPage(type, null)
    }

    /**
     * Null caching options are passed on as they are. The page is requested in verbose display and
     * reduced to a single result.
     */
    override fun loadPage(type: ProjectPage.Type, cachingOptions: CachingOptions?): BaseRequest<ProjectPage> {
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createProjectPageRequest(type),
                object : TypeReference<Response<ContentsAnswer<ProjectPage>, ProjectPage>>() {},
                cachingOptions
            )
        )
    }

    override fun loadMenus(): BaseRequest<List<Menu>> {
        return loadMenus(null)
    }

    /**
     * Without caller options, the defaults are used with maxStale cut to 900 seconds. In both
     * cases the tag is set to the per-language key, so any tag the caller set is replaced.
     * javaClass.name is the runtime class, so a subclass gets its own key.
     */
    override fun loadMenus(cachingOptions: CachingOptions?): BaseRequest<List<Menu>> {
        // A tag based on the class name and language, so menu requests share one cache entry per language.
        val menuCacheKey = javaClass.name + ":menus-" + getLanguageFromLocale(configuration.locale)
        // Unlike loadPage, the whole list of menus is returned, not a single element.
        return createBaseRequest(
            createMenusRequest(),
            object : TypeReference<Response<ContentsAnswer<Menu>, Menu>>() {},
            (cachingOptions
                ?: defaultCachingOptions.newBuilder().maxStale(900).build()
                    ).newBuilder()
                .tag(menuCacheKey)
                .build()
        )
    }

    override fun contentTypes(): BaseRequest<List<ContentType>> {
        return contentTypes(null)
    }

    override fun contentTypes(cachingOptions: CachingOptions?): BaseRequest<List<ContentType>> {
        return createBaseRequest(
            createContentTypesRequest(),
            object : TypeReference<Response<ContentsAnswer<ContentType>, ContentType>>() {},
            cachingOptions
        )
    }

    override fun loadBasketIds(query: ProjectBasketsQuery): BaseRequest<IdListResponse> {
        return loadBasketIds(query, null)
    }

    /**
     * The same IdListAnswer type fills both response parameters. The identity transform keeps the
     * single result and gives it the declared IdListResponse type.
     */
    override fun loadBasketIds(query: ProjectBasketsQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        return RequestFactory
            .createSingleResultRequest(
                createBaseRequest(
                    createBasketsRequest(query),
                    object : TypeReference<Response<IdListAnswer, IdListAnswer>>() {},
                    cachingOptions
                )
            )
            .transform { it }
    }

    override fun loadBasketSnippets(query: ProjectBasketsQuery): PageableRequest<BasketSnippet> {
        return loadBasketSnippets(query, null)
    }

    override fun loadBaskets(query: ProjectBasketsQuery): PageableRequest<Basket> {
        return loadBaskets(query, null)
    }

    /**
     * query.count sets the pager's total. For each block, loadBasketIds is asked for ids at the
     * given offset and count, and the contents module then loads full baskets for those ids. The
     * same caching options apply to both stages.
     */
    override fun loadBaskets(query: ProjectBasketsQuery, cachingOptions: CachingOptions?): PageableRequest<Basket> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids: List<String> -> getContentsModule().loadBaskets(ids, cachingOptions) },
            { offset: Int, count: Int -> loadBasketIds(query.newBlockQuery(offset, count), cachingOptions) }
        )
    }

    /**
     * Uses the same two-stage paging as loadBaskets, but the ids resolve to snippets instead of
     * full baskets.
     */
    override fun loadBasketSnippets(query: ProjectBasketsQuery, cachingOptions: CachingOptions?): PageableRequest<BasketSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids: List<String> -> getContentsModule().loadBasketSnippets(ids, cachingOptions) },
            { offset: Int, count: Int -> loadBasketIds(query.newBlockQuery(offset, count), cachingOptions) }
        )
    }

    override fun mapConfiguration(): BaseRequest<MapConfiguration> {
        return mapConfiguration(null)
    }

    override fun mapConfiguration(cachingOptions: CachingOptions?): BaseRequest<MapConfiguration> {
        // The session is optional: when logged out, the request carries no token and the cache tag
        // leaves out the account. The answer is read as a plain list, with no Response wrapper.
        return RequestFactory.createOptionalSessionBasedRequest(oa) { session: Session? ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createMapConfigurationRequest(session),
                    object : TypeReference<List<MapConfiguration>>() {},
                    mapConfigurationCachingOptions(session, cachingOptions)
                )
            )
        }
    }

    private fun mapConfigurationCachingOptions(
        session: Session?,
        cachingOptions: CachingOptions?
    ): CachingOptions {
        // Cached per account (when logged in) and per language
        val cacheTag = if (session != null) {
            "$MAP_CONFIG_PATH-" + session.accountId + '-' + getLanguageFromLocale(configuration.locale)
        } else {
            MAP_CONFIG_PATH + '-' + getLanguageFromLocale(configuration.locale)
        }

        // Caller options keep their other settings, but their tag is replaced.
        return (cachingOptions ?: defaultCachingOptions)
            .newBuilder().tag(cacheTag).build()
    }

    /**
     * 86400 seconds is one day. The getter builds a new instance on each read.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(86400)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()

    private fun createContentTypesRequest(): Request {
        return createHttpGet(
            getBaseUriBuilder().appendPath("contentTypes")
        )
    }

    private fun createMapConfigurationRequest(session: Session?): Request {
        // Uses the portal base URL rather than getBaseUriBuilder. createHeaders gets a null token
        // when there is no session.
        return createHttpGet(
            basePortalUriBuilder.appendPath(MAP_CONFIG_PATH),
            RequestFactory.createHeaders(session?.token)
        )
    }

    private fun createBasketsRequest(query: ProjectBasketsQuery): Request {
        // The selection's raw value becomes the last path segment under lists, and the query then
        // adds its own parameters to the builder.
        return createHttpGet(
            query.appendAsParams(
                getBaseUriBuilder().appendPath("lists").appendPath(query.selection.rawValue)
            )
        )
    }

    private fun createMenusRequest(): Request {
        return createHttpGet(
            getBaseUriBuilder().appendPath("menu")
        )
    }

    private fun createProjectPageRequest(type: ProjectPage.Type): Request {
        return createHttpGet(
            getBaseUriBuilder().appendPath("page")
                .appendQueryParameter("type", type.mRawValue)
                .appendQueryParameter("display", DisplayOption.VERBOSE.rawValue)
        )
    }

    private fun getContentsModule(): ContentsModule {
        // The configuration is assigned on every call, so basket loads through the contents module
        // use the same configuration as the id lookup here.
        return oa.contents().also { it.configuration = configuration }
    }

    companion object {
        private const val MAP_CONFIG_PATH: String = "mapConfig.json"
    }

}
