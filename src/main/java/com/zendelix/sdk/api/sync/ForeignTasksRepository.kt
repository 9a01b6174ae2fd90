/*
 * Keeps locally edited Task objects of the foreign-tasks type in sync. Fetch, delete, update,
 * delete priority and merge strategies are all forwarded to the manager's tasks repository.
 * updateBlocking returns null unless the item has a local id, is syncable and has an id mapping to
 * FOREIGN_TASKS. Otherwise it stamps a new last-modified time into the meta, writes full and
 * snippet JSON through syncEngine, and returns the decoded stored task after broadcasting its ids.
 */
package com.zendelix.sdk.api.sync

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.diff.MergeStrategy
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder

class ForeignTasksRepository(oa: OAX, syncLogger: Logger) :
    ForeignContentRepository<Task>(
        oa,
        Repository.Type.FOREIGN_TASKS,
        RepositoryManager.StringSetSyncSetting.FOREIGN_TASKS_ID_CACHE,
        syncLogger
    ) {

    /**
     * Gives the generic base the concrete Task class, since the type parameter is erased at
     * runtime.
     */
    override val objectClass: Class<Task>
        get() = Task::class.java

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        return RepositoryManager.instance(oa.context).tasks.fetchObjectsFromServer(ids)
    }

    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        return RepositoryManager.instance(oa.context).tasks.deleteObjectOnServer(id, json)
    }

    override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String
    ): SyncData<ResultObject> {
        return RepositoryManager.instance(oa.context).tasks.updateObjectOnServer(id, json, patches, timestamp)
    }

    override fun prioritizeLocalDeletesOverRemoteUpdates(): Boolean {
        return RepositoryManager.instance(oa.context).tasks.prioritizeLocalDeletesOverRemoteUpdates()
    }

    override fun mergeStrategies(): Map<String, MergeStrategy> {
        return RepositoryManager.instance(oa.context).tasks.mergeStrategies()
    }

    override fun updateBlocking(item: Task): Task? {
        // A missing local id leaves no row to update, so null is returned before any check or
        // write.
        val localId = item.getLocalId() ?: return null
        if (!SyncUtils.isSyncable(item)) {
            return null
        }
        // Tasks whose id maps to another repository type are rejected with null.
        if (Repository.Type.fromId(item.id) != type) {
            return null
        }

        // Only lastModifiedAt changes, set to the current ISO 8601 time; the other meta and
        // timestamp fields are copied over.
        val meta = item.meta.safeBuilder()
            .timestamp(item.meta?.timestamp.safeBuilder().lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
            .build()

        val updatedObj = item.newBuilder()
            .meta(meta)
            .build()

        val data = syncEngine.update(localId, dbJson.asJson(updatedObj), dbJson.asSnippetJson(updatedObj))
        // Decodes what the engine returned; null from the engine means no task is returned and no
        // broadcast is sent.
        val returnObject: Task? = data?.let { dbJson.fromJson(it, Task::class.java) }

        if (returnObject != null) {
            sendUpdateBroadcast(returnObject.getLocalId(), returnObject.getBackendId())
        }

        return returnObject
    }
}
