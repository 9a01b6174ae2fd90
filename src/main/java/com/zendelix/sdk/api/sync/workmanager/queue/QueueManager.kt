package com.zendelix.sdk.api.sync.workmanager.queue

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.display.SingletonHolder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.workmanager.queue.queues.ContentReachReportQueue
import com.zendelix.sdk.logging.Logger
import java.util.concurrent.TimeUnit

/**
 * Use this class to set up queues and start queue processing (sync).
 */
public class QueueManager private constructor(context: Context) {

    /**
     * Only the application context is kept, so this singleton never holds an Activity alive.
     */
    private val context = context.applicationContext
    /**
     * Foreground-interval queues run on the main looper, so they stop when the process dies.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val queues = listOf(
        ContentReachReportQueue(OAX(context))
    )

    /**
     * Returns the sync Logger from [RepositoryManager].
     */
    public val syncLogger: Logger?
        get() = RepositoryManager.instance(context).syncLogger

    /**
     * Types with no matching queue are dropped; duplicates in the input yield the same queue
     * twice.
     */
    private fun getQueuesByTypes(types: List<Queue.Type>): List<Queue> {
        return types.mapNotNull { getQueueByType(it) }
    }

    /**
     * Returns the [Queue] for the given [Queue.Type] or null if not found.
     *
     * @param type The [Queue.Type]
     */
    public fun getQueueByType(type: Queue.Type): Queue? {
        // First match wins; with one queue per type the order does not matter.
        for (queue in queues) {
            if (queue.type == type) {
                return queue
            }
        }
        return null
    }

    /**
     * Sets up the [Queue]s that have a periodic execution interval. Background intervals are
     * scheduled with the WorkManager library, the others are posted repeatedly on the main looper.
     */
    public fun setup() {
        // Removing every pending callback first means repeated setup calls never stack duplicate
        // foreground loops.
        handler.removeCallbacksAndMessages(null)

        // We clear all tasks before starting all periodic jobs, to make sure to clear any
        // unwanted ones, like queue jobs that  are configured with no periodic interval
        WorkManager.getInstance(context).cancelAllWorkByTag(WORK_TAG)

        // Queues without an interval are only run on demand through sync.
        val queuesWithPeriodicInterval = queues.filter { it.periodicInterval != null }
        if (queuesWithPeriodicInterval.isEmpty()) {
            return
        }

        for (queue in queuesWithPeriodicInterval) {
            // One unique name per queue type, so REPLACE below swaps only that queue's periodic
            // job.
            val tag = "$UNIQUE_PERIODIC_WORK_NAME${"_"}${queue.type.rawValue}"
            // The fallback is never used here, since the filter above guarantees a non-null
            // interval.
            var intervalMillis = queue.periodicInterval?.millis ?: MIN_PERIODIC_BACKGROUND_INTERVAL_MILLIS

            if (queue.periodicInterval?.background == true) {
                // Example: a 5 minute interval becomes 900000 ms, the WorkManager minimum.
                if (intervalMillis < MIN_PERIODIC_BACKGROUND_INTERVAL_MILLIS) {
                    intervalMillis = MIN_PERIODIC_BACKGROUND_INTERVAL_MILLIS
                    syncLogger?.e(QueueManager::class.java.name, "Updated Background queue execution interval to 15 minutes, which is the minimum allowed by the WorkManager apis")
                }
                // KEY_PERIODIC_SYNC lets QueueWorker skip a run when the queue synced recently by
                // other means.
                val data = Data.Builder()
                    .putString(KEY_QUEUE_TYPE, queue.type.rawValue)
                    .putBoolean(KEY_PERIODIC_SYNC, true)
                    .build()

                // The initial delay equal to the interval avoids an immediate run each time setup
                // is called.
                val request = PeriodicWorkRequestBuilder<QueueWorker>(intervalMillis, TimeUnit.MILLISECONDS)
                    .setInitialDelay(intervalMillis, TimeUnit.MILLISECONDS)
                    .setInputData(data)
                    .addTag(WORK_TAG)
                    .addTag(queue.type.rawValue)
                    .build()

                // REPLACE cancels any job with this name, so an interval change takes effect.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.REPLACE, request)
            } else {
                // The runnable reposts itself after each run, so the delay counts from the end of
                // the previous sync call, not from a fixed clock.
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        sync(queue.type)

                        // Post again with delayed execution
                        handler.postDelayed(this, intervalMillis)
                    }
                }, intervalMillis)
            }
        }
    }

    /**
     * Starts processing the given [Queue]s.
     *
     * The processing of the queues will be executed in background.
     *
     * @param types The list of [Queue.Type]s to be executed.
     */
    public fun sync(types: List<Queue.Type>) {
        // An empty or unmatched list enqueues nothing rather than an empty chain.
        val queues = getQueuesByTypes(types)
        if (queues.isEmpty()) {
            return
        }

        val requestList = queues.map { queue ->
            val data = Data.Builder()
                .putString(KEY_QUEUE_TYPE, queue.type.rawValue)
                .build()

            // No KEY_PERIODIC_SYNC here, so on-demand runs always sync regardless of the last sync
            // time.
            OneTimeWorkRequest.Builder(QueueWorker::class.java)
                .setInputData(data)
                .addTag(WORK_TAG)
                .build()
        }

        // All requests share one unique chain; APPEND_OR_REPLACE queues them after running work,
        // or starts fresh if the previous chain failed or was cancelled.
        WorkManager.getInstance(context)
            .beginUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, requestList)
            .enqueue()
    }

    /**
     * Starts processing of all [Queue]s with the [Queue.hasAfterSyncRepositoriesInterval]
     * set to true.
     */
    public fun syncAfterRepositories() {
        // With no matching queues this reaches sync with an empty list and does nothing.
        sync(queues.filter { it.hasAfterSyncRepositoriesInterval }.map { it.type })
    }

    /**
     * Starts processing of the given type [Queue].
     *
     * @param type The [Queue.Type] to be executed.
     */
    public fun sync(type: Queue.Type) {
        sync(listOf(type))
    }

    public companion object : SingletonHolder<QueueManager, Context>(::QueueManager) {
        public const val FOREGROUND_SERVICE_ID: Int = 61119

        public const val KEY_QUEUE_TYPE: String = "queue_type"
        public const val KEY_PERIODIC_SYNC: String = "periodic_sync"

        private const val WORK_TAG = "queue_manager_work_tag"
        private const val UNIQUE_WORK_NAME = "queue_manager_work_name"
        private const val UNIQUE_PERIODIC_WORK_NAME = "queue_manager_periodic_work_name"

        /**
         * When we want to schedule background work that should keep scheduling automatically
         * (not re-scheduled after running once), it will be schedule by WorkManager.
         * But WorkManager only allows scheduling of background work that should run at least
         * each 15 minutes, so intervals less than this will be set to the 15 minutes.
         * These jobs will be tagged with [WORK_TAG] and unique name of [UNIQUE_PERIODIC_WORK_NAME]
         */
        public const val MIN_PERIODIC_BACKGROUND_INTERVAL_MILLIS: Long = 1000 * 60 * 15
    }
}
