/*
 * Stores video options in one private preferences file, with getters that fall back to null or
 * false when a key is absent. Each setter first reads the current value and writes only on a
 * change, using apply so the write finishes asynchronously. The companion helpers open a fresh
 * instance on every call for callers that hold only a Context.
 */
package app.fragments

import android.content.Context
import android.content.SharedPreferences
import kotlin.jvm.JvmStatic

class VideoSettings(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("flight_video_settings", Context.MODE_PRIVATE)

    /**
     * Removes every key, so all getters return their defaults again.
     */
    fun clearSettings() {
        prefs.edit()
            .clear()
            .apply()
    }

    fun setPredefinedMusicName(name: String?) {
        // Passing null removes the key, so the getter returns null afterwards.
        if (name != getPredefinedMusicName()) {
            prefs.edit()
                .putString(PREDEFINED_MUSIC_NAME, name)
                .apply()
        }
    }

    fun getPredefinedMusicName(): String? {
        return prefs.getString(PREDEFINED_MUSIC_NAME, null)
    }

    fun setPredefinedMusicTitle(title: String?) {
        if (title != getPredefinedMusicTitle()) {
            prefs.edit()
                .putString(PREDEFINED_MUSIC_TITLE, title)
                .apply()
        }
    }

    fun getPredefinedMusicTitle(): String? {
        return prefs.getString(PREDEFINED_MUSIC_TITLE, null)
    }

    fun setOneMinuteVideoEnabled(enabled: Boolean) {
        if (enabled != isOneMinuteVideoEnabled()) {
            prefs.edit()
                .putBoolean(ENABLE_ONE_MINUTE_VIDEO, enabled)
                .apply()
        }
    }

    fun isOneMinuteVideoEnabled(): Boolean {
        // Reads false when the key was never set or after clearSettings.
        return prefs.getBoolean(ENABLE_ONE_MINUTE_VIDEO, false)
    }

    @Suppress("UNUSED")
    fun setUploadToYoutube(upload: Boolean) {
        if (upload != isUploadToYoutube()) {
            prefs.edit()
                .putBoolean(UPLOAD_TO_YOUTUBE, upload)
                .apply()
        }
    }

    @Suppress("UNUSED")
    fun isUploadToYoutube(): Boolean {
        return prefs.getBoolean(UPLOAD_TO_YOUTUBE, false)
    }

    companion object {
        private const val PREDEFINED_MUSIC_NAME = "PREDEFINED_MUSIC_NAME"
        private const val PREDEFINED_MUSIC_TITLE = "PREDEFINED_MUSIC_TITLE"
        private const val ENABLE_ONE_MINUTE_VIDEO = "ENABLE_ONE_MINUTE_VIDEO"
        private const val UPLOAD_TO_YOUTUBE = "UPLOAD_TO_YOUTUBE"

        @JvmStatic
        fun getPredefinedMusicName(context: Context): String {
            // An absent name yields "Random" here, while the instance getter returns null.
            return VideoSettings(context).getPredefinedMusicName() ?: "Random"
        }

        @JvmStatic
        fun getPredefinedMusicTitle(context: Context): String? {
            return VideoSettings(context).getPredefinedMusicTitle()
        }

        @JvmStatic
        fun isOneMinuteVideoEnabled(context: Context): Boolean {
            return VideoSettings(context).isOneMinuteVideoEnabled()
        }
    }

}
