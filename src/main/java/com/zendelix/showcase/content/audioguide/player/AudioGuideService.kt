/*
 * Foreground LifecycleService that runs the audio guide. A start action restarts the
 * AudioGuideManager session, subscribes it to location updates for the service's lifetime and
 * posts a foreground notification, and a stop action undoes these steps and stops the service. The
 * on/off state is mirrored in AudioGuidePreferences, which lets a start without an action resume
 * the guide. Bound clients reach the service through LocalBinder to read isAudioGuidePlaying and
 * to register manager listeners.
 */
package com.zendelix.showcase.content.audioguide.player

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.lifecycle.LifecycleService
import app.fennolio.AudioGuidePreferences
import app.location.BalancedLocationLiveData
import app.menu.ActionModel
import app.shell.AppLogger
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.showcase.IntentFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class AudioGuideService : LifecycleService() {

    private val binder = LocalBinder()

    /**
     * Assigned in onCreate; any use before that throws.
     */
    private lateinit var oa: OAX
    private lateinit var audioGuideSettings: AudioGuidePreferences
    private lateinit var audioGuideManager: AudioGuideManager

    /**
     * On any exception it rolls back: the flag is cleared, the manager is stopped and
     * unsubscribed, and the service stops itself, so the flag does not stay set after a failed
     * start.
     */
    private fun startAudioGuide() {
        try {
            audioGuideManager.restartSession()
            // With the service as LifecycleOwner, the subscription also ends when the service is
            // destroyed.
            BalancedLocationLiveData.getInstance(this)
                .observe(this, audioGuideManager)
            // same notification id as the player notification
            startForeground(48563, createNotification())

            if (!audioGuideSettings.isAudioGuideActive()) {
                audioGuideSettings.setAudioGuideActive(true)
            }
        } catch (e: Exception) {
            audioGuideSettings.setAudioGuideActive(false)
            audioGuideManager.stop()
            BalancedLocationLiveData.getInstance(this)
                .removeObserver(audioGuideManager)
            stopSelf()
        }
    }

    /**
     * removeObservers(this) drops every observer that this service registered on the location
     * data. The active flag is cleared last.
     */
    private fun stop() {
        audioGuideManager.stop()
        BalancedLocationLiveData.getInstance(this).removeObservers(this)
        NotificationManagerCompat.from(this).cancel(48563)
        stopForeground(true)
        stopSelf()

        if (audioGuideSettings.isAudioGuideActive()) {
            audioGuideSettings.setAudioGuideActive(false)
        }
    }

    /**
     * Tapping the notification opens the search menu item, and the stop button sends
     * ACTION_AUDIO_GUIDE_STOP back to this service. Because it uses the same intent and request
     * code 0 as createStopAction, both resolve to the same PendingIntent.
     */
    internal fun createNotification(): Notification {
        return NotificationCompat.Builder(
            this,
            getString(R.string.notification_channel_audioguide_id)
        ).setSmallIcon(R.drawable.ic_headphones_black_16dp)
            .setContentTitle(getString(R.string.audio_guide))
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    IntentFactory.createMenuItemIntent(this, ActionModel.SEARCH),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setContentText(getString(R.string.audio_guide_status_enabled))
            .addAction(
                R.drawable.ic_stop_black_24dp,
                getText(R.string.stop),
                Intent(this, AudioGuideService::class.java)
                    .setAction(AudioGuidePlayer.ACTION_AUDIO_GUIDE_STOP)
                    .let {
                        PendingIntent.getService(
                            this, 0, it,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    }
            ).build()
    }

    val isAudioGuidePlaying: Boolean
        get() = audioGuideManager.isActive

    fun addListener(listener: AudioGuideManager.AudioGuideManagerListener) {
        audioGuideManager.addListener(listener)
    }

    fun removeListener(listener: AudioGuideManager.AudioGuideManagerListener) {
        audioGuideManager.removeListener(listener)
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        oa = OAX(application)
        audioGuideSettings = AudioGuidePreferences(this)
        audioGuideManager = AudioGuideManager.getInstance(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Keeps the stored flag from reporting a guide whose service is gone.
        if (audioGuideSettings.isAudioGuideActive()) {
            audioGuideSettings.setAudioGuideActive(false)
        }
        oa.cancel()
    }

    /**
     * Unknown actions are ignored. A null intent or action resumes the guide only if the stored
     * flag says it was active. START_NOT_STICKY asks the system not to recreate the service after
     * killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        val action = intent?.action
        if (action != null) {
            when (action) {
                AudioGuidePlayer.ACTION_AUDIO_GUIDE_START -> startAudioGuide()
                AudioGuidePlayer.ACTION_AUDIO_GUIDE_STOP -> stop()
            }
        } else {
            if (audioGuideSettings.isAudioGuideActive()) {
                AppLogger.debug("service re-started by android")
                startAudioGuide()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Hands out the service object directly, so it serves only clients in the same process.
     */
    internal inner class LocalBinder : Binder() {
        fun getService(): AudioGuideService = this@AudioGuideService
    }

    companion object {
        /**
         * Builds the stop button used by the player notification's custom action receiver.
         */
        fun createStopAction(context: Context, icon: Int, title: String) =
            Intent(context, AudioGuideService::class.java)
                .setAction(AudioGuidePlayer.ACTION_AUDIO_GUIDE_STOP)
                .let {
                    PendingIntent.getService(
                        context, 0, it,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }.let {
                    NotificationCompat.Action(icon, title, it)
                }
    }
}
