/*
 * Stores the last filter query and the chosen search area in a private SharedPreferences file,
 * with separate files for full-text and normal search mode. The filter query is kept as a query
 * string, has paging and several view-dependent parameters stripped before writing, and is rebuilt
 * through FilterQueryX.builder() on each read. The search area is kept as the class name of its
 * SuggestFilter, plus the region id and title for a custom region.
 */
package app.search

import android.content.Context
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.search.SearchQuery

class SearchPreferences private constructor(context: Context, preferencesName: String) {

    companion object {

        @JvmStatic
        fun create(context: Context, fullTextSearchMode: Boolean): SearchPreferences {
            return SearchPreferences(context, if (fullTextSearchMode) "search_preferences_full_text" else "search_preferences")
        }
    }

    private val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    var filterQuery: FilterQueryX
        get() = FilterQueryX.builder().fillFrom(preferences.getString("filter_query", null)).build()
        set(value) {
            // Removing these keys, the bounding box among them, means a restored query carries no
            // paging position or map bounds.
            val removedKeys = listOf(
                FilterQuery.ParameterName.START_INDEX.rawValue,
                FilterQuery.ParameterName.COUNT.rawValue,
                FilterQuery.ParameterName.FULLY_TRANSLATED_LANGUAGES.rawValue,
                FilterQuery.ParameterName.QUANTITY_FORMAT.rawValue,
                FilterQuery.ParameterName.BOUNDING_BOX.rawValue,
                SearchQuery.ParameterName.SUGGEST_TYPE.rawValue
            )
            val edit = preferences.edit()
            val removedPaging = value.newBuilder().apply {
                for (key in removedKeys) {
                    remove(key)
                }
            }.build()

            edit.putString("filter_query", removedPaging.asQueryString()).apply()
        }

    fun clearQuery() {
        // Reads the stored query, drops only its text part and writes it back through the setter,
        // which strips the same keys again.
        filterQuery = filterQuery.newBuilder().query(null).build()
    }

    var searchArea: SuggestFilter
        get() {
            val savedName = preferences.getString("search_area", SuggestFilter.VisibleMapArea::class.java.name)

            // Only the VisibleMapArea, Anywhere and CustomRegion names are restored; a missing
            // name or any other name yields VisibleMapArea.
            val searchArea = when (savedName) {
                null -> SuggestFilter.VisibleMapArea
                SuggestFilter.VisibleMapArea::class.java.name -> SuggestFilter.VisibleMapArea
                SuggestFilter.Anywhere::class.java.name -> SuggestFilter.Anywhere
                SuggestFilter.CustomRegion::class.java.name -> {
                    val regionId = preferences.getString("search_area_id", null)
                    val regionTitle = preferences.getString("search_area_title", null)

                    // A region needs both a non-blank id and a non-blank title, so a region saved
                    // with a null title reads back as VisibleMapArea.
                    if (regionId.isNullOrBlank() || regionTitle.isNullOrBlank())
                        SuggestFilter.VisibleMapArea
                    else
                        SuggestFilter.CustomRegion(regionId, regionTitle)
                }
                else -> SuggestFilter.VisibleMapArea
            }

            return searchArea
        }
        set(value) {
            val edit = preferences.edit()
            edit.putString("search_area", value::class.java.name)

            if (value is SuggestFilter.CustomRegion) {
                edit.putString("search_area_id", value.regionId)
                edit.putString("search_area_title", value.regionTitle)
            } else {
                edit.remove("search_area_id")
                edit.remove("search_area_title")
            }

            edit.apply()
        }
}
