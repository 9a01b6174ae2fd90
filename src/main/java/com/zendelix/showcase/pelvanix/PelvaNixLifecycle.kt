package com.zendelix.showcase.pelvanix

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import com.zendelix.gozo.R
import com.zendelix.showcase.trackrecorder.TrackRecorderPreferences

/**
 * Settings and state of the location beacon (PelvaNix): whether it is sending, for how long
 * (manual, while recording, or for an interval of hours), the sending interval and paused buddies.
 */
class PelvaNixLifecycle(private val context: Context) {

    /** MANUAL sends until stopped, AUTO while a track is recorded, INTERVAL for a number of hours. */
    enum class DurationType { MANUAL, AUTO, INTERVAL }

    enum class SendMode { MANUAL, AUTO }

    /** The sharing duration of [DurationType.INTERVAL] in hours. */
    class IntervalSettings(val hours: Int) {
        fun getTitle(context: Context): String = context.getString(R.string.pelvanix_duration_interval)
        fun getDescription(context: Context): String = context.resources.getQuantityString(R.plurals.hour_quantity, hours, hours)
        fun previousValue(): IntervalSettings = IntervalSettings(HOURS.lastOrNull { it < hours } ?: HOURS.first())
        fun nextValue(): IntervalSettings = IntervalSettings(HOURS.firstOrNull { it > hours } ?: HOURS.last())
    }

    private val prefs: SharedPreferences = preferences(context)

    fun isSending(): Boolean = prefs.getBoolean(KEY_SENDING, false)

    fun setSending(sending: Boolean) {
        prefs.edit().putBoolean(KEY_SENDING, sending).putLong(KEY_SENDING_SINCE, if (sending) System.currentTimeMillis() else 0).apply()
    }

    fun isSharingEnabled(): Boolean = isSending()

    fun getDurationType(): DurationType =
        DurationType.values().getOrNull(prefs.getInt(KEY_DURATION_TYPE, DurationType.MANUAL.ordinal)) ?: DurationType.MANUAL

    fun setDurationType(type: DurationType) {
        prefs.edit().putInt(KEY_DURATION_TYPE, type.ordinal).apply()
    }

    fun getSendMode(): SendMode = if (getDurationType() == DurationType.AUTO) SendMode.AUTO else SendMode.MANUAL

    fun getIntervalSettings(): IntervalSettings = IntervalSettings(prefs.getInt(KEY_INTERVAL_HOURS, HOURS[2]))

    fun setInterval(settings: IntervalSettings) {
        prefs.edit().putInt(KEY_INTERVAL_HOURS, settings.hours).apply()
    }

    /** Hours until the beacon stops by itself, 0 when it does not. */
    fun getDurationHours(): Int = if (getDurationType() == DurationType.INTERVAL) getIntervalSettings().hours else 0

    fun getIntervalMillis(): Long = getDurationHours() * HOUR_MILLIS

    /** When an interval beacon stops (ms), 0 when it does not stop by itself. */
    fun getStopTimestamp(): Long {
        val since = prefs.getLong(KEY_SENDING_SINCE, 0)
        return if (isSending() && since > 0 && getDurationType() == DurationType.INTERVAL) since + getIntervalMillis() else 0
    }

    /** Sending interval in seconds, as stored by the settings screen. */
    fun getSendingInterval(): String? = prefs.getString(KEY_SENDING_INTERVAL, null)

    fun setSendingInterval(seconds: String) {
        prefs.edit().putString(KEY_SENDING_INTERVAL, seconds).apply()
    }

    fun getMinIntervalMillis(): Long = (getSendingInterval()?.toLongOrNull() ?: 0L) * 1000

    fun setLastSentAt(timestamp: Long) {
        prefs.edit().putLong(KEY_LAST_SENT_AT, timestamp).apply()
    }

    fun isConfirmStopWhileTracking(): Boolean = getDurationType() == DurationType.AUTO && TrackRecorderPreferences(context).isActive()

    /** In AUTO mode the beacon ends with the recording, so the notification offers no stop action. */
    fun isStopActionHidden(): Boolean = getDurationType() == DurationType.AUTO

    fun isShowHistoryOnMap(): Boolean = prefs.getBoolean(KEY_SHOW_HISTORY, true)

    fun setShowHistoryOnMap(show: Boolean) {
        prefs.edit().putBoolean(KEY_SHOW_HISTORY, show).apply()
    }

    /** At app start: the beacon was sending, or sends automatically while a recording runs. */
    fun shouldStartBeacon(): Boolean =
        isSending() || (getDurationType() == DurationType.AUTO && TrackRecorderPreferences(context).isActive())

    @Suppress("DEPRECATION")
    fun isServiceRunning(): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == PelvaNixService::class.java.name }
    }

    private fun pausedIds(): Set<String> = prefs.getStringSet(KEY_PAUSED, emptySet()) ?: emptySet()

    /** Whether the beacons of the buddy [id] are hidden. */
    fun isPaused(id: String?): Boolean = id != null && id in pausedIds()

    fun pauseWatching(ids: Collection<String>) {
        prefs.edit().putStringSet(KEY_PAUSED, pausedIds() + ids).apply()
    }

    fun startWatching(ids: Collection<String>) {
        prefs.edit().putStringSet(KEY_PAUSED, pausedIds() - ids.toSet()).apply()
    }

    companion object {
        private const val NAME = "pelvanix_settings"
        private const val KEY_SENDING = "pelvanix_status_active"
        private const val KEY_SENDING_SINCE = "pelvanix_pref_sending_since"
        private const val KEY_DURATION_TYPE = "pelvanix_pref_sending_duration"
        private const val KEY_INTERVAL_HOURS = "pelvanix_pref_sending_duration_until_interval"
        private const val KEY_SENDING_INTERVAL = "pelvanix_pref_sending_interval"
        private const val KEY_LAST_SENT_AT = "pelvanix_pref_last_sent_at"
        private const val KEY_SHOW_HISTORY = "pelvanix_pref_show_history"
        private const val KEY_PAUSED = "pelvanix_pref_paused_buddies"
        private const val HOUR_MILLIS = 3_600_000L
        private val HOURS = listOf(1, 2, 4, 8, 12, 24, 48)

        private fun preferences(context: Context) = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

        @JvmStatic
        fun registerPreferenceListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
            preferences(context).registerOnSharedPreferenceChangeListener(listener)

        @JvmStatic
        fun unregisterPreferenceListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
            preferences(context).unregisterOnSharedPreferenceChangeListener(listener)

        @JvmStatic
        fun registerListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
            registerPreferenceListener(context, listener)

        @JvmStatic
        fun unregisterListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
            unregisterPreferenceListener(context, listener)
    }
}
