/*
 * Loads category trees per OoiType, either as a tree or as a tree mapping, for one type or for a
 * list of types. Each of the four calls comes in four overloads: plain, with a pruned flag, with
 * nullable CachingOptions, and with both, which makes 16 methods in all. A single type yields one
 * CategoryTree, and a list of types yields a List of them.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType

interface CategoryModule : BaseModule {

    fun loadTree(type: OoiType): BaseRequest<CategoryTree>

    fun loadTreeMapping(type: OoiType): BaseRequest<CategoryTree>

    fun loadTreeMappings(types: List<OoiType>): BaseRequest<List<CategoryTree>>

    fun loadTrees(types: List<OoiType>): BaseRequest<List<CategoryTree>>

    fun loadTree(type: OoiType, pruned: Boolean): BaseRequest<CategoryTree>

    fun loadTreeMapping(type: OoiType, pruned: Boolean): BaseRequest<CategoryTree>

    fun loadTreeMappings(types: List<OoiType>, pruned: Boolean): BaseRequest<List<CategoryTree>>

    fun loadTrees(types: List<OoiType>, pruned: Boolean): BaseRequest<List<CategoryTree>>

    fun loadTree(type: OoiType, cachingOptions: CachingOptions?): BaseRequest<CategoryTree>

    fun loadTreeMapping(type: OoiType, cachingOptions: CachingOptions?): BaseRequest<CategoryTree>

    fun loadTreeMappings(types: List<OoiType>, cachingOptions: CachingOptions?): BaseRequest<List<CategoryTree>>

    fun loadTrees(types: List<OoiType>, cachingOptions: CachingOptions?): BaseRequest<List<CategoryTree>>

    /**
     * These are the fullest forms, taking both the pruned flag and the nullable caching options.
     */
    fun loadTree(type: OoiType, pruned: Boolean, cachingOptions: CachingOptions?): BaseRequest<CategoryTree>

    fun loadTreeMapping(type: OoiType, pruned: Boolean, cachingOptions: CachingOptions?): BaseRequest<CategoryTree>

    fun loadTreeMappings(types: List<OoiType>, pruned: Boolean, cachingOptions: CachingOptions?): BaseRequest<List<CategoryTree>>

    fun loadTrees(types: List<OoiType>, pruned: Boolean, cachingOptions: CachingOptions?): BaseRequest<List<CategoryTree>>
}
