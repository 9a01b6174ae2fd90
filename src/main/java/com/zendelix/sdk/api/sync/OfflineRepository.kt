package com.zendelix.sdk.api.sync

import android.os.Bundle
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.ooi.Timestamp
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder
import java.io.IOException

/**
 * Repository for offline stored objects and their blob data (images, audio, documents).
 * Nothing of it is synced to the server.
 */
public class OfflineRepository(
    oa: OAX,
    syncLogger: Logger
) : Repository<OoiDetailed>(oa, Repository.Type.OFFLINE, syncLogger) {

    override val objectClass: Class<OoiDetailed>
        get() = OoiDetailed::class.java

    /**
     * Only items that are non-null and pass their own validity check may enter the offline store.
     */
    override fun isSyncable(item: OoiDetailed?): Boolean {
        return item != null && item.isValid()
    }

    /**
     * Null means not loaded yet; the hasOffline* checks then fill all three sets through
     * refreshCachedIds(), while reset() and safeReset() set them back to null.
     */
    private var offlineImageIds: MutableSet<String>? = null
    private var offlineAudioIds: MutableSet<String>? = null
    private var offlineDocumentIds: MutableSet<String>? = null

    override fun syncShouldStart(syncTrigger: SyncTrigger): Boolean {
        return true
    }

    override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        // Offline objects are never created on the server
        return SyncData(
            null, ContinueWithObjectError(false))
    }

    /**
     * Nothing is sent to a server here, so queued entries are dropped without reporting an error.
     */
    override fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>
    ): SyncError? {
        return null
    }

    override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String
    ): SyncData<ResultObject> {
        // Offline objects are never updated on the server
        return SyncData(
            null, ContinueWithObjectError(false))
    }

    /**
     * No server holds offline objects, so fetches return empty lists with no error, and the sync
     * finds nothing to merge or remove.
     */
    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        return SyncData(
            emptyList(), null)
    }

    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        return SyncData(
            emptyList(), null)
    }

    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        // Offline objects are never deleted on the server
        return SyncData(
            null, ContinueWithObjectError(false))
    }

    override fun supportsImages(): Boolean {
        return false
    }

    /**
     * The blob id sets are reloaded after every sync, whether or not it failed, so the hasOffline*
     * checks match the current blob store.
     */
    override fun syncDidFinish(pid: Int, syncTrigger: SyncTrigger, syncError: SyncError?) {
        super.syncDidFinish(pid, syncTrigger, syncError)

        @Suppress("LeakingThis")
        refreshCachedIds()
    }

    /**
     * Each stored id is widened with its matching local or backend ids, in two passes: local ids
     * yield backend ids, then every backend id (new ones included) yields all its local ids. A
     * lookup by either form of id therefore finds the item.
     */
    override fun loadCachedIds(): MutableSet<String> {
        val cachedIds = super.loadCachedIds().toMutableSet()

        val localIdMap = RepositoryManager.instance(oa.context).mapLocalIdsToBackendIds(cachedIds)
        cachedIds += localIdMap.filterValues { it != null }.values

        val backendIdsMap = RepositoryManager.instance(oa.context).mapBackendIdsToLocalIds(cachedIds)
        cachedIds += backendIdsMap.filterValues { it != null }.values.flatten()

        return cachedIds
    }

    /**
     * Returns `true` if there is offline image data cached for the given id
     */
    fun hasOfflineImageId(imageId: String): Boolean {
        // This lazy load runs outside the lock, so two callers may both refresh;
        // refreshCachedIds() is synchronized, which keeps the refreshes from overlapping.
        if (offlineImageIds == null) {
            refreshCachedIds()
        }

        return offlineImageIds?.contains(imageId) == true
    }

    /**
     * Returns `true` if there is offline audio data cached for the given id
     */
    fun hasOfflineAudioId(audioId: String): Boolean {
        if (offlineAudioIds == null) {
            refreshCachedIds()
        }

        return offlineAudioIds?.contains(audioId) == true
    }

    /**
     * Returns `true` if there is offline document data cached for the given id
     */
    fun hasOfflineDocumentId(documentId: String): Boolean {
        if (offlineDocumentIds == null) {
            refreshCachedIds()
        }

        return offlineDocumentIds?.contains(documentId) == true
    }

    /**
     * The base ids are refreshed before the three blob sets are replaced, each with a fresh copy
     * of the engine's ids for its key.
     */
    @Synchronized
    override fun refreshCachedIds() {
        super.refreshCachedIds()
        offlineImageIds = syncEngine.getBlobIdsForKey(BLOB_KEY_IMAGE_DATA).toMutableSet()
        offlineAudioIds = syncEngine.getBlobIdsForKey(BLOB_KEY_AUDIO_DATA).toMutableSet()
        offlineDocumentIds = syncEngine.getBlobIdsForKey(BLOB_KEY_DOCUMENT_DATA).toMutableSet()
    }

    /** @suppress */
    override fun reset() {
        // Clearing the sets forces a reload from the blob store on the next hasOffline* call.
        super.reset()
        offlineImageIds = null
        offlineAudioIds = null
        offlineDocumentIds = null
    }

    /** @suppress */
    override fun safeReset() {
        super.safeReset()
        offlineImageIds = null
        offlineAudioIds = null
        offlineDocumentIds = null
    }

    //region Disable standard repo operations

    override fun newItem(args: Bundle?): OoiDetailed {
        val repoName = OfflineRepository::class.java.simpleName
        syncLogger.e(repoName, "${type.identifier}: newItem() is not available for this repository")
        throw UnsupportedOperationException("newItem() is not available for this repository")
    }

    /**
     * Checking both the local and the backend id stops the same object being stored twice under
     * either id.
     */
    override fun create(item: OoiDetailed): BaseRequest<OoiDetailed>? {
        // Only valid items that are neither stored yet nor unsynced content are created
        return if (item.isValid()
            && !hasId(item.getLocalId())
            && !hasId(item.getBackendId())
            && !RepositoryManager.instance(oa.context).utils().isUnsyncedContent(item)
        ) {
            super.create(item)
        } else null
    }

    /**
     * Not supported by the offline repository.
     */
    override fun update(item: OoiDetailed): BaseRequest<OoiDetailed>? {
        val repoName = OfflineRepository::class.java.simpleName
        syncLogger.e(repoName, "${type.identifier}: update() is not supported for this repository")
        throw UnsupportedOperationException("update() is not supported for this repository")
    }

    //endregion

    //region Blocking operations

    /**
     * Not supported by the offline repository.
     */
    override fun updateBlocking(item: OoiDetailed): OoiDetailed? {
        throw UnsupportedOperationException("update() is not supported for this repository")
    }

    override fun createBlocking(item: OoiDetailed): OoiDetailed? {
        val currentDate = TimestampUtils.iso8601Timestamp()
        val localId = item.getLocalId()
        val backendId = item.getBackendId()

        // Only a copy that has an offline local id and a real, non-local backend id is stored; in
        // every other case null is returned.
        if (Type.fromId(localId) == Type.OFFLINE && backendId != null && !SyncUtils.isLocalId(backendId)) {
            val itemJson = dbJson.asJson(item)
            val itemSnippetJson = dbJson.asSnippetJson(item)

            // The stored JSON carries the offline local id and the backend id, so the same object
            // can be found under either id.
            itemJson.put("localId", localId)
            itemSnippetJson.put("localId", localId)
            itemJson.put("id", backendId)
            itemSnippetJson.put("id", backendId)

            return syncEngine.create(
                null,
                itemJson,
                itemSnippetJson,
                currentDate
            )?.let {
                // The id caches are refreshed before the broadcast, so a receiver that checks
                // hasId() already sees the new item.
                refreshCachedIds()
                sendCreateBroadcast(localId, backendId)
                dbJson.fromJson(it, OoiDetailed::class.java)
            }
        }

        return null
    }

    //endregion

    /**
     * Creates a new [Document] object with a new local id. The [Document] contains the same [Meta.localUri]
     * that has been passed in to this method.
     */
    fun newDocument(documentUri: String?, parentId: String?): Document {
        // Id and local id get the same generated value, so the object stays addressable before it
        // has any backend id.
        val uniqueId = SyncEngine.generateId(type)
        return Document.builder()
            .id(uniqueId)
            .localId(uniqueId)
            .localUri(documentUri)
            .parentId(parentId)
            .build()
    }

    /**
     * Creates a new [Image] object with a new local id. The [Image] contains the same [Meta.localUri]
     * that has been passed in to this method.
     */
    fun newImage(imageUri: String?, parentId: String?): Image {
        val uniqueId = SyncEngine.generateId(type)
        return Image.builder()
            .id(uniqueId)
            .localId(uniqueId)
            .localUri(imageUri)
            .parentId(parentId)
            .build()
    }

    /**
     * Stores the content behind the local uri of a document as a blob
     *
     * @param document the document containing the local uri for the document content.
     *
     * @return a [BaseRequest] that resolves to the document without its local uri, or to null if it could not be stored.
     */
    fun createDocument(document: Document): BaseRequest<Document>? {
        // Without a local uri there is no content to store, so no request is made.
        val documentUri = document.localUri ?: return null

        if (!SyncUtils.isSyncable(document)) {
            return null
        }

        return oa.util().block {
            // The backend id is used as the blob id. A missing backend id, parent id or stream
            // makes the request resolve to null.
            val localId = document.getBackendId()
            val parentId = document.parentId

            val objectMapper = ObjectMappers.getSharedValidatingMapper()

            try {
                val currentDate = TimestampUtils.iso8601Timestamp()
                val stream = oa.context.contentResolver.openInputStream(documentUri)

                // The returned copy gets fresh created and modified timestamps and loses its local
                // uri, since its content now lives in the blob store.
                val updatedDocument = document.newBuilder()
                    .meta(
                        document.meta.safeBuilder()
                            .timestamp(
                                Timestamp.builder()
                                    .createdAt(currentDate)
                                    .lastModifiedAt(currentDate)
                                    .build()
                            )
                            .build()
                    ).clearLocalUri()
                    .build()

                stream.use {
                    if (stream != null && parentId != null && localId != null) {
                        val blobObject = objectMapper.createObjectNode()

                        // The blob is stored with an empty JSON object and the document's content read
                        // from the stream.
                        if (syncEngine.createBlob(localId, BLOB_KEY_DOCUMENT_DATA, parentId, blobObject, stream)) {
                            updatedDocument
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * Stores the content behind the local uri of an image as a blob (audio data if the image has an audio file)
     *
     * @param image the image containing the local uri for the image content.
     *
     * @return a [BaseRequest] that resolves to the image without its local uri, or to null if it could not be stored.
     */
    fun createImage(image: Image): BaseRequest<Image>? {
        val imageUri = image.localUri

        if (!SyncUtils.isSyncable(image) || imageUri == null) return null

        return oa.util().block {
            val localId = image.getBackendId()
            val parentId = image.parentId

            val objectMapper = ObjectMappers.getSharedValidatingMapper()

            try {
                val currentDate = TimestampUtils.iso8601Timestamp()
                val stream = oa.context.contentResolver.openInputStream(imageUri)

                val updatedImage = image.newBuilder()
                    .meta(
                        image.meta.safeBuilder()
                            .timestamp(
                                Timestamp.builder()
                                    .createdAt(currentDate)
                                    .lastModifiedAt(currentDate)
                                    .build()
                            )
                            .build()
                    ).clearLocalUri()
                    .build()

                // An image with an audio file is stored under the audio key, so
                // hasOfflineAudioId() finds it and hasOfflineImageId() does not.
                val blobKey = if (image.audioInfo?.audioFile != null) {
                    BLOB_KEY_AUDIO_DATA // audio data
                } else {
                    BLOB_KEY_IMAGE_DATA // image data
                }

                stream.use {
                    if (stream != null && parentId != null && localId != null) {
                        val blobObject = objectMapper.createObjectNode()

                        if (syncEngine.createBlob(localId, blobKey, parentId, blobObject, stream)) {
                            updatedImage
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }
    }

    companion object {
        /**
         * These keys name blob groups in the sync engine; changing a value hides blobs that were
         * stored under the old one.
         */
        const val BLOB_KEY_IMAGE_DATA = "image_data"
        const val BLOB_KEY_DOCUMENT_DATA = "document_data"

        const val BLOB_KEY_NAVIGATION = "navigation"
        const val METADATA_KEY_BLOB_NAVIGATION_PROFILE = "profile"
        const val METADATA_KEY_BLOB_NAVIGATION_SOURCES = "sources"
        const val METADATA_KEY_BLOB_NAVIGATION_SPEED = "speed"

        const val BLOB_KEY_AUDIO_DATA = "audio_data"
    }
}
