/*
 * Keeps a short most-recent-first list of type and category ID pairs in private shared
 * preferences. The pairs are stored as one flat comma-separated string that alternates raw type
 * and ID. Adding a pair moves it to the front and cuts the list down to the maximum size. The
 * companion helpers build a throwaway store for one-off calls and listener registration.
 */
package app.fragments

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import kotlin.jvm.JvmStatic

/**
 * Stores the most recently used type / category pairs.
 */
class RecentCategoryStore(private val context: Context) {

    private val prefs = context.getSharedPreferences("create_location_settings", Context.MODE_PRIVATE)

    fun getRecent(): List<Pair<OoiType, String>> {
        return loadRecent()
    }

    fun addRecent(type: OoiType, categoryId: String) {
        // Every add reads the stored list again, so there is no in-memory state between calls.
        val recent = getRecent().toMutableList()

        val newItem = type to categoryId

        // Removing an existing equal pair before inserting it means a repeated pair moves to the
        // front instead of being duplicated.
        if (recent.contains(newItem)) {
            recent.remove(newItem)
        }

        recent.add(0, newItem)

        // Only remember a certain number of recent items
        val recentToSave = if (recent.size > MAX_RECENT_ITEMS) {
            // With four items and a maximum of 3, end is 1, and dropLast removes the oldest item.
            val end = recent.size - MAX_RECENT_ITEMS
            recent.dropLast(end).toMutableList()
        } else {
            recent
        }

        saveRecent(recentToSave)
    }

    private fun loadRecent(): List<Pair<OoiType, String>> {
        val recent = mutableListOf<Pair<OoiType, String>>()

        // A missing key reads as an empty string.
        val recentString = prefs.getString(PREF_KEY_RECENT_CATEGORIES, "")

        val recentArrayString = recentString
            ?.replace(" ", "")
            ?.split(",")

        // An empty string splits into [""], which has a size of 1, so the list loads empty.
        if (recentArrayString?.isNotEmpty() == true && recentArrayString.size > 1) {
            // Even positions hold raw types and odd positions hold IDs.
            for (i in recentArrayString.indices step 2) {
                recent.add(OoiType.from(recentArrayString[i]) to recentArrayString[i + 1])
            }
        }

        return recent
    }

    fun saveRecent(recent: List<Pair<OoiType, String>>) {
        writeToPrefs(recent)
    }

    private fun writeToPrefs(typeIdPairs: List<Pair<OoiType, String>>) {
        val typeIdsList = typeIdPairs
            .map { listOf(it.first.mRawValue, it.second) }
            .flatten()

        // joinToString uses ", " by default, for example "A, 1, B, 2", which is why loadRecent
        // strips spaces first.
        val listString = typeIdsList
            .joinToString { it.orEmpty() }

        // apply writes in the background, and later reads in this process already see the new
        // value.
        prefs.edit()
            .putString(PREF_KEY_RECENT_CATEGORIES, listString)
            .apply()
    }

    companion object {
        private const val PREF_KEY_RECENT_CATEGORIES = "RECENTLY_USED"
        private const val MAX_RECENT_ITEMS = 3

        /**
         * Each helper creates a new store; getSharedPreferences returns the same instance for a
         * name, so registering and unregistering listeners reach the same preferences.
         */
        @JvmStatic
        fun addRecent(context: Context, type: OoiType, categoryId: String) {
            RecentCategoryStore(context).addRecent(type, categoryId)
        }

        @JvmStatic
        fun getRecent(context: Context): List<Pair<OoiType, String>> {
            return RecentCategoryStore(context).getRecent()
        }

        @JvmStatic
        fun registerListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            RecentCategoryStore(context).prefs.registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            RecentCategoryStore(context).prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

}
