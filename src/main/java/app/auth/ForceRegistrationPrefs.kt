/*
 * Persists one boolean flag in a private SharedPreferences file; it reads false until first set,
 * and each write is saved asynchronously through apply() rather than committed at once.
 */
package app.auth

import android.content.Context
import android.content.SharedPreferences

class ForceRegistrationPrefs(private val context: Context) {

    private val preferences: SharedPreferences =
        this.context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)

    var isForceRegistrationShown: Boolean
        get() = this.preferences.getBoolean(KEY_FORCE_REGISTRATION_SHOWN, false)
        set(value) = this.preferences.edit().putBoolean(KEY_FORCE_REGISTRATION_SHOWN, value).apply()

    companion object {
        private const val PREFS_KEY = "force_registration_preferences"
        private const val KEY_FORCE_REGISTRATION_SHOWN = "force_registration_shown_at_app_start"
    }
}
