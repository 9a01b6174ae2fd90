/*
 * Edits gastronomies written by other authors. It uses the inherited id cache and sync gate, and
 * it forwards every server call, merge strategy and delete-priority question to the gastronomies
 * repository from RepositoryManager. updateBlocking refreshes lastModifiedAt and stores full and
 * snippet JSON under the local id. It differs from the other foreign repositories in one way: when
 * foreign content sync is disabled, it also resets the workflow state.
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
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder
import app.resids.ResourceIds

internal class ForeignGastronomiesRepository(
    oa: OAX,
    syncLogger: Logger,
) : ForeignContentRepository<Gastronomy>(oa, Repository.Type.FOREIGN_GASTRONOMIES, RepositoryManager.StringSetSyncSetting.FOREIGN_GASTROS_ID_CACHE, syncLogger) {
    override val objectClass: Class<Gastronomy> get() {
        return Gastronomy::class.java
    }

    /**
     * Gives null without writing when there is no local id, the item is not syncable, or its id
     * maps to a different Repository.Type.
     */
    override fun updateBlocking(item: Gastronomy): Gastronomy? {
        val localId = item.getLocalId() ?: return null
        return if (!SyncUtils.isSyncable(item) || Type.fromId(item.id) != type) null
        else {
            val now = TimestampUtils.iso8601Timestamp()
            val gastronomy = item.newBuilder()
                .meta(
                    item.meta.safeBuilder()
                        .apply {
                            // While foreign content sync is disabled, the edited gastronomy's
                            // workflow is set to NEW. With sync enabled, the existing workflow is
                            // kept.
                            if (!oa.context.resources.getBoolean(ResourceIds.foreignContentSyncEnabled))
                                workflow(Meta.WorkflowState.NEW)
                        }
                        .timestamp(
                            item.meta?.timestamp.safeBuilder()
                                .lastModifiedAt(now)
                                .build()
                        )
                        .build()
                )
                .build()

            // The method returns what the engine stored, parsed back into a Gastronomy, rather
            // than the built object. A null from the engine skips both the parse and the
            // broadcast.
            syncEngine.update(
                localId,
                dbJson.asJson(gastronomy),
                dbJson.asSnippetJson(gastronomy),
            )
                ?.let { dbJson.fromJson(it, Gastronomy::class.java) }
                ?.also {
                    // The broadcast carries the local and backend ids of the stored gastronomy.
                    sendUpdateBroadcast(it.getLocalId(), it.backendId)
                }
        }
    }

    override fun updateObjectOnServer(id: String, json: ObjectNode, patches: List<SyncPatch>, timestamp: String): SyncData<ResultObject> {
        return RepositoryManager.instance(oa.context).gastronomies.updateObjectOnServer(id, json, patches, timestamp)
    }

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        return RepositoryManager.instance(oa.context).gastronomies.fetchObjectsFromServer(ids)
    }

    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        return RepositoryManager.instance(oa.context).gastronomies.deleteObjectOnServer(id, json)
    }

    override fun prioritizeLocalDeletesOverRemoteUpdates(): Boolean {
        return RepositoryManager.instance(oa.context).gastronomies.prioritizeLocalDeletesOverRemoteUpdates()
    }

    override fun mergeStrategies(): Map<String, MergeStrategy> {
        return RepositoryManager.instance(oa.context).gastronomies.mergeStrategies()
    }
}
