/*
 * Persists the track recorder's state and settings in one private SharedPreferences file and
 * exposes its changes as a flow. The running-track getters are gated on recordingState: only
 * STARTED or PAUSED let runningTrackId, activeTrackSaveTimestamp and recorderMode return stored
 * values. A track therefore counts as active only when both the state and activeTrackId are
 * written. Track stats are kept per category as a comma-joined list of enum names under a prefixed
 * key. Writes use apply, so later reads in the process see them before they reach disk.
 */
package com.zendelix.showcase.trackrecorder

import android.content.Context
import android.content.SharedPreferences
import app.extensions.preferencesChangeFlow
import kotlinx.coroutines.flow.Flow
import app.navigation.AnnouncementLevel
import app.navigation.NavigationSupport
import com.zendelix.sdk.OA
import com.zendelix.sdk.objects.category.TrackStatsType
import kotlin.jvm.JvmStatic
import location.TrackRecorderStates
import location.TrackRecorderStates.RecordingState

/**
 * A wrapper for [SharedPreferences] to store settings of [TrackRecorderService] persistently.
 * Changes of the preferences are provided via [preferenceChanges].
 */
class TrackRecorderPreferences(val context: Context) {
    /**
     * Every instance opens the same named file, so separate wrapper instances share one set of
     * values.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    val preferenceChanges: Flow<String> = preferences.preferencesChangeFlow()

    companion object {
        private const val NAME = "track_recorder_settings"

        // Running track properties
        private const val KEY_STATE = "state"
        private const val KEY_ACTIVE_TRACK_ID = "active_track_id"
        private const val KEY_ACTIVE_TRACK_SAVE_TIMESTAMP = "active_track_save_timestamp"
        private const val KEY_DEFAULT_TRACKING_CATEGORY_ID = "default_tracking_category_id"
        // Prefix only: getTrackStats and saveTrackStats append the category id to form the real
        // key.
        private const val KEY_TRACK_STATS = "track_stats_"

        private const val KEY_NAV_TTS_MODE = "navigation_tts_MODE"

        private const val KEY_SHOW_MAP_LOCK_CYCLING_KNOWLEDGE_PAGE_NEXT_RECORDING =
            "show_map_lock_cycling_knowledge_page_next_recording"

        private const val KEY_ACTIVE_TEMPLATE_RECORDER_MODE =
            "active_template_recorder_mode"

        @JvmStatic
        fun registerPreferenceListener(
            context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener,
        ) {
            OA.sharedConfiguration?.logger?.d(Companion::class.java.simpleName, "registerListener()")
            // A throwaway wrapper is created only to reach the shared file. SharedPreferences
            // holds listeners weakly, so the caller must keep its own reference and later pass the
            // same object to unregisterPreferenceListener.
            TrackRecorderPreferences(context).preferences
                .registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterPreferenceListener(
            context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener,
        ) {
            OA.sharedConfiguration?.logger?.d(Companion::class.java.simpleName, "unregisterListener()")
            TrackRecorderPreferences(context).preferences
                .unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    val recorderMode: TrackTemplates.RecorderMode?
        get() {
            // Without a running track the mode is null, whatever was stored.
            if (!hasActiveTrack()) return null

            // -1 is both the stored form of a null mode (see setRecorderMode) and the default when
            // nothing was saved.
            val index = preferences.getInt(
                KEY_ACTIVE_TEMPLATE_RECORDER_MODE,
                -1
            )
            // Any ordinal outside the enum, including -1 or one at or past the enum's size, falls
            // back to NONE rather than null.
            return if (index in 0..<TrackTemplates.RecorderMode.values().size) {
                TrackTemplates.RecorderMode.values()[index]
            } else {
                TrackTemplates.RecorderMode.NONE
            }
        }

    fun setRecorderMode(recorderMode: TrackTemplates.RecorderMode?) {
        // Stores the ordinal, so reordering RecorderMode values changes the meaning of saved
        // numbers.
        preferences.edit()
            .putInt(KEY_ACTIVE_TEMPLATE_RECORDER_MODE, recorderMode?.ordinal ?: -1)
            .apply()
    }

    /**
     * Returns whether the recorder is in [RecordingState.STARTED] or [RecordingState.PAUSED] state.
     */
    fun isActive(): Boolean {
        return recordingState == RecordingState.STARTED || recordingState == RecordingState.PAUSED
    }

    /**
     * Returns the current active track id, if in [RecordingState.STARTED] or [RecordingState.PAUSED]
     * state, otherwise null.
     */
    val runningTrackId: String?
        get() {
            return if (!isActive()) {
                null
            } else {
                activeTrackId
            }
        }

    /**
     * Returns the saved timestamp of the active track if the recorder is active, otherwise -1.
     */
    val activeTrackSaveTimestamp: Long
        get() {
            // The check uses the state rather than the id, so a timestamp left over from a stopped
            // track reads as -1.
            if (!isActive()) return -1

            return preferences.getLong(KEY_ACTIVE_TRACK_SAVE_TIMESTAMP, -1)
        }

    val defaultTrackingCategoryId: String?
        get() {
            return preferences.getString(KEY_DEFAULT_TRACKING_CATEGORY_ID, null)
        }

    /**
     * Returns the saved track stats for the given categoryId.
     */
    fun getTrackStats(categoryId: String): List<TrackStatsType> {
        // A missing key yields an empty list, not the defaults.
        val savedStatsRaw: String? = preferences.getString("$KEY_TRACK_STATS$categoryId", null)
        if (savedStatsRaw != null) {
            // Each comma-separated name maps to its enum value, and unrecognised names become
            // UNKNOWN so positions are kept: "TOTAL_DISTANCE,FOO" gives [TOTAL_DISTANCE, UNKNOWN].
            // An empty stored string reads back as a single UNKNOWN.
            return savedStatsRaw.split(",").map {
                try {
                    TrackStatsType.valueOf(it)
                } catch (e: IllegalArgumentException) {
                    TrackStatsType.UNKNOWN
                }
            }.toList()
        }

        return emptyList()
    }

    /**
     * Sets the specified index on the saved stats to the given statsType.
     */
    fun setTrackStat(
        categoryId: String,
        index: Int,
        statsType: TrackStatsType,
    ) {
        var trackStats = getTrackStats(categoryId)
        // Expand TrackStats List to find correct position
        if (trackStats.size <= index) {
            trackStats = trackStats.plus(
                MutableList(index - trackStats.size + 1) { TrackStatsType.UNKNOWN })
        }
        val mutableTrackStats = trackStats.toMutableList()
        mutableTrackStats[index] = statsType
        saveTrackStats(categoryId, mutableTrackStats)
    }

    /**
     * Saves the given list of stats types to the settings for the given categoryId.
     */
    fun saveTrackStats(categoryId: String, trackStats: List<TrackStatsType>?) {
        val key = "$KEY_TRACK_STATS$categoryId"

        // A null list removes the key, so getTrackStats returns empty again. An empty list instead
        // stores an empty string.
        if (trackStats != null) {
            val statsName = trackStats.joinToString(",") { it.name }
            preferences.edit().putString(key, statsName).apply()
        } else {
            preferences.edit().remove(key).apply()
        }
    }

    val navigationTtsMode: AnnouncementLevel
        get() {
            // When navigation is disabled, the stored mode is ignored.
            if (!NavigationSupport.isNavigationEnabled(context)) {
                return AnnouncementLevel.NONE
            }
            // MORE is both the default when the key is unset and the fallback when fromKey does
            // not recognise the stored key.
            var mode = AnnouncementLevel.MORE

            preferences.getString(KEY_NAV_TTS_MODE, mode.key)?.let {
                AnnouncementLevel.fromKey(it)?.let { parsedMode ->
                    mode = parsedMode
                }
            }
            return mode
        }

    fun setNavigationTtsMode(value: AnnouncementLevel) {
        preferences.edit()
            .putString(KEY_NAV_TTS_MODE, value.key)
            .apply()
    }

    val isNavigating: Boolean
        get() {
            // Goes through recorderMode, so this is false whenever no track is running.
            return recorderMode == TrackTemplates.RecorderMode.NAVIGATION
        }

    var shouldShowMapLockCyclingKnowledgePage: Boolean
        get() = preferences.getBoolean(KEY_SHOW_MAP_LOCK_CYCLING_KNOWLEDGE_PAGE_NEXT_RECORDING, false)
        set(value) {
            preferences.edit()
                .putBoolean(KEY_SHOW_MAP_LOCK_CYCLING_KNOWLEDGE_PAGE_NEXT_RECORDING, value)
                .apply()
        }

    var recordingState: TrackRecorderStates.RecordingState
        get() {
            // An unset key defaults to STOPPED, and a stored name that is not in the enum also
            // yields STOPPED instead of throwing.
            return try {
                TrackRecorderStates.RecordingState.valueOf(
                    preferences.getString(KEY_STATE, TrackRecorderStates.RecordingState.STOPPED.name)
                        ?: TrackRecorderStates.RecordingState.STOPPED.name
                )
            } catch (e: IllegalArgumentException) {
                TrackRecorderStates.RecordingState.STOPPED
            }
        }
        set(value) {
            preferences.edit()
                .putString(KEY_STATE, value.name)
                .apply()
        }

    var activeTrackId: String?
        get() = preferences.getString(KEY_ACTIVE_TRACK_ID, null)
        set(id) {
            // Null removes the key instead of storing a null string.
            if (id != null) {
                preferences.edit()
                    .putString(KEY_ACTIVE_TRACK_ID, id)
                    .apply()
            } else {
                preferences.edit()
                    .remove(KEY_ACTIVE_TRACK_ID)
                    .apply()
            }
        }

    fun setActiveTrackSaveTimestamp(timestamp: Long) {
        // Zero or negative values clear the key, so the getter falls back to -1.
        if (timestamp > 0) {
            preferences.edit()
                .putLong(KEY_ACTIVE_TRACK_SAVE_TIMESTAMP, timestamp)
                .apply()
        } else {
            preferences.edit()
                .remove(KEY_ACTIVE_TRACK_SAVE_TIMESTAMP)
                .apply()
        }
    }

    fun setDefaultTrackingCategoryId(categoryId: String?) {
        // With SharedPreferences.Editor, putString with null removes the key, which resets to
        // having no default category.
        preferences.edit()
            .putString(KEY_DEFAULT_TRACKING_CATEGORY_ID, categoryId)
            .apply()
    }

    fun hasActiveTrack(): Boolean {
        // Depends on both the state and the stored id: STARTED with no stored id counts as no
        // active track.
        return this.runningTrackId != null
    }
}
