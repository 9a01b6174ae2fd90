/*
 * Keeps document records whose file bytes live in a local blob and are uploaded once, below a
 * parent object, to the server. Local updates are refused, and server update, delete and fetch go
 * to RepositoryHelper's not-allowed handlers. newItem gives a document a generated id and
 * remembers its content uri. createBlocking copies that uri's bytes into a blob under
 * BLOB_KEY_DOCUMENT_DATA, then writes the record without the uri. Later createObjectOnServer reads
 * the blob back, base64-encodes it into an upload object, and matches the server reply by the
 * local id it placed in meta externalInfo.
 */
package com.zendelix.sdk.api.sync

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Base64
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.ooi.Timestamp
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.sdk.utils.LruMemoryCache
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder
import java.io.IOException
import java.io.InputStream

class DocumentsRepository(oa: OAX, syncLogger: Logger) : Repository<Document>(oa, Repository.Type.DOCUMENTS, syncLogger) {

    override val objectClass = Document::class.java

    /**
     * Maps each id made by newItem to the content uri string it was given. It is created with a
     * size of 100 and read through getCachedUriForId.
     */
    private val lruUriCache = LruMemoryCache<String, String>(100)

    override fun shouldCacheIdsInMemory(): Boolean = true

    override fun prioritizeLocalDeletesOverRemoteUpdates(): Boolean {
        return true
    }

    override fun newItem(args: Bundle?): Document {
        // One generated id is used as both id and local id, and it is also the key for the uri
        // cache.
        val newDocumentId = SyncEngine.generateId(type)
        val builder = Document
            .builder()
            .id(newDocumentId)
            .localId(newDocumentId)

        // Both arguments are optional. With a null Bundle the document gets no parent and no uri.
        // A given uri is written to localUri and url alike.
        val parentId: String? = args?.getString(ARG_PARENT_ID)
        val documentUri: String? = args?.getString(ARG_DOCUMENT_URI)
        if (documentUri != null) {
            lruUriCache.put(newDocumentId, documentUri)
        }

        return builder
            .parentId(parentId)
            .localUri(documentUri)
            .url(documentUri)
            .build()
    }

    /**
     * Not available on [DocumentsRepository]; throws an [UnsupportedOperationException].
     *
     * @param item The document object to be updated.
     */
    override fun update(item: Document): BaseRequest<Document> {
        // The call is logged as an error before the exception is thrown.
        syncLogger.e(DocumentsRepository::class.java.simpleName, "${type.identifier}: update() is not available for this repository")

        throw UnsupportedOperationException("update() is not available for this repository")
    }

    /**
     * Not available on [DocumentsRepository]; throws an [UnsupportedOperationException].
     *
     * @param item The document object to be updated.
     */
    override fun updateBlocking(item: Document): Document {
        throw UnsupportedOperationException("update() is not available for this repository")
    }

    /**
     * Returns `null` if the document doesn't have a local URI set yet.
     */
    override fun create(item: Document): BaseRequest<Document>? {
        // Without a local uri there is no data to store as a blob, so no request is built at all.
        if (item.localUri == null) {
            return null
        }

        return super.create(item)
    }

    override fun createBlocking(item: Document): Document? {
        var document: Document? = null
        // Records are only created for syncable items with a parent id. Every other case, and
        // every failure below, returns null.
        if (SyncUtils.isSyncable(item) && item.parentId != null) {
            val localUri = item.localUri ?: return null

            try {
                val timestamp = TimestampUtils.iso8601Timestamp()
                // The timestamp is taken once and used for both the record's meta and the engine
                // call. Opening the stream may also throw IOException, which the catch below
                // handles.
                val inputStream: InputStream = oa.context.contentResolver.openInputStream(localUri) ?: return null

                // Copy of the document without the local uri and with fresh timestamps
                val newTimestamp = Timestamp.builder().createdAt(timestamp).lastModifiedAt(timestamp).build()
                // The local uri is cleared because the bytes are copied into the blob below. The
                // blob is keyed by item.id, which updatedDocument keeps.
                val updatedDocument = item
                    .newBuilder()
                    .title(item.title)
                    .clearLocalUri()
                    .meta(item.meta.safeBuilder().timestamp(newTimestamp).build())
                    .build()

                // Create a blob from the uri data
                val result =
                    syncEngine.createBlob(
                        item.id,
                        BLOB_KEY_DOCUMENT_DATA,
                        item.id,
                        ObjectMappers.getSharedValidatingMapper().createObjectNode(),
                        inputStream
                    )

                // When createBlob reports false, nothing is written to the database and no blob
                // cleanup is attempted.
                if (!result) {
                    return null
                }

                // The record is stored as full JSON plus snippet JSON of the uri-free copy, using
                // the same timestamp as its meta.
                val createdObject =
                    syncEngine.create(
                        null,
                        dbJson.asJson(updatedDocument),
                        dbJson.asSnippetJson(updatedDocument),
                        timestamp = timestamp
                    )
                val createdDocument = createdObject?.let {
                    dbJson.fromJson(it, Document::class.java)
                }

                if (createdDocument != null) {
                    // The id cache is refreshed and the create broadcast sent only after the
                    // record exists.
                    refreshCachedIds()
                    sendCreateBroadcast(
                        createdDocument.getLocalId(),
                        createdDocument.getBackendId()
                    )
                    document = createdDocument
                } else {
                    // The blob was created, but creating the document in the database failed
                    syncEngine.deleteBlob(
                        updatedDocument.id,
                        BLOB_KEY_DOCUMENT_DATA
                    )
                }
            } catch (e: IOException) {
                // Cleanup uses item.id, the key used for createBlob, so a blob left by a partly
                // finished attempt is removed. The method then returns null.
                syncEngine.deleteBlob(
                    item.id,
                    BLOB_KEY_DOCUMENT_DATA
                )
                e.printStackTrace()
            }
        }

        return document
    }

    /**
     * Creates those of the given [Document]s that have no backend id yet.
     */
    fun createDocuments(documents: Collection<Document>): BaseRequest<Unit> {
        // Empty input gives an already-failed request instead of an exception.
        if (documents.isEmpty()) {
            return RequestFactory.createResultRequest(NoResultException("documents is empty"))
        }

        return oa.util().block {
            // Ensure we have a local id on all documents
            val localDocuments = mutableMapOf<String, Document>()
            documents.forEach { document ->
                var localId = document.getLocalId()
                val backendId = document.getBackendId()
                // A document without a local id is given the one mapped from its backend id. For
                // example, local id null and backend id "b1", which maps to "l1", is kept under
                // "l1". Documents with neither id are dropped.
                if (localId == null && backendId != null) {
                    localId = syncEngine.mapBackendIdToLocalId(backendId)
                }
                if (localId != null) {
                    localDocuments[localId] = document.newBuilder().localId(localId).build()
                }
            }

            // Thrown inside the block when no document could be given a local id.
            if (localDocuments.isEmpty()) {
                throw NoResultException("localDocuments is empty")
            }

            // A null backend id in this map means the document has not reached the server, so only
            // those entries are created.
            val localIdsMap = syncEngine.mapLocalIdsToBackendIds(localDocuments.keys.toList())

            // All creations run in one syncEngine batch. The result of each createBlocking is
            // ignored, so a single failed document does not fail the request.
            syncEngine.inBatch {
                // Only documents without a backend id are created
                localIdsMap.forEach { (localId, backendId) ->
                    if (backendId == null) {
                        val ourDocument = localDocuments[localId]
                        if (ourDocument != null) {
                            createBlocking(ourDocument)
                        }
                    }
                }
            }

            // Return Unit on success
            Unit
        }
    }

    /**
     * Returns the uri that newItem stored for this id, or null if none was stored or the cache no
     * longer holds it.
     */
    fun getCachedUriForId(id: String): String? {
        return lruUriCache.get(id)
    }

    override fun supportsImages(): Boolean {
        return false
    }

    /**
     * Applies a title from the local uri to the given [document] object.
     */
    fun applyTitleFromLocalUri(document: Document): BaseRequest<Document> {
        // A document without a local uri comes back unchanged as an immediate result.
        val localUri = document.localUri ?: return RequestFactory.createResultRequest(document)

        return oa.util().block {
            // The uri's last path segment is the fallback title. It is replaced only when the
            // query returns a cursor with a first row and a DISPLAY_NAME column.
            var title: String? = localUri.lastPathSegment
            oa.context.contentResolver
                .query(localUri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val colIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (colIndex >= 0) {
                            title = cursor.getString(colIndex)
                        }
                    }
                }

            // Build the new document object
            document
                .newBuilder()
                .title(title)
                .build()
        }
    }

    companion object {
        const val ARG_PARENT_ID = "parent_id"
        const val ARG_DOCUMENT_URI = "document_uri"

        /**
         * Each document's data blob is stored under this key together with the document's id.
         */
        const val BLOB_KEY_DOCUMENT_DATA = "document_data"
    }

    /**
     * Queue handling is a no-op for [Document]s.
     */
    override fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>,
    ): SyncError? {
        // Always reports no error.
        return null
    }

    /**
     * Uploads the document data to the server below its parent object.
     */
    override fun createObjectOnServer(
        json: ObjectNode,
        timestamp: String,
    ): SyncData<ResultObject> {
        // With mobile-data syncing off and no Wi-Fi, the upload is skipped. It returns
        // ContinueWithObjectError(false), the same flag this method passes below for every case
        // except a missing parent.
        if (!RepositoryManager.instance(oa.context).get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA)
            && !ConnectivityHelper.isWifiAvailable(oa.context)
        ) return SyncData(null, ContinueWithObjectError(false))

        var createdTimestamp: String? = null

        // Convert the [json] to a [Document] object.
        val document = dbJson.fromJson(json, Document::class.java, true)
        if (document == null) {
            syncLogger.e(DocumentsRepository::class.java.simpleName, "createObjectOnServer: error converting json to Document object")
            return SyncData(null, ContinueWithObjectError(false))
        }

        // Test if the object belongs to this user
        var errorResult = RepositoryHelper.checkObjectBelongsToUser(repository = this, document)
        // The ownership check's own result is returned unchanged when it reports a problem.
        if (errorResult != null) return errorResult

        val localId = document.getLocalId()
        if (localId == null) {
            syncLogger.e(DocumentsRepository::class.java.simpleName, "createObjectOnServer: error converted Document object has no localId")
            return SyncData(null, ContinueWithObjectError(false))
        }

        val parentId = document.parentId
        if (parentId == null) {
            syncLogger.e(DocumentsRepository::class.java.simpleName, "createObjectOnServer: error converted Document object has no parentId")
            return SyncData(null, ContinueWithObjectError(false))
        }

        // The parent's backend id is needed because the upload is addressed below it on the
        // server.
        val backendParentId = RepositoryManager.instance(oa.context).mapLocalIdsToBackendIdsOrFail(listOf(parentId))?.firstOrNull()
        if (backendParentId == null) {
            // Remove if the parent object does not exist; otherwise its backend id is not available yet and we retry later
            val shouldRemove =
                !RepositoryManager.instance(oa.context).doesObjectExist(parentId)
            return SyncData(null, ContinueWithObjectError(shouldRemove))
        }

        // Load the document data into memory
        val blob = syncEngine.getBlob(localId, BLOB_KEY_DOCUMENT_DATA)
        // The whole blob is read into memory through its dataUri. A missing blob or unreadable
        // data ends with an error that does not remove the object.
        val documentData = blob?.run { StreamUtils.getBytesFromUri(oa.context, Uri.parse(dataUri)) }
        if (documentData == null) {
            syncLogger.e(DocumentsRepository::class.java.simpleName, "createDocumentOnServer: error: missing imageData for converted Document object")
            return SyncData(null, ContinueWithObjectError(false))
        }

        // Clear local fields
        val document2Upload =
            document
                .newBuilder()
                .id(null)
                .clearLocalId()
                .set("parentId", null)
                .url(null)
                .set("data", Base64.encodeToString(documentData, Base64.DEFAULT))
                .set("mimeType", "application/pdf")
                .meta(
                    document.meta.safeBuilder().externalInfo(IdObject.builder().id(localId).build() as IdObject).build()
                )
                .build()

        // The upload copy drops id, local id, parentId and url, carries the bytes as base64 data
        // with mimeType application/pdf, and puts the local id in meta externalInfo. The reply is
        // matched by that id, falling back to the first returned document.
        val result = oa
            .communityX()
            .synchronization()
            .createDocument(backendParentId, SyncUtils.asUploadJson(document2Upload))
            .syncResult()
            .map { documents: List<Document> ->
                // Return the object with our local id
                val result = documents.firstOrNull { it.meta?.externalInfo?.id == localId } ?: documents.first()
                // This lastModifiedAt becomes the timestamp in the ResultObject handed back to the
                // sync engine.
                createdTimestamp = result.meta?.timestamp?.lastModifiedAt
                ResultObject(result.id, dbJson.asJson(result), dbJson.asSnippetJson(result), createdTimestamp)
            }

        // Success and failure handling, including logging, is left to RepositoryHelper. No extra
        // context is passed.
        val handledResult = RepositoryHelper.handleResult<ResultObject>(this, "createObjectOnServer", emptyMap(), result)
        handledResult.data?.let { resultObject ->
            syncLogger.d(DocumentsRepository::class.java.simpleName, "createObjectOnServer(): new id = ${resultObject.id}, upload succeeded")
        }

        return handledResult
    }

    /**
     * [Document]s are read only on the server, so update is not supported.
     */
    override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String,
    ): SyncData<ResultObject> {
        // Updates are refused through the shared not-allowed handler, with no request to the
        // server.
        return RepositoryHelper.handleUpdateObjectNotAllowed(repository = this, id, json)
    }

    /**
     * [Document]s are read only on the server, so delete is not supported.
     */
    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        // Deletes are refused the same way as updates, so a document removed locally is not
        // removed on the server.
        return RepositoryHelper.handleDeleteObjectNotAllowed(repository = this, id)
    }

    /**
     * Deletes the matching local [Document]s together with their related media.
     */
    override fun deleteByIdsBlocking(ids: Collection<String>): List<String> {
        // Find all local documents for the given ids
        val deletedIds = findMatchingLocalIdsBlocking(ids)

        // Delete blobs and documents
        if (syncEngine.deleteObjectsAndRelatedMedia(deletedIds)) {
            // The id cache is refreshed and listeners are told only when the engine reports that
            // the objects and their media were deleted.
            refreshCachedIds()

            // Both local and backend ids
            val idsMap = syncEngine.mapLocalIdsToBackendIds(deletedIds).filterValues { it != null }
            // The broadcast carries local ids plus every known backend id. For example, deleting
            // "l1" and "l2", where only "l1" maps to "b1", broadcasts "l1", "l2" and "b1".
            val allIds = deletedIds.toMutableSet().apply { addAll(idsMap.values.filterNotNull()) }.toTypedArray()
            sendDeleteBroadcast(*allIds)
            return deletedIds
        }

        // When the engine reports failure, no ids are returned and nothing is broadcast.
        return emptyList()
    }

    /**
     * [Document]s are read only on the server, so fetch single is not supported.
     */
    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        // Fetching by id is refused through the shared not-allowed handler.
        return RepositoryHelper.handleFetchObjectsNotAllowed(repository = this, ids)
    }

    /**
     * [Document]s are not synchronized on a complete basis.
     */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        // Returns an empty list with no error, so the server is never asked for document ids.
        syncLogger.d(DocumentsRepository::class.java.simpleName, "${type.identifier}: fetchAllIds(): returning empty id list")

        return SyncData(emptyList(), null)
    }

    // #########################################################################
    //
    // Filter generation and suggestions
    //
    // #########################################################################

    override fun generateSuggestions(
        response: IdListResponse,
        repositoryQuery: RepositoryQuery,
    ): List<FilterSuggestion> {
        // Suggestions for documents are only categories
        return FilterSuggestionGenerator.generateCategorySuggestions(syncEngine, response, repositoryQuery)
    }

}
