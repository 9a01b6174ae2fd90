/*
 * Counts the categories among the snippet jsons of the ids in a query response. Each category
 * becomes a filter suggestion with a single category parameter.
 */
package com.zendelix.sdk.api.sync

import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.filter.Parameter

/**
 * Builds filter suggestions from the objects of a repository query result.
 */
internal object FilterSuggestionGenerator {

    /**
     * One suggestion per category of the found objects, most frequent first, with the number of
     * objects; a suggestion is active when the query already filters by its category.
     */
    @JvmStatic
    fun generateCategorySuggestions(
        syncEngine: SyncEngine,
        response: IdListResponse,
        repositoryQuery: RepositoryQuery
    ): List<FilterSuggestion> {
        val ids = response.ids
        // The response ids are taken as backend ids or as local ids, according to the query.
        val objects = if (repositoryQuery.mUseBackendIds) {
            syncEngine.loadSnippetsJsonsByBackendIds(ids, false)
        } else {
            syncEngine.loadSnippetsJsonsByLocalIds(ids, false)
        }
        val titles = mutableMapOf<String, String?>()
        val counts = mutableMapOf<String, Int>()
        for (databaseObject in objects) {
            val category = databaseObject.json.path("category")
            // Objects with no category id are skipped, and the first title seen for an id is kept.
            val id = category.path("id").asText(null) ?: continue
            titles.putIfAbsent(id, category.path("title").asText(null))
            counts[id] = (counts[id] ?: 0) + 1
        }
        // A query with no category filter marks no suggestion as active.
        val activeCategories = repositoryQuery.mFilterQuery.categories ?: emptySet()
        // The maps keep insertion order and the sort is stable, so ties stay in first-seen order:
        // categories A, B, A give A with count 2, then B with count 1. A category without a title
        // is shown by its id.
        return counts.entries
            .sortedByDescending { it.value }
            .map { (id, count) ->
                FilterSuggestion.Builder()
                    .title(titles[id] ?: id)
                    .count(count.toString())
                    .isActive(activeCategories.contains(id))
                    .parameters(
                        listOf(
                            Parameter.builder()
                                .name(FilterQuery.ParameterName.CATEGORIES.rawValue)
                                .type(Parameter.Type.MULTI_VALUE)
                                .value(id)
                                .build()
                        )
                    )
                    .build()
            }
    }
}
