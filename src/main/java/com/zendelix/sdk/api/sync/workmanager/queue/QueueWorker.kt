/*
 * Runs one queue's sync as a WorkManager coroutine job, driven by the queue type and optional
 * periodic flag that QueueManager writes into the input data. The worker resolves the queue
 * through the QueueManager singleton and fails if the type or queue can't be found. Periodic runs
 * skip the sync when the last sync is newer than the interval. Errors go back as failure output,
 * and getForegroundInfo supplies an ongoing sync notification for foreground execution.
 */
package com.zendelix.sdk.api.sync.workmanager.queue

import android.app.Notification
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.resids.StringResources
import com.zendelix.sdk.api.sync.workmanager.queue.QueueManager.Companion.KEY_PERIODIC_SYNC
import com.zendelix.sdk.api.sync.workmanager.queue.QueueManager.Companion.KEY_QUEUE_TYPE
import com.zendelix.sdk.utils.TimestampUtils
import androidx.core.app.NotificationCompat

internal class QueueWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        val type = Queue.Type.from(inputData.getString(KEY_QUEUE_TYPE))
        if (type == null) {
            QueueManager.getInstance(applicationContext).syncLogger?.e(QueueWorker::class.java.name, "Queue type missing or null (${inputData.getString(KEY_QUEUE_TYPE)}), exiting with Result.failure()")
            return Result.failure()
        }

        val queue = QueueManager.getInstance(applicationContext).getQueueByType(type)
        if (queue == null) {
            QueueManager.getInstance(applicationContext).syncLogger?.e(QueueWorker::class.java.name, "Queue for type $type not found, exiting with Result.failure()")
            return Result.failure()
        }

        // Only periodic requests from QueueManager.setup set this flag; one-time requests default
        // to false and always sync.
        if (inputData.getBoolean(KEY_PERIODIC_SYNC, false)) {
            val intervalMillis = queue.periodicInterval?.millis
            if (intervalMillis == null) {
                QueueManager.getInstance(applicationContext).syncLogger?.e(QueueWorker::class.java.name, "Running periodic sync but Queue has no periodicInterval set, exiting with Result.failure()")
                return Result.failure()
            }
            val lastSync = queue.getLastSyncTimestamp()
            // With no recorded sync, 0 is used, so the elapsed time equals the current epoch
            // millis and the sync goes ahead.
            val lastSyncMillis = lastSync?.let { TimestampUtils.millisFromIso8601Timestamp(it) } ?: 0L

            val millisSinceLastSync = System.currentTimeMillis() - lastSyncMillis
            // Example: with a 900000 ms interval and a last sync 600000 ms ago, 600000 < 900000,
            // so this run succeeds without syncing.
            if (millisSinceLastSync < intervalMillis) {
                QueueManager.getInstance(applicationContext).syncLogger?.d(QueueWorker::class.java.name, "Running periodic sync but Queue was already synced recently: millisSinceLastSync=$millisSinceLastSync, intervalMillis=$intervalMillis,  exiting with Result.success()")
                return Result.success()
            }
        }

        // A null result means success; any non-null value is an error whose rawValue is logged and
        // returned.
        val result = queue.sync()
        if (result != null) {
            QueueManager.getInstance(applicationContext).syncLogger?.e(QueueWorker::class.java.name, "${queue.type.rawValue}: returned error: ${result.rawValue}")
            val data = Data.Builder()
                .putString(queue.type.rawValue, result.rawValue)
                .build()

            // The output data maps the queue's raw type to the error's raw value.
            return Result.failure(data)
        } else {
            QueueManager.getInstance(applicationContext).syncLogger?.d(QueueWorker::class.java.name, "${queue.type.rawValue}: finished successfully")
            return Result.success()
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = createNotification()

        // Every queue's worker uses this same fixed id.
        return ForegroundInfo(QueueManager.FOREGROUND_SERVICE_ID, notification)
    }

    private fun createNotification(): Notification {
        val title = applicationContext.getString(StringResources.sync_notification_title)

        return NotificationCompat.Builder(
            applicationContext,
            applicationContext.getString(StringResources.sync_notification_channel_id)
        )
            .setContentTitle(title)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
    }
}
