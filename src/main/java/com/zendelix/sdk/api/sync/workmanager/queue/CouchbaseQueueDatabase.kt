/*
 * Keeps queued JSON objects and keyed timestamps in a local Couchbase store named after the queue,
 * and exposes them through suspending calls. Each operation runs its blocking store work on the IO
 * dispatcher. Bulk adds and bulk removes run inside a single store batch.
 */
package com.zendelix.sdk.api.sync.workmanager.queue

import android.content.Context

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.sync.store.CouchbaseStore
import com.zendelix.sdk.utils.TimestampUtils.iso8601Timestamp

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [QueueDatabase] implementation using a local Couchbase instance.
 *
 */
class CouchbaseQueueDatabase(
    context: Context,
    private val name: String,
) : QueueDatabase {

    /**
     * Soft deletion is switched off on the store as soon as it is built, before any method uses
     * it.
     */
    private val couchbaseStore: CouchbaseStore = CouchbaseStore(context, name).apply {
        softDeletionDisabled = true
    }

    /**
     * Each object gets a fresh id made of the queue name, a colon and a random UUID. That id is
     * passed as both id arguments, along with the current ISO 8601 timestamp.
     */
    private fun addObjectBlocking(json: ObjectNode): Boolean =
        "$name:${UUID.randomUUID()}".let { localId ->
            couchbaseStore.addObject(localId, localId, null, json, null, iso8601Timestamp())
        }

    override suspend fun addObject(json: ObjectNode): Boolean = withContext(Dispatchers.IO) {
        addObjectBlocking(json)
    }

    override suspend fun addObjects(jsons: List<ObjectNode>): Boolean = withContext(Dispatchers.IO) {
        var result = true

        couchbaseStore.inBatch {
            jsons.forEach {
                // The && short-circuits, so after the first failed add the remaining objects are
                // skipped and the result stays false.
                result = result && addObjectBlocking(it)
            }
        }

        result
    }

    override suspend fun clear(): Boolean = withContext(Dispatchers.IO) {
        couchbaseStore.resetAll(false)
    }

    override suspend fun getObjects(): List<QueueObject> = withContext(Dispatchers.IO) {
        // Each stored record becomes a QueueObject keyed by its local id, which is the id
        // removeObject and removeObjects expect.
        couchbaseStore.getObjectsByLocalIds(null, false).map {
            QueueObject(it.localId, it.json)
        }
    }

    override suspend fun getTimestamp(key: String): String? = withContext(Dispatchers.IO) {
        couchbaseStore.getTimestamp(key)
    }

    override suspend fun putTimestamp(key: String, value: String): Boolean = withContext(Dispatchers.IO) {
        couchbaseStore.putTimestamp(key, value)
    }

    override suspend fun removeObject(id: String): Boolean = withContext(Dispatchers.IO) {
        couchbaseStore.deleteObjectsAndRelatedMediaByLocalIds(listOf(id))
    }

    override suspend fun removeObjects(ids: List<String>): Boolean = withContext(Dispatchers.IO) {
        var result = true

        couchbaseStore.inBatch {
            result = couchbaseStore.deleteObjectsAndRelatedMediaByLocalIds(ids)
        }

        result
    }

}
