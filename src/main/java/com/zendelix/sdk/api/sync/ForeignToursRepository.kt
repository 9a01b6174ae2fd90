/*
 * Shared base for the tour-shaped foreign repositories; each subclass supplies its own type and
 * ID-cache key. Every server call and merge setting goes to the manager's routes repository,
 * whatever type the subclass passes. updateBlocking checks the local id, syncability and that the
 * id maps to the subclass's type. It then refreshes lastModifiedAt, writes through syncEngine, and
 * returns and broadcasts the decoded stored tour.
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
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder

abstract class ForeignToursRepository(
    oa: OAX,
    type: Repository.Type,
    idCacheSettingsKey: RepositoryManager.StringSetSyncSetting,
    syncLogger: Logger
) :
    ForeignContentRepository<Tour>(oa, type, idCacheSettingsKey, syncLogger) {

    /**
     * Gives the generic base the concrete Tour class for all subclasses, since the type parameter
     * is erased at runtime.
     */
    override val objectClass: Class<Tour>
        get() = Tour::class.java

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        // Every subclass fetches through the routes repository, so plans and routes share one
        // server path.
        return RepositoryManager.instance(oa.context).routes.fetchObjectsFromServer(ids)
    }

    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        return RepositoryManager.instance(oa.context).routes.deleteObjectOnServer(id, json)
    }

    override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String
    ): SyncData<ResultObject> {
        return RepositoryManager.instance(oa.context).routes.updateObjectOnServer(id, json, patches, timestamp)
    }

    override fun prioritizeLocalDeletesOverRemoteUpdates(): Boolean {
        return RepositoryManager.instance(oa.context).routes.prioritizeLocalDeletesOverRemoteUpdates()
    }

    override fun mergeStrategies(): Map<String, MergeStrategy> {
        return RepositoryManager.instance(oa.context).routes.mergeStrategies()
    }

    override fun updateBlocking(item: Tour): Tour? {
        // The sync engine addresses rows by local id, so an item without one returns null.
        val localId = item.getLocalId()
            ?: return null
        if (!SyncUtils.isSyncable(item)) {
            return null
        }
        // type is the subclass's value, so a routes repository refuses tours whose ids map to
        // plans, and the reverse.
        if (Repository.Type.fromId(item.id) != type) {
            return null
        }

        // Copies the meta and replaces only lastModifiedAt with the current ISO 8601 time.
        val meta = item.meta
            .safeBuilder()
            .timestamp(item.meta?.timestamp.safeBuilder().lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
            .build()

        val updatedObj = item.newBuilder().meta(meta).build()
        val data = syncEngine.update(localId, dbJson.asJson(updatedObj), dbJson.asSnippetJson(updatedObj))
        // The return value is decoded from the engine's result rather than taken from updatedObj.
        val returnObject = data?.let { dbJson.fromJson<Tour>(it, Tour::class.java) }

        if (returnObject != null) {
            sendUpdateBroadcast(returnObject.getLocalId(), returnObject.getBackendId())
        }

        return returnObject
    }
}
