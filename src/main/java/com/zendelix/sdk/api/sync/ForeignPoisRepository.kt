/*
 * Keeps locally edited Poi objects of the foreign-POIs type in sync by forwarding every server
 * operation and merge setting to the manager's pois repository. updateBlocking accepts only items
 * that have a local id, pass SyncUtils.isSyncable and whose id maps to this repository's type. It
 * rebuilds the meta with a fresh last-modified time and, depending on a boolean resource, resets
 * the workflow state. It then writes through syncEngine and returns the decoded stored object,
 * sending an update broadcast when one comes back.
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
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder

import resources.R

class ForeignPoisRepository(oa: OAX, syncLogger: Logger) :
    ForeignContentRepository<Poi>(
        oa,
        Repository.Type.FOREIGN_POIS,
        RepositoryManager.StringSetSyncSetting.FOREIGN_POIS_ID_CACHE,
        syncLogger
    ) {

    /**
     * Gives the generic base the concrete Poi class, since the type parameter is erased at
     * runtime.
     */
    override val objectClass: Class<Poi>
        get() = Poi::class.java

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        return RepositoryManager.instance(oa.context).pois.fetchObjectsFromServer(ids)
    }

    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        return RepositoryManager.instance(oa.context).pois.deleteObjectOnServer(id, json)
    }

    override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String
    ): SyncData<ResultObject> {
        return RepositoryManager.instance(oa.context).pois.updateObjectOnServer(id, json, patches, timestamp)
    }

    override fun prioritizeLocalDeletesOverRemoteUpdates(): Boolean {
        return RepositoryManager.instance(oa.context).pois.prioritizeLocalDeletesOverRemoteUpdates()
    }

    override fun mergeStrategies(): Map<String, MergeStrategy> {
        return RepositoryManager.instance(oa.context).pois.mergeStrategies()
    }

    override fun updateBlocking(item: Poi): Poi? {
        // The sync engine addresses rows by local id, so an item without one returns null with no
        // write.
        val localId = item.getLocalId()
            ?: return null
        if (!SyncUtils.isSyncable(item)) {
            return null
        }
        // Repository.Type.fromId derives a type from the id; a POI whose id maps to any other type
        // is left to that repository and yields null here.
        if (Repository.Type.fromId(item.id) != type) {
            return null
        }

        // apply keeps the builder chain going while setting the workflow conditionally; the
        // timestamp change below runs in both cases.
        val meta = item.meta
            .safeBuilder()
            .apply {
                // Unless the resource flag is set, an edited POI goes back to the NEW workflow state
                if (!oa.context.resources.getBoolean(R.bool.keep_poi_workflow_state)) {
                    workflow(Meta.WorkflowState.NEW)
                }
            }
            .timestamp(item.meta?.timestamp.safeBuilder().lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
            .build()

        val updatedObj = item.newBuilder().meta(meta).build()
        val data = syncEngine.update(localId, dbJson.asJson(updatedObj), dbJson.asSnippetJson(updatedObj))
        // The result is decoded from the data the engine returns, so a null result from the engine
        // gives a null return.
        val returnObject = data?.let { dbJson.fromJson<Poi>(it, Poi::class.java) }

        if (returnObject != null) {
            // The broadcast uses the ids of the decoded result, not those of the input item.
            sendUpdateBroadcast(returnObject.getLocalId(), returnObject.getBackendId())
        }

        return returnObject
    }
}
