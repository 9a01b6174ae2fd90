/*
 * Runs one queue's storage and sync cycle on top of a QueueDatabase created for the queue name.
 * sync calls the Queue's hooks in order, splits the fetched objects into batches, hands each batch
 * to handle, and records the last sync time. handle uses each batch's QueueError to decide whether
 * that batch's objects leave the database.
 */
package com.zendelix.sdk.api.sync.workmanager.queue

import android.content.Context
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.utils.TimestampUtils.iso8601Timestamp
import com.zendelix.sdk.utils.splitBy

class QueueEngine(private val context: Context, private val queueName: String) {
    enum class SyncTimestamp(val value: String) {
        LAST_SYNC_WITH_SERVER("last_sync_with_server"),
    }

    private val database: QueueDatabase = CouchbaseQueueDatabase(context = context, queueName)

    val syncLogger: Logger?
        get() = RepositoryManager.instance(context).syncLogger

    suspend fun addObject(json: ObjectNode): Boolean =
        database.addObject(json = json)

    suspend fun addObjects(jsons: List<ObjectNode>): Boolean =
        database.addObjects(jsons = jsons)

    suspend fun clear(): Boolean =
        database.clear()

    suspend fun getLastSyncTimestamp(): String? =
        database.getTimestamp(key = SyncTimestamp.LAST_SYNC_WITH_SERVER.value)

    suspend fun setLastSyncTimestamp(timestamp: String): Boolean =
        database.putTimestamp(key = SyncTimestamp.LAST_SYNC_WITH_SERVER.value, value = timestamp)

    suspend fun sync(queue: Queue): QueueError? {
        // Check if the queue _can_ sync
        if (!queue.syncShouldStart()) {
            syncLogger?.d(queueName, "queue.syncShouldStart returned false, early exit")
            // Returns before syncDidStart, so syncDidFinish is not called and the last sync
            // timestamp is left unchanged.
            return null
        }

        // Tell the queue that it is about to sync
        queue.syncDidStart()

        // Fetch the objects to process
        val objects = queue.willSyncObjects(objects = database.getObjects())

        // Check if the queue is empty
        if (objects.isEmpty()) {
            syncLogger?.d(queueName, "No queue objects to sync, early exit")
            // An empty queue reports success but does not update the last sync timestamp.
            queue.syncDidFinish(null)
            return null
        }

        syncLogger?.d(queueName, "Syncing ${objects.size} queue object(s)")

        // Split the objects into batches
        val batchSize = queue.batchSize
        // A null batchSize sends every object in a single batch.
        val batches = batchSize?.let { objects.splitBy(size = it) } ?: listOf(objects)

        var error: QueueError? = null

        syncLogger?.d(queueName, "Invoking Queue handle() for ${batches.size} object batch(es)")
        for (batch in batches) {
            val result = handle(queue = queue, objects = batch)
            // Keeps the latest non-null error, so a later success does not erase an earlier
            // failure: results FAILED_CONTINUE_SYNC, null give FAILED_CONTINUE_SYNC, and
            // FAILED_CONTINUE_SYNC, null, FAILED_CONTINUE_SYNC_CLEAR_QUEUE give the last one.
            // Every batch is handled whatever earlier batches returned.
            error = result ?: error
        }

        // Update the sync timestamp (regardless of success or failure)
        setLastSyncTimestamp(iso8601Timestamp())

        // Report to queue
        queue.syncDidFinish(error)

        return error
    }

    private suspend fun handle(queue: Queue, objects: List<QueueObject>): QueueError? {
        val result = queue.handleQueue(objects)

        when (result) {
            null -> {
                syncLogger?.d(queueName, "Queue handle() finished successfully")
                // Only this batch's objects are removed, and the result of removeObjects is
                // ignored.
                database.removeObjects(objects.map { it.id })
            }

            // The objects stay in the database and are offered again on the next sync.
            QueueError.FAILED_CONTINUE_SYNC -> {
                syncLogger?.e(queueName, "Queue handle() returned FAILED_CONTINUE_SYNC")
                // Continue
            }

            QueueError.FAILED_CONTINUE_SYNC_CLEAR_QUEUE -> {
                syncLogger?.e(queueName, "Queue handle() returned FAILED_CONTINUE_SYNC_CLEAR_QUEUE")
                // Continue but clear the queue
                database.removeObjects(objects.map { it.id })
            }
        }

        return result
    }
}
