/*
 * Edits conditions written by other authors. Local changes go through the inherited sync engine,
 * and every server round trip goes to the conditions repository held by RepositoryManager. The id
 * cache, the sync gate and the refusal to create come from ForeignContentRepository.
 * updateBlocking refreshes lastModifiedAt, stores full and snippet JSON under the item's local id,
 * and broadcasts the stored result. Merge strategies and delete priority are also forwarded, so
 * conflicts are handled as for ordinary conditions.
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
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder

internal class ForeignConditionsRepository(
    oa: OAX,
    syncLogger: Logger,
) : ForeignContentRepository<Condition>(oa, Repository.Type.FOREIGN_CONDITIONS, RepositoryManager.StringSetSyncSetting.FOREIGN_CONDITIONS_ID_CACHE, syncLogger) {
    override val objectClass: Class<Condition> get() {
        return Condition::class.java
    }

    /**
     * Returns null without writing when the item has no local id, is not syncable, or its id
     * resolves to a Repository.Type other than this one. Ordinary conditions therefore cannot be
     * stored through this repository.
     */
    override fun updateBlocking(item: Condition): Condition? {
        val localId = item.getLocalId() ?: return null
        return if (!SyncUtils.isSyncable(item) || Type.fromId(item.id) != type) null
        else {
            // One timestamp is set, and only on lastModifiedAt. The rest of meta and its timestamp
            // block is copied from the item through safeBuilder, which is called even when those
            // values are null.
            val now = TimestampUtils.iso8601Timestamp()
            val condition = item.newBuilder()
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

            syncEngine.update(
                localId,
                dbJson.asJson(condition),
                dbJson.asSnippetJson(condition),
            )
                ?.let { dbJson.fromJson(it, Condition::class.java) }
                ?.also {
                    // Runs only when syncEngine.update returned JSON, and uses the ids read from
                    // the stored object.
                    sendUpdateBroadcast(it.getLocalId(), it.backendId)
                }
        }
    }

    override fun updateObjectOnServer(id: String, json: ObjectNode, patches: List<SyncPatch>, timestamp: String): SyncData<ResultObject> {
        return RepositoryManager.instance(oa.context).conditions.updateObjectOnServer(id, json, patches, timestamp)
    }

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        return RepositoryManager.instance(oa.context).conditions.fetchObjectsFromServer(ids)
    }

    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        return RepositoryManager.instance(oa.context).conditions.deleteObjectOnServer(id, json)
    }

    override fun prioritizeLocalDeletesOverRemoteUpdates(): Boolean {
        return RepositoryManager.instance(oa.context).conditions.prioritizeLocalDeletesOverRemoteUpdates()
    }

    override fun mergeStrategies(): Map<String, MergeStrategy> {
        return RepositoryManager.instance(oa.context).conditions.mergeStrategies()
    }
}
