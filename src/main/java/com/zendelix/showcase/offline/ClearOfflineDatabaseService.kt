/*
 * Runs as a foreground service that wipes the Mapbox offline database and then compacts it.
 * `onStartCommand` shows an ongoing notification, holds a partial wake lock for up to four hours,
 * and calls `resetDatabase`; on success it then calls `packDatabase`. Every ending sends a local
 * CLEAR_DATABASE_FINISHED broadcast and stops the service. A run counter lets a cancel intent make
 * pending callbacks ignore their results, and a static flag tracks whether an instance of the
 * service exists.
 */
package com.zendelix.showcase.offline

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import app.ui.fragments.Logger2
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.zendelix.gozo.R
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.OAApplication
import java.util.concurrent.TimeUnit
import androidx.core.app.NotificationCompat

class ClearOfflineDatabaseService : Service() {

  /**
   * Built once in `onCreate` with an indeterminate progress bar and a cancel action, then reused
   * for every foreground start.
   */
  private lateinit var notificationBuilder: NotificationCompat.Builder
  private lateinit var offlineManager: OfflineManager
  private lateinit var broadcastManager: LocalBroadcastManager
  private lateinit var handler: Handler

  private var wakeLock: PowerManager.WakeLock? = null

  /**
   * Incremented on each start and on each cancel; every callback compares the value it captured
   * against this field and returns early if they differ.
   */
  private var activeRun = 0

  /**
   * All finishing paths go through here, so the broadcast is always followed by releasing the wake
   * lock and stopping the service.
   */
  private fun sendFinishedBroadcast(cancelled: Boolean, errorMessage: String?) {
    broadcastManager.sendBroadcast(
        Intent("com.zendelix.offline.CLEAR_DATABASE_FINISHED").putExtra("clear_database_cancelled", cancelled)
            .putExtra("clear_database_error", errorMessage))

    releaseAndStop()
  }

  private fun releaseAndStop() {
    if (wakeLock?.isHeld == true) {
      wakeLock?.release()
    }
    // Removes any pending delayed success broadcast so it cannot fire after the service has
    // stopped.
    handler.removeCallbacksAndMessages(null)
    stopForeground(true)
    stopSelf()
  }

  override fun onBind(intent: Intent): IBinder? {
    return null
  }

  override fun onCreate() {
    super.onCreate()
    handler = Handler(Looper.getMainLooper())
    // Set here and cleared in `onDestroy`, so the flag follows the instance's lifetime rather than
    // whether a clear is in progress.
    isRunning = true
    offlineManager = OfflineManager.getInstance(this)
    broadcastManager = LocalBroadcastManager.getInstance(this)
    val builder = NotificationCompat.Builder(
        this, getString(
            R.string.notification_channel_offline_downloads_id))
        .setOngoing(true)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle(getString(R.string.settings_storageManagement_savedMaps_title))
        .setContentInfo("")
        .setContentText(getString(R.string.cache_setting_progress))
        .setProgress(100, 0, true)
        .setContentIntent(
            PendingIntent.getActivity(
                this, 1932,
                IntentFactory.createShowSettingsIntent(
                    this,
                    getString(R.string.preference_key_app_storage_screen),
                    getString(R.string.my_downloads)
                ),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )


    // The cancel action sends a start intent with `action_cancel` set back to this service, and
    // `onStartCommand` handles it before anything else.
    notificationBuilder = builder.addAction(
        NotificationCompat.Action(
            com.zendelix.wearcommunication.R.drawable.ic_full_cancel,
            getString(R.string.cancel),
            PendingIntent.getService(
                this, 19321, Intent(this,
                ClearOfflineDatabaseService::class.java).apply {
              putExtra("action_cancel", true)
            },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
          )
        )
    )
  }

  override fun onDestroy() {
    super.onDestroy()
    isRunning = false
    if (wakeLock?.isHeld == true) {
      wakeLock?.release()
    }
  }

  override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

    // Interrupt the running service, if wanted.
    if (intent.getBooleanExtra("action_cancel", false)) {
      // Incrementing the counter makes callbacks from the current run return early; a finished
      // broadcast with cancelled set to true is then sent at once.
      activeRun++
      sendFinishedBroadcast(true, null)
      return START_NOT_STICKY
    }

    // Already running
    if (wakeLock?.isHeld == true) {
      return START_NOT_STICKY
    }

    // The value captured here ties the callbacks below to this particular run.
    val run = ++activeRun
    broadcastManager.sendBroadcast(Intent("com.zendelix.offline.CLEAR_DATABASE_STARTED"))
    startForeground(900, notificationBuilder.build())
    wakeLock = (getSystemService(POWER_SERVICE) as? PowerManager)?.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK, ClearOfflineDatabaseService::class.java.getName())?.apply {
      // The timeout releases the wake lock automatically if the service never finishes.
      this.acquire(TimeUnit.HOURS.toMillis(4))
    }

    val startTimeMs = System.currentTimeMillis()
    // Sets the minimum time before success is reported: 15000 ms when the extended timeout is
    // enabled, otherwise 5000 ms.
    val finishDelayMs = if (OAApplication.getAppConfig(this)?.isExtendedTimeoutEnabled == true) {
      15000L
    } else {
      5000L
    }
    offlineManager.resetDatabase(
        object : OfflineManager.FileSourceCallback {
          override fun onSuccess() {
            if (run != activeRun) return
            offlineManager.packDatabase(
                object : OfflineManager.FileSourceCallback {
                  override fun onSuccess() {
                    if (run != activeRun) return
                    // Removes any earlier posted finish before the new one is scheduled.
                    handler.removeCallbacksAndMessages(null)
                    val elapsed = System.currentTimeMillis() - startTimeMs
                    // With a 5000 ms delay, a pack that finishes after 2000 ms has its success
                    // broadcast posted 3000 ms later, while one that finishes after 6000 ms is
                    // reported at once.
                    if (elapsed >= finishDelayMs) {
                      sendFinishedBroadcast(false, null)
                    } else {
                      handler.postDelayed(
                          {
                            sendFinishedBroadcast(
                                false,
                                null
                            )
                          },
                          finishDelayMs - elapsed
                      )
                    }
                  }

                  override fun onError(message: String) {
                    if (run != activeRun) return
                    Logger2.logError(
                        ClearOfflineDatabaseService::class.java.getName(),
                        "Map internal error while packing database: $message"
                    )
                    // Errors are reported straight away, without the minimum delay used for
                    // success.
                    sendFinishedBroadcast(false, message)
                  }
                }
            )
          }

          override fun onError(message: String) {
            if (run != activeRun) return
            Logger2.logError(
                ClearOfflineDatabaseService::class.java.getName(),
                "Map internal error while resetting database: $message"
            )
            sendFinishedBroadcast(false, message)
          }
        }
    )

    return START_NOT_STICKY
  }

  companion object {
    @JvmStatic
    fun isServiceRunning(): Boolean {
      return isRunning
    }

    private var isRunning: Boolean = false

  }
}
