/*
 * Runs buddy beacon sending as a foreground service: it activates PelvaNixManager, feeds it
 * locations from BalancedLocationLiveData and keeps an ongoing notification showing the last send
 * time. Start and stop arrive as intent actions, including the notification's stop button, or from
 * a logout. A null action after a system restart resumes only when the saved sending flag is set.
 * An optional stop time, derived from the duration setting in hours, is kept in the manager and
 * rescheduled when that setting changes while sending. Beacon callbacks store the send time and
 * rebuild the notification.
 */
package com.zendelix.showcase.pelvanix

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.os.Binder
import android.os.IBinder
import android.text.format.DateFormat
import androidx.lifecycle.LifecycleService
import app.access.UserAccessGate
import app.location.BalancedLocationLiveData
import app.duration.ResourceTextBuilder
import app.menu.ActionModel
import app.shell.AppLogger
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.showcase.IntentFactory
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class PelvaNixService : LifecycleService(), PelvaNixManager.BeaconSentListener {

    companion object {
        private val ACTION_BEACON_START = "action_beacon_start"
        private val ACTION_BEACON_STOP = "action_beacon_stop"
        private val NOTIFICATION_BEACON_ID = 29420

        /**
         * Reacts only to the duration key and only while the manager is active; a duration of 2
         * sets the stop to now plus 7,200,000 ms, while 0 or less clears it.
         */
        fun onPreferenceChanged(
            owner: PelvaNixService,
            prefs: SharedPreferences,
            key: String?
        ) {
            if (key == null) return
            when (key) {
                "pelvanix_pref_sending_duration_until_interval" ->
                    if (owner.isBeaconSending()) {
                        owner.pelvaNixSettings.getDurationHours().takeIf { it > 0 }
                            ?.let { owner.scheduleStop(it) } ?: owner.clearStopTime()
                    }
            }
        }
    }

    /**
     * Held in a field so the same listener instance registered in onCreate is unregistered in
     * onDestroy.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        onPreferenceChanged(this,
                prefs,
                key)
    }

    private lateinit var pelvaNixManager: PelvaNixManager

    private lateinit var oa: OAX

    private lateinit var pelvaNixSettings: PelvaNixLifecycle

    private val binder = LocalBinder()

    /**
     * Lets clients bound in the same process call the service's methods directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): PelvaNixService = this@PelvaNixService
    }

    override fun onCreate() {
        super.onCreate()
        oa = OAX(application)

        PelvaNixLifecycle.registerPreferenceListener(this, preferenceListener)
        pelvaNixSettings = PelvaNixLifecycle(this)
        pelvaNixManager = PelvaNixManager.getInstance(this)
        pelvaNixManager.addListener(this)

        // A logout runs the same stop path as the stop action.
        UserAccessGate.observeLogoutForService(this) {
            AppLogger.log("service stopped user logged out")
            stop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        pelvaNixManager.removeListener(this)
        // Destruction clears the sending flag and the last send time, so a later null-action
        // restart does not resume beaconing.
        if (pelvaNixSettings.isSending()) {
            pelvaNixSettings.setSending(false)
        }
        pelvaNixSettings.setLastSentAt(0)
        PelvaNixLifecycle.unregisterPreferenceListener(this, preferenceListener)

        oa.cancel()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        super.onStartCommand(intent, flags, startId)
        // The system delivers a null intent when it restarts this sticky service; beaconing
        // resumes only if the saved flag still says sending.
        when (intent?.action) {
            null -> {
                if (pelvaNixSettings.isSending()) {
                    AppLogger.log("service re-started by android")
                    startBeaconing()
                }
            }
            ACTION_BEACON_START -> startBeaconing()
            ACTION_BEACON_STOP -> stop()
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return binder
    }

    override fun onBeaconSent(lastBeaconSentAt: Long) {
        pelvaNixSettings.setLastSentAt(lastBeaconSentAt)
        updateNotification(lastBeaconSentAt)
    }

    // logic start/stop

    private fun startBeaconing() {
        // A duration of 0 or less leaves any earlier stop time in place.
        pelvaNixSettings.getDurationHours().takeIf { it > 0 }?.let {
            scheduleStop(it)
        }

        pelvaNixManager.activate()
        // The service is the lifecycle owner, so the location feed ends when the service is
        // destroyed or when stop removes it.
        BalancedLocationLiveData.getInstance(this).observe(this, pelvaNixManager)

        // Zero selects the not-sent text until the first beacon callback.
        val notification = createNotification(0)
        startForeground(NOTIFICATION_BEACON_ID, notification)

        if (!pelvaNixSettings.isSending()) {
            pelvaNixSettings.setSending(true)
        }
    }

    private fun stop() {
        pelvaNixManager.deactivate()
        BalancedLocationLiveData.getInstance(this).removeObservers(this)
        clearStopTime()

        NotificationManagerCompat.from(this)
            .cancel(NOTIFICATION_BEACON_ID)
        // Removes the ongoing notification; stopSelf then ends the service, which leads to
        // onDestroy.
        stopForeground(true) // will clear the notification
        stopSelf()

        if (pelvaNixSettings.isSending()) {
            pelvaNixSettings.setSending(false)
        }
    }

    // ui

    fun createNotification(lastBeaconSentTime: Long): Notification {
        val timeFormat = DateFormat.getTimeFormat(this)
        // A positive time shows the last-seen text in the locale's clock format; zero or less
        // shows the not-sent text.
        val messageText: String = when {
            lastBeaconSentTime > 0L ->
                ResourceTextBuilder.createWithResource(this, R.string.pelvanix_alert_message_last_seen)
                        .withValue(timeFormat.format(Date(lastBeaconSentTime)))
                        .text
            else -> getString(R.string.pelvanix_alert_message_not_sent)
        }

        val builder = NotificationCompat.Builder(this, getString(R.string.notification_channel_pelvanix_id))
                .setSmallIcon(R.drawable.ic_pelvanix_24dp)
                .setContentTitle(getString(R.string.pelvanix_heading))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, IntentFactory.createMenuItemIntent(this, ActionModel.SEARCH), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .setContentText(messageText)
        // The stop button is left out when the settings hide it; otherwise it starts this service
        // with the stop action.
        if (!pelvaNixSettings.isStopActionHidden()) {
            builder.addAction(2131231590,
                    getText(R.string.stop),
                    PendingIntent.getService(this, 0,
                            Intent(this, PelvaNixService::class.java).apply {
                                action = ACTION_BEACON_STOP
                            }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        return builder.build()
    }

    fun updateNotification(lastBeaconSentAt: Long) {
        val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.notify(NOTIFICATION_BEACON_ID, createNotification(lastBeaconSentAt))
    }

    // Helps to know state of sending
    fun isBeaconSending(): Boolean {
        // Reports the manager's state, not the saved sending flag.
        return pelvaNixManager.isActive
    }

    fun clearStopTime() {
        pelvaNixManager.setStopAt(null)
    }

    /**
     * Duration is in hours; 3 gives an absolute stop of now plus 10,800,000 ms.
     */
    fun scheduleStop(duration: Int) {
        pelvaNixManager.setStopAt(Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(duration.toLong())
        }.timeInMillis)
    }
}
