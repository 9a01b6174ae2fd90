/*
 * Stores whether onboarding was shown as a boolean in "skyline_preferences", false until set;
 * resetOnboardingShown has the same effect as setOnboardingShown(false).
 */
package app.settings

import android.content.Context

class OnboardingSettings(
    private val context: Context
) {
    private val prefs = context.getSharedPreferences("skyline_preferences", Context.MODE_PRIVATE)

    fun setOnboardingShown(shown: Boolean) {
        prefs.edit().putBoolean("skyline_pref_onboarding_shown", shown).apply()
    }

    fun isOnboardingShown() = prefs.getBoolean("skyline_pref_onboarding_shown", false)

    fun resetOnboardingShown() {
        prefs.edit().putBoolean("skyline_pref_onboarding_shown", false).apply()
    }

    companion object {
    }
}
