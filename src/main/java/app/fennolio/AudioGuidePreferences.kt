/*
 * Keeps audio guide state in one private SharedPreferences file named "audioguide_preferences". It
 * stores an active flag, the currently playing ooi id and media id, and a flag for whether
 * knowledge pages were shown. Every setter writes with apply(), so the value is visible in memory
 * at once while the disk write happens in the background. The companion functions attach change
 * listeners to that same file.
 */
package app.fennolio

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener

/**
 * Reads and writes the audio guide state in the shared preferences.
 */
class AudioGuidePreferences(private val context: Context) {

    /**
     * Keys are plain strings inside this one file, so they only have to be unique within it.
     */
    private val PREFS_AUDIOGUIDE_STATUS = "audioguide_status_active"
    /**
     * Remember the OoiId of the AudioGuide that is currently being played.
     */
    private val PREFS_AUDIOGUIDE_CURRENT_PLAYING_OOI_ID = "audioguide_current_playing_ooi_id"
    private val PREFS_AUDIOGUIDE_KNOWLEDGEPAGES_SHOWN = "audioguide_knowledgepages_shown"
    /**
     * Only written by setCurrentPlayingMediaId; this class offers no getter for it.
     */
    private val PREFS_CURRENT_PLAYING_MEDIA_ID = "audioguide_current_playing_media_id"

    companion object {

        @JvmStatic
         fun registerListener(context: Context,
                             listener: OnSharedPreferenceChangeListener) {

            // A fresh instance works here because getSharedPreferences returns the same object for
            // the same name within a process. That object holds listeners only weakly, so the
            // caller must keep its own reference.
            AudioGuidePreferences(context).preferences.registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterListener(context: Context,
                                listener: OnSharedPreferenceChangeListener) {
            AudioGuidePreferences(context).preferences
                    .unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    private val preferences: SharedPreferences =
            context.getSharedPreferences("audioguide_preferences", Context.MODE_PRIVATE)

    /**
     * Returns false until a value has been written.
     */
    fun isKnowledgePagesShown(): Boolean = preferences.getBoolean(PREFS_AUDIOGUIDE_KNOWLEDGEPAGES_SHOWN, false)

    fun setKnowledgePagesShown(isShown: Boolean) = preferences.edit()
            .putBoolean(PREFS_AUDIOGUIDE_KNOWLEDGEPAGES_SHOWN, isShown).apply()

    fun resetKnowledgePagesShown() = setKnowledgePagesShown(false)

    /**
     * Is an audioguide currently playing?
     */
    fun isAudioGuideActive() = preferences.getBoolean(PREFS_AUDIOGUIDE_STATUS, false)

    /**
     * Get the OoiId of the AudioGuide that is currently playing if any.
     */
    fun getCurrentPlayingOoiId(): String? = preferences.getString(PREFS_AUDIOGUIDE_CURRENT_PLAYING_OOI_ID, null)

    fun setAudioGuideActive(active: Boolean) = preferences.edit()
            .putBoolean(PREFS_AUDIOGUIDE_STATUS, active).apply()

    /**
     * Passing null to putString removes the key, so a later read returns its default.
     */
    fun setCurrentPlayingMediaId(id: String?) = preferences.edit()
            .putString(PREFS_CURRENT_PLAYING_MEDIA_ID, id).apply()

    /**
     * A null id clears the entry, after which getCurrentPlayingOoiId returns null.
     */
    fun setCurrentPlayingOoiId(id: String?) = preferences.edit()
            .putString(PREFS_AUDIOGUIDE_CURRENT_PLAYING_OOI_ID, id).apply()
}
