/*
 * Builds requests for category trees and category tree mappings, filtered by one or more OoiType
 * values. The short overloads fill in pruned=true and a null cachingOptions, then call the two
 * full list methods, loadTrees and loadTreeMappings. The single-type forms wrap a one-element list
 * call in createSingleResultRequest. The list methods return an already-resolved empty result when
 * given no types. Otherwise they tag the caching options with the class name, the joined raw type
 * values and the pruned flag before creating the GET request.
 */
package com.zendelix.sdk.api.category

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.CategoryModule
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

internal class CategoryApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), CategoryModule {

    /**
     * This is rebuilt on each read. The list methods start from it only when the caller passes
     * null cachingOptions.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(86400)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()

    /**
     * Overloads that leave out pruned always pass true, so callers get pruned trees unless they
     * ask otherwise.
     */
    override fun loadTree(type: OoiType): BaseRequest<CategoryTree> {
        return loadTree(type, pruned = true, cachingOptions = null)
    }

    override fun loadTreeMapping(type: OoiType): BaseRequest<CategoryTree> {
        return loadTreeMapping(type, pruned = true, cachingOptions = null)
    }

    override fun loadTreeMappings(types: List<OoiType>): BaseRequest<List<CategoryTree>> {
        return loadTreeMappings(types, pruned = true, cachingOptions = null)
    }

    override fun loadTrees(types: List<OoiType>): BaseRequest<List<CategoryTree>> {
        return loadTrees(types, pruned = true, cachingOptions = null)
    }

    override fun loadTree(type: OoiType, pruned: Boolean): BaseRequest<CategoryTree> {
        return loadTree(type, pruned, cachingOptions = null)
    }

    override fun loadTreeMapping(type: OoiType, pruned: Boolean): BaseRequest<CategoryTree> {
        return loadTreeMapping(type, pruned, cachingOptions = null)
    }

    override fun loadTreeMappings(types: List<OoiType>, pruned: Boolean): BaseRequest<List<CategoryTree>> {
        return loadTreeMappings(types, pruned, cachingOptions = null)
    }

    override fun loadTrees(types: List<OoiType>, pruned: Boolean): BaseRequest<List<CategoryTree>> {
        return loadTrees(types, pruned, cachingOptions = null)
    }

    override fun loadTree(
        type: OoiType,
        cachingOptions: CachingOptions?
    ): BaseRequest<CategoryTree> {
        return loadTree(type, pruned = true, cachingOptions = cachingOptions)
    }

    override fun loadTreeMapping(
        type: OoiType,
        cachingOptions: CachingOptions?
    ): BaseRequest<CategoryTree> {
        return loadTreeMapping(type, pruned = true, cachingOptions = cachingOptions)
    }

    override fun loadTreeMappings(
        types: List<OoiType>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<CategoryTree>> {
        return loadTreeMappings(types, pruned = true, cachingOptions = cachingOptions)
    }

    override fun loadTrees(
        types: List<OoiType>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<CategoryTree>> {
        return loadTrees(types, pruned = true, cachingOptions = cachingOptions)
    }

    override fun loadTree(
        type: OoiType,
        pruned: Boolean,
        cachingOptions: CachingOptions?
    ): BaseRequest<CategoryTree> {
        // A single type becomes a one-element list. The list result is then reduced to one
        // CategoryTree, so single and list calls for the same type build the same request and the
        // same cache tag.
        return RequestFactory.createSingleResultRequest(loadTrees(listOf(type), pruned, cachingOptions))
    }

    override fun loadTreeMapping(
        type: OoiType,
        pruned: Boolean,
        cachingOptions: CachingOptions?
    ): BaseRequest<CategoryTree> {
        // This mirrors loadTree: a one-element mapping list is reduced to one CategoryTree.
        return RequestFactory.createSingleResultRequest(loadTreeMappings(listOf(type), pruned, cachingOptions))
    }

    override fun loadTreeMappings(
        types: List<OoiType>,
        pruned: Boolean,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<CategoryTree>> {
        // An empty type list makes no HTTP request and resolves directly to an empty list.
        if (types.isEmpty()) {
            return RequestFactory.createResultRequest(emptyList())
        }

        // Cache entries are tagged by class name, requested types and the pruned flag
        val actualCachingOptions = (cachingOptions?.newBuilder() ?: defaultCachingOptions.newBuilder())
            .tag("${CategoryApi::class.java.name}:mapping:${UriBuilder.joinTokens(",", types, { t -> t.mRawValue })}:$pruned")
            .build()

        // The tag includes a ":mapping:" segment that loadTrees lacks, so tree and mapping results
        // are tagged differently. For types with raw values poi and tour and pruned true, the tag
        // is the class name followed by ":mapping:poi,tour:true".
        return createBaseRequest(
            createCategoryTreeMappingRequest(types, pruned),
            object : TypeReference<List<CategoryTree>>() {},
            actualCachingOptions
        )
    }

    override fun loadTrees(
        types: List<OoiType>,
        pruned: Boolean,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<CategoryTree>> {
        // This short-circuit keeps the tag and the type query parameter from being built with no
        // tokens.
        if (types.isEmpty()) {
            return RequestFactory.createResultRequest(emptyList())
        }

        // Cache entries are tagged by class name, requested types and the pruned flag
        val actualCachingOptions = (cachingOptions?.newBuilder() ?: defaultCachingOptions.newBuilder())
            .tag("${CategoryApi::class.java.name}:${UriBuilder.joinTokens(",", types, { t -> t.mRawValue })}:$pruned")
            .build()

        // Caller options are copied through newBuilder before the tag is set, and the tag replaces
        // the tag set on that builder. For raw value poi with pruned false, the tag is the class
        // name followed by ":poi:false".
        return createBaseRequest(
            createCategoryTreeRequest(types, pruned),
            object : TypeReference<List<CategoryTree>>() {},
            actualCachingOptions
        )
    }

    /**
     * Category
     *
     * Builds the GET request for .../category/tree/mapping?pruned=true&type=poi
     */
    private fun createCategoryTreeMappingRequest(types: List<OoiType>, pruned: Boolean): Request {
        // The pruned flag is sent as the literal text true or false. Raw type values are joined
        // with commas, giving a query such as pruned=true&type=poi for one type.
        val uriBuilder = getBaseUriBuilder()
            .appendPath("category")
            .appendPath("tree")
            .appendPath("mapping")
            .appendQueryParameter("pruned", pruned.toString())
            .appendQueryParameter("type", UriBuilder.joinTokens(",", types, { t: OoiType -> t.mRawValue }))
        return createHttpGet(uriBuilder)
    }

    /**
     * Category
     *
     * Builds the GET request for .../category/tree?pruned=true&type=poi
     */
    private fun createCategoryTreeRequest(types: List<OoiType>, pruned: Boolean): Request {
        // This is the same query as the mapping request, but on the category/tree path without the
        // mapping segment.
        val uriBuilder = getBaseUriBuilder()
            .appendPath("category")
            .appendPath("tree")
            .appendQueryParameter("pruned", pruned.toString())
            .appendQueryParameter("type", UriBuilder.joinTokens(",", types, { t: OoiType -> t.mRawValue }))
        return createHttpGet(uriBuilder)
    }
}
