/*
 * Abstracts persistent storage for one queue: JSON objects that are read back as QueueObjects and
 * removed by id, plus string timestamps stored under keys.
 */
package com.zendelix.sdk.api.sync.workmanager.queue

import com.fasterxml.jackson.databind.node.ObjectNode

interface QueueDatabase {
    suspend fun addObject(json: ObjectNode): Boolean

    suspend fun addObjects(jsons: List<ObjectNode>): Boolean

    suspend fun clear(): Boolean

    suspend fun getObjects(): List<QueueObject>

    suspend fun getTimestamp(key: String): String?

    suspend fun putTimestamp(key: String, value: String): Boolean

    suspend fun removeObject(id: String): Boolean

    suspend fun removeObjects(ids: List<String>): Boolean
}
