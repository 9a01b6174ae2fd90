/*
 * Keeps a short history of chosen search suggestions in a private SharedPreferences file, one JSON
 * string per entry, keyed by the millisecond time it was saved. save() writes a new entry and then
 * calls loadTrimmedEntries(), which rewrites the file so it holds at most ten distinct JSON
 * strings, newest first. searchSuggestions() reads through a cached parsed list that save() and
 * clear() reset, so the first read after either of them parses the file again.
 */
package app.search

import android.content.Context
import android.content.SharedPreferences
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.gozo.R
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import java.io.IOException

class RecentSearches private constructor(private val context: Context) {

    companion object {

        @JvmStatic
        fun create(context: Context): RecentSearches {
            return RecentSearches(context)
        }
    }

    private val preferences: SharedPreferences = context.getSharedPreferences("recent_search_preferences", Context.MODE_PRIVATE)
    private val mapper: ObjectMapper = ObjectMappers.getSharedValidatingMapper()

    private var cachedSuggestions: List<Suggestion>? = null

    /**
     * Delete all preferences in the file.
     */
    fun clear() {
        preferences.edit().clear().apply()
        cachedSuggestions = null
    }

    @JvmOverloads
    fun searchSuggestions(limit: Int = 10, query: String? = null, type: Suggestion.Type? = null): List<Suggestion> {
        // The cache is filled on first use and dropped only by save() and clear(), so later searches reuse the
        // parsed list.
        val suggestions = cachedSuggestions ?: loadSuggestions()

        // The query test is a case-sensitive substring match on the title, and a null query or
        // type lets every entry through; limit is applied after both filters, so it caps the
        // matches rather than the stored entries.
        return suggestions
            .filter { query?.let { q -> it.title.contains(q) } ?: true }
            .filter { type?.let { t -> it.type == t } ?: true }
            .take(limit)
    }

    private fun loadSuggestions(): List<Suggestion> {
        val entries = loadTrimmedEntries()
        val suggestions = mutableListOf<Suggestion>()

        val brokenKeys = mutableListOf<String>()
        for (entry in entries) {
            try {
                // Each map key is the JSON text and its value is the timestamp, which is the
                // preference key deleted when parsing fails.
                suggestions.add(mapper.readValue(entry.key, Suggestion::class.java))
            } catch (e: IOException) {
                // Ignore broken entries but remove them later
                brokenKeys.add(entry.value.toString())
            }
        }

        removeKeys(brokenKeys)

        cachedSuggestions = suggestions

        return suggestions
    }

    private fun loadTrimmedEntries(): Map<String, Long> {
        val keys = preferences.all.keys
        val timeKeys = mutableListOf<Long>()
        val wrongKeys = mutableListOf<String>()
        for (key in keys) {
            val timeKey = key.toLongOrNull()
            if (timeKey == null) {
                wrongKeys.add(key)
            } else {
                timeKeys.add(timeKey)
            }
        }

        // Sorting newest first means the first time a JSON string is met below is its latest save.
        timeKeys.sortWith { o1, o2 -> o2.compareTo(o1) }

        val entries = LinkedHashMap<String, Long>()
        for (timeKey in timeKeys) {
            // A repeated JSON string keeps only the first, newest timestamp; for example, saving
            // the same suggestion at 100 and 200 keeps 200 and later deletes 100, which moves a
            // re-saved suggestion to the top.
            preferences.getString(timeKey.toString(), null)?.also {
                if (!entries.containsKey(it)) {
                    entries[it] = timeKey
                }
            }

            if (entries.size == 10) {
                break
            }
        }

        // Every timestamp not kept joins the non-numeric keys for deletion: older duplicates,
        // entries after the tenth distinct one, and keys with no string value.
        wrongKeys += timeKeys.minus(entries.values).map { it.toString() }

        removeKeys(wrongKeys)

        return entries
    }

    private fun removeKeys(keys: List<String>) {
        preferences.edit().also {
            for (key in keys) {
                it.remove(key)
            }
        }.apply()
    }

    fun save(suggestion: Suggestion?) {
        // Null, invalid and current-location suggestions are never recorded.
        if (suggestion == null || !suggestion.isValid || suggestion.title == context.getString(R.string.current_location)) {
            return
        }

        try {
            val serialized = mapper.writeValueAsString(mapper.convertValue(suggestion, ObjectNode::class.java))

            val edit = preferences.edit()
            // apply() updates the in-memory preferences at once, so the trim below already sees
            // this entry.
            edit.putString(System.currentTimeMillis().toString(), serialized).apply()

            // Clean up, get only one json entry for model
            loadTrimmedEntries()

            cachedSuggestions = null
        } catch (e: JsonProcessingException) {
            e.printStackTrace()
        }
    }

    fun saveQuery(query: String?) {
        if (query.isNullOrBlank()) {
            return
        }

        save(SearchSuggestion.builder().title(query).build())
    }
}
