/*
 * Collects category tree nodes whose ids are in a given collection, checking the root and then
 * walking children depth-first, and builds single-id lookup on top of that search.
 */
package com.zendelix.sdk.utils.extensions

import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.utils.CollectionUtils

internal fun CategoryTree.findCategories(ids: Collection<String>): List<CategoryTree> {
    val result = mutableListOf<CategoryTree>()
    ids.takeIf { it.contains(id) }?.let { result += this }
    categories.forEach { category: CategoryTree ->
        when {
            // A matching child is added without searching its own children, so matching
            // descendants of a matched node are not returned.
            ids.contains(category.id) -> result += category
            category.categories.isNotEmpty() -> result += category.findCategories(ids)
        }
    }
    return result
}

/**
 * The root comes first when it matches; with no match this returns null.
 */
internal fun CategoryTree.findCategory(id: String): CategoryTree? =
    findCategories(CollectionUtils.wrap(id)).firstOrNull()
