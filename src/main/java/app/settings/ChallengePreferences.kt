/*
 * Stores in a private preferences file whether the challenge onboarding was shown; writes use
 * apply(), so they land in memory at once and reach disk in the background.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences

class ChallengePreferences(val context: Context) {
    private val preferences: SharedPreferences

    init {
        preferences = context.getSharedPreferences("challenge_preferences", Context.MODE_PRIVATE)
    }

    fun setOnboardingShown(shown: Boolean) = preferences.edit()
        .putBoolean("challenge_pref_onboarding_shown", shown)
        .apply()

    /**
     * Returns false until a true value has been written.
     */
    fun isOnboardingShown() = preferences.getBoolean("challenge_pref_onboarding_shown", false)

    fun resetOnboardingShown() = preferences
        .edit()
        .putBoolean("challenge_pref_onboarding_shown", false)
        .apply()

    companion object ChallengeCompanion
}
