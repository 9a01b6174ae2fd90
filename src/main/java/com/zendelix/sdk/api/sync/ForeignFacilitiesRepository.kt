/*
 * Edits facilities created by other authors. Server requests, merge strategies and the choice
 * between local deletes and remote updates all come from the facilities repository in
 * RepositoryManager. This class only writes local edits and relies on ForeignContentRepository for
 * the id cache and for blocking creation. updateBlocking sets a fresh lastModifiedAt, saves full
 * and snippet JSON under the local id, and parses the stored JSON back into a Facility before
 * broadcasting it.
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
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder

internal class ForeignFacilitiesRepository(
    oa: OAX,
    syncLogger: Logger,
) : ForeignContentRepository<Facility>(oa, Repository.Type.FOREIGN_FACILITIES, RepositoryManager.StringSetSyncSetting.FOREIGN_FACILITIES_ID_CACHE, syncLogger) {
    override val objectClass: Class<Facility> get() {
        return Facility::class.java
    }

    /**
     * Returns null and writes nothing if the facility lacks a local id, cannot be synced, or has
     * an id of another Repository.Type.
     */
    override fun updateBlocking(item: Facility): Facility? {
        val localId = item.getLocalId() ?: return null
        return if (!SyncUtils.isSyncable(item) || Type.fromId(item.id) != type) null
        else {
            // Only lastModifiedAt changes. All other meta and timestamp fields are carried over
            // through safeBuilder, even when they start out null.
            val now = TimestampUtils.iso8601Timestamp()
            val facility = item.newBuilder()
                .meta(
                    item.meta.safeBuilder()
                        .timestamp(
                            item.meta?.timestamp.safeBuilder()
                                .lastModifiedAt(now)
                                .build()
                        )
                        .build()
                )
                .build()

            // If the engine returns null, nothing was stored, and the method returns null without
            // broadcasting.
            syncEngine.update(
                localId,
                dbJson.asJson(facility),
                dbJson.asSnippetJson(facility),
            )
                ?.let { dbJson.fromJson(it, Facility::class.java) }
                ?.also {
                    sendUpdateBroadcast(it.getLocalId(), it.backendId)
                }
        }
    }

    override fun updateObjectOnServer(id: String, json: ObjectNode, patches: List<SyncPatch>, timestamp: String): SyncData<ResultObject> {
        return RepositoryManager.instance(oa.context).facilities.updateObjectOnServer(id, json, patches, timestamp)
    }

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        return RepositoryManager.instance(oa.context).facilities.fetchObjectsFromServer(ids)
    }

    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        return RepositoryManager.instance(oa.context).facilities.deleteObjectOnServer(id, json)
    }

    override fun prioritizeLocalDeletesOverRemoteUpdates(): Boolean {
        return RepositoryManager.instance(oa.context).facilities.prioritizeLocalDeletesOverRemoteUpdates()
    }

    override fun mergeStrategies(): Map<String, MergeStrategy> {
        return RepositoryManager.instance(oa.context).facilities.mergeStrategies()
    }
}
