/*
 * Keeps image objects in the local sync store and pushes them to the server, holding each image's
 * file bytes as a sync-engine blob under BLOB_KEY_IMAGE_DATA apart from the JSON record. A caller
 * builds an image with newItem from a content URI, and createBlocking copies that stream into the
 * blob before it inserts the record. Later createObjectOnServer reads the blob back,
 * Base64-encodes it and uploads it. Updates and deletes go to the synchronization API, and every
 * server result passes through RepositoryHelper. Reads page through query-driven id blocks and
 * then load contents for each chunk of ids.
 */
package com.zendelix.sdk.api.sync

import android.net.Uri
import android.os.Bundle
import android.util.Base64
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.sdk.utils.LruMemoryCache
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder
import java.io.IOException
import java.io.InputStream

/**
 * A repository class for [Image]s.
 *
 * @exclude
 */
internal class ImagesRepository internal constructor(
    oa: OAX,
    syncLogger: Logger
) : Repository<Image>(
    oa,
    Repository.Type.IMAGES,
    syncLogger
) {

    /**
     * Maps a generated image id to the URI string handed to newItem. Only newItem writes it and
     * only getCachedUriForId reads it, so once more than 100 ids are added the oldest entries can
     * be evicted and lookups for them return null.
     */
    private val lruUriCache = LruMemoryCache<String, String>(100)

    override fun supportsImages(): Boolean {
        return false
    }

    override fun shouldCacheIdsInMemory(): Boolean {
        return true
    }

    override val objectClass: Class<Image> get() {
        return Image::class.java
    }

    /**
     * Without a local file URI there is no data to store, so no request is built and the caller
     * gets null instead of a request.
     */
    override fun create(item: Image): BaseRequest<Image>? {
        return if (item.localUri != null) {
            super.create(item)
        } else {
            // We don't support creating an image without a file
            null
        }
    }

    /**
     * Returns null when the image has no localUri, is not syncable, its stream cannot be opened,
     * or storing the blob fails. Otherwise it returns the record as read back from the sync
     * engine.
     */
    override fun createBlocking(item: Image): Image? {
        // Create the image, store the file data, and return the new image

        val localUri = item.localUri ?: return null
        if (!SyncUtils.isSyncable(item)) {
            return null
        }

        var newImage: Image? = null

        var imageInputStream: InputStream? = null

        try {
            val timestamp = TimestampUtils.iso8601Timestamp()

            val localMetaBuilder = item.meta.safeBuilder()
            val localTimestampBuilder = item.meta?.timestamp.safeBuilder()

            imageInputStream = oa.context.contentResolver.openInputStream(localUri)
            if (imageInputStream == null) {
                return null
            }

            // createdAt and lastModifiedAt get the same fresh timestamp. The device URI is cleared
            // because the file content now lives in the blob, not in the stored JSON.
            val localImage = item.newBuilder()
                .meta(localMetaBuilder.timestamp(localTimestampBuilder.createdAt(timestamp).lastModifiedAt(timestamp).build()).build())
                .clearLocalUri()
                .build()

            // The blob is written under item.id before the record exists, with an empty JSON
            // object as its metadata. If this step fails, nothing has been inserted yet, so there
            // is nothing to roll back.
            if (!syncEngine.createBlob(
                    item.id, BLOB_KEY_IMAGE_DATA, item.id,
                    ObjectMappers.getSharedValidatingMapper().createObjectNode(), imageInputStream
                )
            ) {
                return null
            }

            // The new record gets the same timestamp that was written into its meta, so the stored
            // times match.
            val newJson = syncEngine.create(
                null,
                dbJson.asJson(localImage),
                dbJson.asSnippetJson(localImage),
                timestamp
            )

            newImage = newJson?.let { dbJson.fromJson(it, Image::class.java) }

            if (newImage != null) {
                // Ids are cached in memory for this repository (see shouldCacheIdsInMemory), so
                // the cache is refreshed before the creation is broadcast.
                refreshCachedIds()
                sendCreateBroadcast(newImage.getLocalId(), newImage.backendId)
            } else {
                // Create failed, delete the data blob
                syncEngine.deleteBlob(localImage.id, BLOB_KEY_IMAGE_DATA)
            }
        } catch (e: IOException) {
            // An I/O failure removes any partly stored blob for this id. The method then returns
            // null, because newImage is only assigned after the engine create call.
            syncEngine.deleteBlob(item.id, BLOB_KEY_IMAGE_DATA)
            e.printStackTrace()
        }

        return newImage
    }

    /**
     * The generated id doubles as the local id. With null args the image carries only these ids;
     * parent and URI stay null.
     */
    override fun newItem(args: Bundle?): Image {
        val id = SyncEngine.generateId(type)
        val builder = Image.builder()
            .id(id)
            .localId(id) // Set localId to id (the ID from the newly generated image)

        val parentId = args?.getString(ARG_PARENT_ID)

        var localUri: String? = null

        args?.getString(ARG_IMAGE_URI)?.let { imageUri ->
            localUri = imageUri
            lruUriCache.put(id, imageUri)
        }

        return builder
            .parentId(parentId)
            .localUri(localUri)
            .build()
    }

    /**
     * Returns null for an image with no local id, one that is not syncable, or when the engine
     * update returns nothing. Only lastModifiedAt is renewed; createdAt stays as it was.
     */
    override fun updateBlocking(item: Image): Image? {
        val localId = item.getLocalId() ?: return null
        if (!SyncUtils.isSyncable(item)) {
            return null
        }

        val newMetaBuilder = item.meta.safeBuilder()
        val newTimestampBuilder = item.meta?.timestamp.safeBuilder()

        val timestamp = TimestampUtils.iso8601Timestamp()

        val newImage = item.newBuilder()
            .meta(newMetaBuilder.timestamp(newTimestampBuilder.lastModifiedAt(timestamp).build()).build())
            .build()

        val newJSON = syncEngine.update(localId, dbJson.asJson(newImage), dbJson.asSnippetJson(newImage))
        val updatedImage = newJSON?.let { dbJson.fromJson(it, Image::class.java) }

        // Listeners hear only about a successful update. The false flag here differs from the true
        // passed after a server upload.
        updatedImage?.let {
            sendUpdateBroadcast(it.getLocalId(), it.backendId)
            RepositoryManager.instance(oa.context).notifyUpdatedImages(CollectionUtils.wrap(it), false)
        }

        return updatedImage
    }

    fun getCachedUriForId(id: String): String? {
        return lruUriCache.get(id)
    }

    /**
     * An empty input fails at once with NoResultException, without running the block. Images with
     * neither a local nor a resolvable backend id are dropped, and if none remain the block
     * throws.
     */
    fun createOrUpdateImages(images: Collection<Image>): BaseRequest<Unit> {
        if (images.isEmpty()) {
            return RequestFactory.createResultRequest(NoResultException("images are empty"))
        }

        return oa.util().block {
            val localImageMap = mutableMapOf<String, Image>()

            images.forEach { image ->
                var localId = image.getLocalId()
                val backendId = image.backendId

                // An image known only by its backend id is linked to the local record through the
                // engine's id mapping.
                if (localId == null && backendId != null) {
                    localId = syncEngine.mapBackendIdToLocalId(backendId)
                }

                if (localId != null) {
                    // The map is keyed by local id, so when two inputs share a local id the later
                    // one wins.
                    localImageMap[localId] = image.newBuilder().localId(localId).build()
                }
            }

            if (localImageMap.isEmpty()) {
                throw NoResultException("local images are empty")
            }

            val localIdToBackendIdMap = syncEngine.mapLocalIdsToBackendIds(ArrayList(localImageMap.keys))
            // Each image is routed by its mapped backend id: null means create; a backend id equal
            // to the local id, or one that is not local-format, means update. A differing
            // local-format id is skipped. All writes run inside one engine batch.
            syncEngine.inBatch {
                localIdToBackendIdMap.forEach { (localId, backendId) ->
                    val localImage = localImageMap[localId] ?: return@forEach
                    if (backendId == null) {
                        createBlocking(localImage)
                    } else if (backendId == localId) {
                        updateBlocking(localImage)
                    } else if (!SyncUtils.isLocalId(backendId)) {
                        updateBlocking(localImage)
                    }
                }
            }
        }
    }

    /**
     * Load images from this repository.
     */
    fun loadImages(query: ImagesRepositoryQuery): PageableRequest<Image> {
        return loadImages(query, null)
    }

    /**
     * The pager takes its total from query.mCount. For each skip/limit window it loads ids through
     * a block query, then loads the full images for each chunk of those local ids. The same
     * caching options apply to both steps.
     */
    fun loadImages(query: ImagesRepositoryQuery, cachingOptions: CachingOptions?): PageableRequest<Image> {
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { localIdChunk -> oa.contents().loadImages(localIdChunk, cachingOptions) },
            { skip, limit ->
                val blockQuery = query.newBlockQuery(skip, limit)
                loadIds(blockQuery, cachingOptions)
            }
        )
    }

    /**
     * Load image snippets from this repository.
     */
    fun loadImageSnippet(query: ImagesRepositoryQuery): PageableRequest<ImageSnippet> {
        // Delegates with no caching options.
        return loadImageSnippets(query, null)
    }

    /**
     * Same paging scheme as loadImages, but each chunk of ids resolves to snippets instead of full
     * images.
     */
    fun loadImageSnippets(query: ImagesRepositoryQuery, cachingOptions: CachingOptions?): PageableRequest<ImageSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { localIdChunk -> oa.contents().loadImageSnippets(localIdChunk, cachingOptions) },
            { skip, limit ->
                val blockQuery = query.newBlockQuery(skip, limit)
                loadIds(blockQuery, cachingOptions)
            }
        )
    }

    /**
     * The given ids are first resolved to local ids. If the engine delete of those objects and
     * their media reports failure, the method returns an empty list and sends no broadcast.
     */
    override fun deleteByIdsBlocking(ids: Collection<String>): List<String> {
        var localIdsToDelete = findMatchingLocalIdsBlocking(ids)

        val deleteResult = syncEngine.deleteObjectsAndRelatedMedia(localIdsToDelete)

        localIdsToDelete = if (deleteResult) {
            // Clean up our cached IDs
            refreshCachedIds()

            // Map local IDs to backend IDs
            val localIdToBackendIdMap = syncEngine.mapLocalIdsToBackendIds(localIdsToDelete)

            // Remove mappings without IDs
            val backendIdMap = localIdToBackendIdMap.filterValues { it != null }

            // Broadcast the delete action
            localIdsToDelete.toMutableSet().apply {
                // The broadcast carries local ids plus backend ids. Because this is a set, an id
                // that serves as both is sent only once.
                addAll(backendIdMap.values.filterNotNull())
            }.toTypedArray().also { sendDeleteBroadcast(*it) }

            RepositoryManager.instance(oa.context).notifyDeletedImages(backendIdMap, false)

            // Only local ids are returned, even though backend ids were broadcast.
            localIdsToDelete
        } else {
            emptyList()
        }

        return localIdsToDelete
    }

    /**
     * See base class implementation for details.
     */
    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        // Downloads full image objects for the given ids, and RepositoryHelper converts the API
        // result into sync results.
        val answer = oa.communityX().synchronization().loadImages(ids).syncResult()
        return RepositoryHelper.handleFetchObjectsOoiListResult(this, answer)
    }

    /**
     * See base class implementation for details.
     */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        // Fetches every image id on the server for the engine to compare against its local store.
        val answer = oa.communityX().synchronization().loadImageIds().syncResult()
        return RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this, answer)
    }

    /**
     * See base class implementation for details.
     */
    override fun generateSuggestions(
        response: IdListResponse,
        repositoryQuery: RepositoryQuery
    ): List<FilterSuggestion> {
        // Builds category filter suggestions from the id list response for the given query.
        return FilterSuggestionGenerator.generateCategorySuggestions(
            syncEngine,
            response,
            repositoryQuery
        )
    }

    /**
     * See base class implementation for details.
     */
    override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        // Don't upload images if the user only wants to upload with WiFi
        if (!RepositoryManager.instance(oa.context).get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA)) {
            // When the mobile-data setting is off and no WiFi is available, this object is skipped
            // with a continuing error instead of being uploaded.
            if (!ConnectivityHelper.isWifiAvailable(oa.context)) {
                return SyncData(null, ContinueWithObjectError(false))
            }
        }

        // Convert the input json to an Image object
        val image = dbJson.fromJson(json, Image::class.java, true)

        // Unparsable or unsyncable JSON is logged and skipped without any call to the server.
        if (image == null || !isSyncable(image)) {
            syncLogger.e(
                ImagesRepository::class.java.simpleName,
                "createImageOnServer: error converting json to Image object"
            )
            return SyncData(null, ContinueWithObjectError(false))
        }

        // Check if the object belongs to the user
        val belongsToUserResult = RepositoryHelper.checkObjectBelongsToUser(this, image)
        // A non-null result from the ownership check ends the upload and is returned as is.
        if (belongsToUserResult != null) {
            return belongsToUserResult
        }

        val localId = image.getLocalId() ?: run {
            syncLogger.e(
                ImagesRepository::class.java.simpleName,
                "createImageOnServer: error converted Image object has no localId"
            )
            return SyncData(null, ContinueWithObjectError(false))
        }

        // Load the blob data
        val blob = syncEngine.getBlob(localId, BLOB_KEY_IMAGE_DATA)

        // Load the image data
        val imageData = blob?.let {
            // The blob stores a data URI, and its bytes are read through the content resolver. A
            // missing blob or failed read yields null and skips the image.
            StreamUtils.getBytesFromUri(oa.context, Uri.parse(it.dataUri))
        }

        if (imageData == null) {
            syncLogger.e(
                ImagesRepository::class.java.simpleName,
                "createImageOnServer: error: missing imageData for converted Image object"
            )
            return SyncData(null, ContinueWithObjectError(false))
        }

        // Prepare the image properties for upload
        val imageValuesForUpload = image.newBuilder()
            .id(null)
            .clearLocalId()
            .set("data", Base64.encodeToString(imageData, Base64.DEFAULT))
            .set("mimeType", "image/jpeg")
            .relations(HashSet())
            .meta(
                image.meta.safeBuilder()
                    .externalInfo(
                        IdObject.builder().id(localId).build() as IdObject
                    )
                    .build()
            )

        // The relation check uses the original image, so an image with neither the profile nor the
        // background relation is uploaded as a gallery image. The profile and background relations
        // themselves are not copied to the upload.
        if (!image.hasRelation(ImageSnippet.Relation.IS_PROFILE) &&
            !image.hasRelation(ImageSnippet.Relation.IS_BACKGROUND)
        ) {
            imageValuesForUpload.addRelation(ImageSnippet.Relation.IS_GALLERY)
        }

        // Send the image to the server
        val uploadJson = SyncUtils.asUploadJson(imageValuesForUpload.build())

        val result = oa.communityX().synchronization().createImage(uploadJson).syncResult()

        // The ApiException may be the failure itself or its cause, and both are checked.
        val resultError = (result.exceptionOrNull() as? ApiException) ?: (result.exceptionOrNull()?.cause as? ApiException)

        // A server message containing NO_IMAGE_DATA or CONTENT_SAVE is returned with that message,
        // before the generic result handling runs.
        if (resultError?.message?.contains("NO_IMAGE_DATA") == true ||
            resultError?.message?.contains("CONTENT_SAVE") == true
        ) {
            syncLogger.e(ImagesRepository::class.java.simpleName, "createImageOnServer: API error: ${resultError.message}")
            return SyncData(null, ContinueWithObjectError(false, resultError.message))
        }

        val syncData = RepositoryHelper.handleCreateObjectResult(this, null, result)

        // Notify change
        if (result.isSuccess) {
            // The server copy is re-tagged with the local id so listeners can match it to the
            // stored record. The true flag marks it as server-originated.
            result.getOrNull()?.let { image ->
                RepositoryManager.instance(oa.context).notifyUpdatedImages(
                    CollectionUtils.wrap(image.newBuilder().localId(localId).build()),
                    true
                )
            }
        }

        return syncData
    }

    /**
     * See base class implementation for details.
     */
    override fun updateObjectOnServer(id: String, json: ObjectNode, patches: List<SyncPatch>, timestamp: String): SyncData<ResultObject> {
        // Unlike createObjectOnServer, parsing here omits the extra flag and performs no WiFi or
        // ownership check before uploading.
        val image = dbJson.fromJson(json, Image::class.java)

        if (image == null || !isSyncable(image)) {
            syncLogger.e(
                ImagesRepository::class.java.simpleName,
                "updateObjectOnServer(id=$id): image is not valid: $json"
            )
            return SyncData(null, ContinueWithObjectError(false))
        }

        // Prepare the Image for upload without local id, relations and external info
        val uploadJson = SyncUtils.asUploadJson(
            image.newBuilder()
                .clearLocalId()
                .relations(setOf())
                .meta(
                    image.meta.safeBuilder()
                        .externalInfo(null)
                        .build()
                )
                .build()
        )

        val result = oa.communityX().synchronization().updateImage(id, uploadJson).syncResult()

        return RepositoryHelper.handleUpdateObjectResult(this, id, null, result)
    }

    /**
     * See base class implementation for details.
     */
    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        // Deletes by server id and lets RepositoryHelper turn the outcome into a delete result.
        val result = oa.communityX().synchronization().deleteImage(id).syncResult()
        return RepositoryHelper.handleDeleteObjectResult(this, id, result)
    }

    /**
     * When a local delete conflicts with a server-side update, the delete is kept.
     */
    override fun prioritizeLocalDeletesOverRemoteUpdates(): Boolean {
        return true
    }

    /**
     * Images have no custom queue work, so every queue is reported without error.
     */
    override fun handleQueue(syncOrder: SyncEngineQueueStore.Tag, key: String, objects: List<ObjectNode>): SyncError? {
        // This implementation doesn't support custom queues
        return null
    }

    companion object {
        /**
         * Key shared by createBlocking, the rollback paths and createObjectOnServer to store and
         * read an image's file bytes.
         */
        const val BLOB_KEY_IMAGE_DATA = "image_data"

        /**
         * Argument for [newItem].
         *
         * Key for an URI string to the local image file from which the image will be uploaded.
         *
         * Example: content://media/external/images/media/29875
         *
         * Type: String
         */
        const val ARG_IMAGE_URI = "image_uri"

        /**
         * Argument for [newItem].
         *
         * Key for a string containing a parent ID for the Image.
         *
         * Type: String
         */
        const val ARG_PARENT_ID = "parent_id"
    }
}
