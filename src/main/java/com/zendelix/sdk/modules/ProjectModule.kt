/*
 * Declares project-level requests for content types, baskets, menus, typed pages and the map
 * configuration. Every query comes as a pair: one takes only its inputs, the other also takes
 * nullable CachingOptions. Full and snippet basket loads return a PageableRequest, while the id
 * load and the other queries return a single BaseRequest.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.project.ProjectBasketsQuery
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.objects.project.menu.Menu

interface ProjectModule : BaseModule {

    fun contentTypes(): BaseRequest<List<ContentType>>
    fun contentTypes(cachingOptions: CachingOptions?): BaseRequest<List<ContentType>>

    /**
     * Pages through full Basket objects matching the query. The snippet and id variants below take
     * the same ProjectBasketsQuery, so one query can drive all three.
     */
    fun loadBaskets(query: ProjectBasketsQuery): PageableRequest<Basket>
    fun loadBaskets(
        query: ProjectBasketsQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<Basket>

    fun loadBasketSnippets(query: ProjectBasketsQuery): PageableRequest<BasketSnippet>
    fun loadBasketSnippets(
        query: ProjectBasketsQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<BasketSnippet>

    /**
     * Returns the matching basket ids together in one IdListResponse instead of paging through
     * objects.
     */
    fun loadBasketIds(query: ProjectBasketsQuery): BaseRequest<IdListResponse>
    fun loadBasketIds(
        query: ProjectBasketsQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    fun loadMenus(): BaseRequest<List<Menu>>
    fun loadMenus(cachingOptions: CachingOptions?): BaseRequest<List<Menu>>

    /**
     * Loads the single page for the given ProjectPage.Type.
     */
    fun loadPage(type: ProjectPage.Type): BaseRequest<ProjectPage>
    fun loadPage(type: ProjectPage.Type, cachingOptions: CachingOptions?): BaseRequest<ProjectPage>

    fun mapConfiguration(): BaseRequest<MapConfiguration>
    fun mapConfiguration(cachingOptions: CachingOptions?): BaseRequest<MapConfiguration>
}
