package app.mypage2

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.search.SearchQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import kotlin.jvm.JvmStatic

/**
 * Helps with obtaining or overriding the current repository filter for repository searches.
 */
internal class RepositoryProvider(context: Context) {
    /**
     * Mode 0 is Context.MODE_PRIVATE; this one file holds the saved filters of every repository
     * type.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("my_page_preferences", 0)

    /**
     * Rebuilds the query with its filter filled from the string saved under its type's key; when
     * nothing was saved, fillFrom receives null.
     */
    fun applySavedFilter(repositoryQuery: RepositoryQuery): RepositoryQuery {
        val builder = repositoryQuery.mFilterQuery.newBuilder()
        val filterQuery: FilterQueryX = builder
            .fillFrom(preferences.getString(filterKey(repositoryQuery.type), null))
            .build()
        return repositoryQuery.newBuilder().filterQuery(filterQuery).build()
    }

    /**
     * Returns the preferences key for saving a filter query with the given type.
     */
    private fun filterKey(repositoryType: Repository.Type): String {
        // Example: identifier "tours" gives the key "tours_filter_query".
        return repositoryType.identifier + PREFERENCES_FILTER_QUERY_KEY_SUFFIX
    }

    /**
     * Saves the filter of the given [RepositoryQuery] with the same storage key as [applySavedFilter].
     */
    fun saveFilter(repositoryQuery: RepositoryQuery) {
        val filterQuery: FilterQueryX? = repositoryQuery.mFilterQuery
        // A query without a filter leaves the saved entry untouched rather than clearing it.
        if (filterQuery != null) {
            // Paging, free-text, unit-format, bounding-box and suggest parameters are not stored,
            // so applySavedFilter never restores them.
            val ignoredParameters: Collection<String> = listOf(
                FilterQuery.ParameterName.START_INDEX.rawValue,
                FilterQuery.ParameterName.COUNT.rawValue,
                FilterQuery.ParameterName.FULLY_TRANSLATED_LANGUAGES.rawValue,
                FilterQuery.ParameterName.QUERY.rawValue,
                FilterQuery.ParameterName.QUANTITY_FORMAT.rawValue,
                FilterQuery.ParameterName.BOUNDING_BOX.rawValue,
                SearchQuery.ParameterName.SUGGEST_TYPE.rawValue
            )

            // Drop the parameters that are not persisted
            val builder: FilterQueryX.Builder = filterQuery.newBuilder()
            for (parameter in ignoredParameters) {
                builder.remove(parameter)
            }
            // apply() writes to disk asynchronously, but an immediate applySavedFilter already
            // reads the new value.
            preferences.edit()
                .putString(filterKey(repositoryQuery.type), builder.build().asQueryString())
                .apply()
        }
    }

    companion object {
        private const val PREFERENCES_FILTER_QUERY_KEY_SUFFIX = "_filter_query"

        /**
         * @param context The context.
         * @return A new RepositoryProvider.
         */
        @JvmStatic
        fun obtain(context: Context): RepositoryProvider {
            // Each call creates a new instance; instances share state only through the preferences
            // file.
            return RepositoryProvider(context)
        }
    }
}
