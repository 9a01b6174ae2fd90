/*
 * Synchronizes foreign basket data as a repository of type FOREIGN_BASKETS with its own id cache
 * setting. Every server fetch, update and delete, the merge strategies and the choice between
 * local deletes and remote updates are handed to the baskets repository from RepositoryManager.
 * Local updates are stamped with a new lastModifiedAt, written through the sync engine, parsed
 * back and broadcast.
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
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder

/**
 * Repository synchronizing foreign basket data.
 *
 * @suppress
 */
internal open class ForeignBasketsRepository(oa: OAX, syncLogger: Logger) :
    ForeignContentRepository<Basket>(
        oa,
        Repository.Type.FOREIGN_BASKETS,
        RepositoryManager.StringSetSyncSetting.FOREIGN_BASKETS_ID_CACHE,
        syncLogger
    ) {

    override val objectClass: Class<Basket>
        get() = Basket::class.java

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> =
        RepositoryManager.instance(oa.context).baskets.fetchObjectsFromServer(ids)

    override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String
    ): SyncData<ResultObject> = RepositoryManager.instance(oa.context).baskets
        .updateObjectOnServer(id, json, patches, timestamp)

    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> =
        RepositoryManager.instance(oa.context).baskets.deleteObjectOnServer(
            id,
            json
        )

    override fun mergeStrategies(): Map<String, MergeStrategy> =
        RepositoryManager.instance(oa.context).baskets.mergeStrategies()

    override fun prioritizeLocalDeletesOverRemoteUpdates(): Boolean =
        RepositoryManager.instance(oa.context).baskets.prioritizeLocalDeletesOverRemoteUpdates()

    override fun createBlocking(item: Basket): Basket? {
        return null
    }

    override fun updateBlocking(item: Basket): Basket? {
        val localId = item.getLocalId()
        // Gives up with null unless the item has a local id, passes SyncUtils.isSyncable, and its
        // id maps through Repository.Type.fromId to this repository's type, so items of other
        // repositories are rejected here.
        if (localId == null || !SyncUtils.isSyncable(item) || Repository.Type.fromId(item.id) != type) {
            return null
        }

        // Builds a new item whose meta timestamp has lastModifiedAt set to the current ISO 8601
        // time.
        val newItem =
            item.newBuilder()
                .meta(
                    item.meta.safeBuilder()
                        .timestamp(
                            item.meta?.timestamp.safeBuilder()
                                .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                .build()
                        )
                        .build()
                )
                .build()

        // Writes both the full JSON and the snippet JSON under the local id; a null result from
        // the engine makes the method return null.
        val resultJson = syncEngine.update(
            localId,
            dbJson.asJson(newItem),
            dbJson.asSnippetJson(newItem)
        )

        // The broadcast runs only when the engine result parses to a Basket, and it uses that
        // parsed item's ids rather than the input's.
        return resultJson?.let { dbJson.fromJson(it, Basket::class.java) }?.also {
            sendUpdateBroadcast(it.getLocalId(), it.getBackendId())
        }
    }
}
