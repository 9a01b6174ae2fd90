/*
 * Keeps dialog bookkeeping in the "dialog_settings" SharedPreferences: a shown count per dialog
 * under "<name>_shown_count", a string set of suppressed dialog names, and an app start counter.
 * shouldShowSurvey combines a boolean resource, that suppression set and the start count. Writes
 * use apply(), so later reads in the process see them at once while the disk write finishes in the
 * background.
 */
package app.settings

import android.content.Context
import app.resources2.IconResolver
class DialogSettings(
    context: Context
) {
    private val prefs = context.getSharedPreferences("dialog_settings", Context.MODE_PRIVATE)

    fun incrementShownCount(dialogString: String) {
        val key = dialogString + "_shown_count"
        val count = prefs.getInt(key, 0) + 1
        prefs.edit().putInt(key, count).apply()
    }

    fun suppressDialog(dialogString: String) {
        // The set is a copy from getSuppressedDialogs, so it can be changed and stored back.
        val set = getSuppressedDialogs()
        set.add(dialogString)
        prefs.edit().putStringSet("suppressed_dialogs", set).apply()
    }

    /** Nothing is stored under an older layout, so there is nothing to move. */
    fun migrate() = Unit

    fun getAppStartCount() = prefs.getInt("count_app_starts", 0)

    fun incrementAppStartCount() {
        val appStartCount = prefs.getInt("count_app_starts", 0) + 1
        prefs.edit().putInt("count_app_starts", appStartCount).apply()
    }

    fun hasReachedMaxShownCount(dialogString: String, maxOpenCounts: Int): Boolean {
        val key = dialogString + "_shown_count"
        // A dialog counts as exhausted once its count equals the limit, e.g. limit 3 and count 3
        // returns true.
        return prefs.getInt(key, 0) >= maxOpenCounts
    }

    fun unsuppressDialog(dialogString: String) {
        val set = getSuppressedDialogs()
        set.remove(dialogString)
        prefs.edit().putStringSet("suppressed_dialogs", set).apply()
    }

    fun clearSuppressedDialogs() {
        prefs.edit().remove("suppressed_dialogs").apply()
    }

    fun isDialogAllowed(dialogString: String): Boolean {
        return !getSuppressedDialogs().contains(dialogString)
    }

    fun shouldShowSurvey(context: Context): Boolean {
        val surveyEnabledResId =
            IconResolver.getResourceId(context, "survey__enabled", "bool")
        // A zero id is treated as no such resource and disables the survey.
        if (surveyEnabledResId == 0) {
            return false
        }

        val enableSurvey = context.resources.getBoolean(surveyEnabledResId)
        if (!enableSurvey) {
            return false
        }

        if (!isDialogAllowed("survey_dialog")) {
            return false
        }

        val appStartCount = getAppStartCount()
        // Starts 0 to 4 never show the survey; negative counts pass this check.
        if (appStartCount >= 0 && appStartCount < 5) {
            return false
        }

        // From the 7th start on the survey is suppressed for good, so only counts 5 and 6 can
        // return true.
        if (appStartCount > 6) {
            suppressDialog("survey_dialog")
        }

        return isDialogAllowed("survey_dialog")
    }

    private fun getSuppressedDialogs(): MutableSet<String> {
        val result = prefs.getStringSet("suppressed_dialogs", LinkedHashSet())
        // The set returned by getStringSet must not be modified, so a mutable copy is returned; a
        // null result falls back to an empty set.
        return result?.let { it.toMutableSet() }
            ?: LinkedHashSet()
    }

    companion object {
    }
}
