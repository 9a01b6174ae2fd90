/*
 * Keeps locally edited Image objects of the foreign-images repository type in sync. Every server
 * operation and merge setting is forwarded to the images repository held by the RepositoryManager
 * singleton, so this class shares its server logic. Local edits go through updateBlocking, which
 * stamps a new last-modified time, writes through the inherited syncEngine and decodes what was
 * stored. A successful write is announced by an update broadcast and by the manager's
 * updated-images notification.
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
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder

class ForeignImagesRepository(oa: OAX, syncLogger: Logger) :
    ForeignContentRepository<Image>(
        oa,
        Repository.Type.FOREIGN_IMAGES,
        RepositoryManager.StringSetSyncSetting.FOREIGN_POIS_ID_CACHE,
        syncLogger
    ) {

    /**
     * Gives the generic base the concrete Image class, since the type parameter is erased at
     * runtime.
     */
    override val objectClass: Class<Image>
        get() = Image::class.java

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        // Fetches reuse the images repository's server call, and the ids are passed on unchanged.
        return RepositoryManager.instance(oa.context).images.fetchObjectsFromServer(ids)
    }

    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        return RepositoryManager.instance(oa.context).images.deleteObjectOnServer(id, json)
    }

    override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String
    ): SyncData<ResultObject> {
        return RepositoryManager.instance(oa.context).images.updateObjectOnServer(id, json, patches, timestamp)
    }

    override fun prioritizeLocalDeletesOverRemoteUpdates(): Boolean {
        return RepositoryManager.instance(oa.context).images.prioritizeLocalDeletesOverRemoteUpdates()
    }

    override fun mergeStrategies(): Map<String, MergeStrategy> {
        return RepositoryManager.instance(oa.context).images.mergeStrategies()
    }

    override fun updateBlocking(item: Image): Image? {
        // The sync engine addresses rows by local id, so an item without one gets null before
        // anything is written.
        val localId = item.getLocalId()
            ?: return null
        // Items that SyncUtils rejects also yield null, and callers cannot tell this apart from a
        // missing id.
        if (!SyncUtils.isSyncable(item)) {
            return null
        }

        // Copies the existing meta and replaces only lastModifiedAt with the current ISO 8601
        // time, keeping the other timestamp fields; safeBuilder is called on nullable values here.
        val meta = item.meta
            .safeBuilder()
            .timestamp(item.meta?.timestamp.safeBuilder().lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
            .build()

        val updatedObj = item.newBuilder().meta(meta).build()
        val data = syncEngine.update(localId, dbJson.asJson(updatedObj), dbJson.asSnippetJson(updatedObj))
        // The result is decoded from the data the engine returns rather than taken from
        // updatedObj, and a null from the engine leaves it null.
        val returnObject = data?.let { dbJson.fromJson<Image>(it, Image::class.java) }

        if (returnObject != null) {
            sendUpdateBroadcast(returnObject.getLocalId(), returnObject.getBackendId())
            // The decoded image is wrapped into a one-element collection for the manager's
            // notification; the false flag is interpreted by notifyUpdatedImages.
            RepositoryManager.instance(oa.context).notifyUpdatedImages(
                CollectionUtils.wrap<Image>(returnObject),
                false
            )
        }

        return returnObject
    }
}
