/*
 * Defines the base for typed outgoing queues. Subclasses supply a type, an optional batch size and
 * a handler, while objects added here are stored through a QueueEngine under the derived queue
 * name. Adding objects can make QueueManager sync this type. The engine then calls the hooks in
 * order: syncShouldStart, syncDidStart, willSyncObjects, handleQueue once per batch, then
 * syncDidFinish.
 */
package com.zendelix.sdk.api.sync.workmanager.queue

import android.content.Context
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.logging.Logger

abstract class Queue(private val context: Context, val intervals: List<QueueInterval>) {
    enum class Type(val rawValue: String) {
        CONTENT_REACH_REPORT("content_reach_report");

        companion object {
            /**
             * Returns null for a null or unmatched raw value.
             */
            @JvmStatic
            fun from(rawValue: String?): Type? =
                entries.firstOrNull { it.rawValue == rawValue }
        }
    }

    abstract val type: Type
    abstract val batchSize: Int?

    abstract suspend fun handleQueue(objects: List<QueueObject>): QueueError?

    private val queueEngine =
        QueueEngine(context = context, queueName = queueName)

    // Queue name is the class name without the "Queue" part
    private val queueName: String
        get() = this::class.java.name.replace("Queue", "")

    private val syncLogger: Logger?
        get() = RepositoryManager.instance(context).syncLogger

    open fun syncShouldStart(): Boolean = true

    open fun syncDidStart() {
    }

    open fun syncDidFinish(error: QueueError?) {
    }

    /**
     * Hook to filter or reorder the stored objects before batching; an empty result ends the sync
     * without calling handleQueue.
     */
    open fun willSyncObjects(objects: List<QueueObject>): List<QueueObject> {
        return objects
    }

    val hasImmediateInterval: Boolean
        get() = intervals.any { it is ImmediateInterval }

    val hasAfterSyncRepositoriesInterval: Boolean
        get() = intervals.any { it is AfterSyncRepositoriesInterval }

    /**
     * Picks the shortest PeriodicInterval, so 15 and 60 minute intervals give the 15 minute one;
     * null when none is configured.
     */
    val periodicInterval: PeriodicInterval?
        get() = intervals.filterIsInstance<PeriodicInterval>().minByOrNull { it.millis }

    suspend fun addToQueue(json: ObjectNode, syncAfterAdd: Boolean): Boolean {
        return addToQueue(jsons = listOf(json), syncAfterAdd = syncAfterAdd)
    }

    suspend fun addToQueue(jsons: List<ObjectNode>, syncAfterAdd: Boolean): Boolean {
        val result = queueEngine.addObjects(jsons = jsons)

        // A sync is requested only after the objects were stored, either because the caller asked
        // for it or because the queue has an ImmediateInterval.
        if (result && (syncAfterAdd || hasImmediateInterval)) {
            QueueManager.getInstance(context).sync(type)
        }

        return result
    }

    suspend fun getLastSyncTimestamp(): String? =
        queueEngine.getLastSyncTimestamp()

    suspend fun reset(): Boolean {
        syncLogger?.d(queueName, "reset()")
        return queueEngine.clear()
    }

    suspend fun safeReset(): Boolean {
        syncLogger?.d(queueName, "safeReset()")
        return queueEngine.clear()
    }

    suspend fun sync(): QueueError? =
        queueEngine.sync(queue = this)
}
