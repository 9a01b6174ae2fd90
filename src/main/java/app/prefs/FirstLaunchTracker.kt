package app.prefs

import android.content.Context

/** Remembers which one-time pages (by key) the user has already seen. */
class FirstLaunchTracker(context: Context) {

    private val preferences = context.getSharedPreferences("first_launch_tracker", Context.MODE_PRIVATE)

    fun shouldShow(key: String): Boolean = !preferences.getBoolean(key, false)

    fun markShown(key: String) = preferences.edit().putBoolean(key, true).apply()
}
