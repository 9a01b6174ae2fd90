/*
 * Connects facilities to the sync engine and to the community addon backend. Local creates and
 * updates are timestamped and written through the sync engine. The server-side overrides create,
 * update, delete or fetch facilities through the community addon. Before upload, the image and
 * document helpers split media into entries the backend already knows and entries that are still
 * local, and only the known ones are sent. After the server answers, the local entries are put
 * back into the returned object. Paged loading chains an ID query with a bulk load of full objects
 * or snippets.
 */
package com.zendelix.sdk.api.sync

import android.content.Context
import android.os.Bundle
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.diff.MergeStrategy
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder
import app.resids.ResourceIds
import kotlin.Pair
import kotlin.math.max
import kotlin.math.min

public class FacilitiesRepository internal constructor(oa: OAX, syncLogger: Logger) :
    Repository<Facility>(oa, Type.FACILITIES, syncLogger) {

    override val objectClass: Class<Facility> get() {
        return Facility::class.java
    }

    /**
     * Keys are JSON field names of a facility. The id-object lists (documents, images) get
     * ID_OBJECT_ARRAY_MERGE, and every other listed field gets SET_MERGE.
     */
    override fun mergeStrategies(): Map<String, MergeStrategy> {
        return mapOf(
            "activities" to MergeStrategy.SET_MERGE,
            "documents" to MergeStrategy.ID_OBJECT_ARRAY_MERGE,
            "images" to MergeStrategy.ID_OBJECT_ARRAY_MERGE,
            "labels" to MergeStrategy.SET_MERGE,
            "mapContentOptions" to MergeStrategy.SET_MERGE,
            "recommendations" to MergeStrategy.SET_MERGE,
            "responsiblePersons" to MergeStrategy.SET_MERGE,
            "touristicWays" to MergeStrategy.SET_MERGE,
        )
    }

    /**
     * Returns null for every tag and key, so queued facility objects are passed over without
     * raising a sync error.
     */
    override fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>
    ): SyncError? {
        // No queued objects are handled for facilities

        return null
    }

    /**
     * The resource flag is checked first. When it is false, the base class check is never
     * consulted and no sync starts for any trigger.
     */
    override fun syncShouldStart(syncTrigger: SyncTrigger): Boolean {
        // Sync only runs if the boolean resource enables it
        if (!oa.context.resources.getBoolean(ResourceIds.facilitySyncEnabled)) return false

        return super.syncShouldStart(syncTrigger)
    }

    /**
     * An object that cannot be parsed or is not syncable ends with ContinueWithObjectError(false)
     * before any network call is made.
     */
    override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        val object_ = dbJson.fromJson(json, Facility::class.java)
        if (object_ == null || !SyncUtils.isSyncable(object_)) {
            syncLogger.e(
                FacilitiesRepository::class.java.simpleName, "${type.identifier}: createObjectOnServer(): " +
                    "facility is not valid: $json"
            )
            return SyncData(null, ContinueWithObjectError(false))
        }

        // A non-null result from the ownership check is returned as the final sync result, so no
        // upload happens.
        RepositoryHelper.checkObjectBelongsToUser(this, object_)?.let {
            return it
        }

        val imageHelper = ImageUploadHelper.createBlocking(oa.context, object_)
        val documentHelper = DocumentUploadHelper.createBlocking(oa.context, object_)

        // The local ID is sent inside meta.externalInfo, so the created server record carries a
        // reference to the local object.
        val externalInfo = IdObject.builder()
            .id(object_.getLocalId())
            .build() as IdObject
        val meta = object_.meta.safeBuilder()
            .externalInfo(externalInfo)
            .build()

        // The ID is nulled and the local ID cleared so the backend assigns a new ID. Only media
        // the backend already knows are attached here.
        val newObject = object_.newBuilder().id(null).clearLocalId()
            .primaryImage(imageHelper.uploadPrimaryImage)
            .images(imageHelper.uploadImages)
            .documents(documentHelper.uploadDocuments)
            .meta(meta)
            .build()

        val objectData = oa.cms().communityAddon().createFacility(SyncUtils.asUploadJson(newObject)).syncResult()

        // On success, the server copy is rebuilt with the local media reinserted by the helpers.
        // The primary image falls back to the one the server returned when the helper yields null.
        return RepositoryHelper.handleResult(
            this, "createObjectOnServer", emptyMap(), objectData.map { result ->
                val uploadedObject = result.newBuilder()
                    .images(imageHelper.createResultImages(result))
                    .primaryImage(imageHelper.createResultPrimaryImage(result) ?: result.primaryImage)
                    .documents(documentHelper.createResultDocuments(result))
                    .build()

                ResultObject(
                    uploadedObject.id,
                    dbJson.asJson(uploadedObject),
                    dbJson.asSnippetJson(uploadedObject),
                    uploadedObject.meta?.timestamp?.lastModifiedAt
                )
            }
        )
    }

    /**
     * Returns null without touching the sync engine when the item is not syncable.
     */
    override fun createBlocking(item: Facility): Facility? {
        if (!SyncUtils.isSyncable(item)) return null

        // Starting from the existing timestamp builder keeps any other timestamp fields, while
        // createdAt and lastModifiedAt are both overwritten below.
        val timestamp = item.meta
            ?.timestamp
            .safeBuilder()
        // The same timestamp is used for the object and the sync engine entry
        val iso8601Timestamp = TimestampUtils.iso8601Timestamp()

        val newInstance = item.newBuilder()
            .meta(
                item.meta.safeBuilder()
                    .timestamp(
                        timestamp
                            .createdAt(iso8601Timestamp)
                            .lastModifiedAt(iso8601Timestamp)
                            .build()
                    )
                    .build()
            )
            .build()

        // The null first argument is passed in place of the local ID that update supplies. The
        // stored JSON is parsed back into a Facility. Only on a non-null result are cached IDs
        // refreshed and the create broadcast sent.
        return syncEngine.create(
            null,
            dbJson.asJson(newInstance),
            dbJson.asSnippetJson(newInstance),
            iso8601Timestamp
        )?.let {
            dbJson.fromJson(it, Facility::class.java)
        }?.also {
            refreshCachedIds()
            sendCreateBroadcast(it.getLocalId(), it.getBackendId())
        }
    }

    override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String
    ): SyncData<ResultObject> {
        val object_ = dbJson.fromJson(json, Facility::class.java)
        if (object_ == null || !SyncUtils.isSyncable(object_)) {
            syncLogger.e(
                FacilitiesRepository::class.java.simpleName, "${type.identifier}: updateObjectOnServer(id=$id): " +
                    "facility is not valid: $json"
            )
            return SyncData(null, ContinueWithObjectError(false))
        }

        val imageHelper = ImageUploadHelper.createBlocking(oa.context, object_)
        val documentHelper = DocumentUploadHelper.createBlocking(oa.context, object_)

        // Unlike creation, externalInfo is removed, so the local-ID reference is not sent on
        // updates.
        val meta = object_.meta.safeBuilder()
            .externalInfo(null)
            .build()

        // The ID is kept, unlike creation; it matches the one passed to updateFacility. Only the
        // local ID is cleared.
        val newObject = object_.newBuilder().clearLocalId()
            .primaryImage(imageHelper.uploadPrimaryImage)
            .images(imageHelper.uploadImages)
            .documents(documentHelper.uploadDocuments)
            .meta(meta)
            .build()

        val objectData = oa.cms().communityAddon().updateFacility(id, SyncUtils.asUploadJson(newObject))
            .syncResult()

        return RepositoryHelper.handleResult(
            this, "updateObjectOnServer", emptyMap(), objectData.map { result ->
                val uploadedObject = result.newBuilder()
                    .images(imageHelper.createResultImages(result))
                    .primaryImage(imageHelper.createResultPrimaryImage(result) ?: result.primaryImage)
                    .documents(documentHelper.createResultDocuments(result))
                    .build()

                ResultObject(
                    uploadedObject.id,
                    dbJson.asJson(uploadedObject),
                    dbJson.asSnippetJson(uploadedObject),
                    uploadedObject.meta?.timestamp?.lastModifiedAt
                )
            }
        )
    }

    /**
     * Requires a local ID and a syncable item, otherwise returns null. Only lastModifiedAt is
     * refreshed, and createdAt stays as it was.
     */
    override fun updateBlocking(item: Facility): Facility? {
        val localId = item.getLocalId()
        if (localId == null) return null

        if (!SyncUtils.isSyncable(item)) return null

        val timestamp = item.meta
            ?.timestamp
            .safeBuilder()
            .lastModifiedAt(TimestampUtils.iso8601Timestamp())

        val newInstance = item.newBuilder()
            .meta(
                item.meta.safeBuilder()
                    .timestamp(timestamp.build())
                    .build()
            )
            .build()

        // The engine entry is addressed by local ID. Unlike createBlocking, cached IDs are not
        // refreshed here; only the update broadcast is sent.
        val updatedObject = syncEngine.update(
            localId,
            dbJson.asJson(newInstance),
            dbJson.asSnippetJson(newInstance)
        )?.let {
            dbJson.fromJson(it, Facility::class.java)
        }?.also {
            sendUpdateBroadcast(it.getLocalId(), it.getBackendId())
        }

        return updatedObject
    }

    override fun newItem(args: Bundle?): Facility {
        val title = args?.getString(ARG_TITLE)
        // Falls back to DEFAULT_CATEGORY_ID both when args is null and when the key is missing.
        // The category title falls back to an empty string in the same way, while the title itself
        // may stay null.
        val categoryId = args?.getString(ARG_CATEGORY_ID, DEFAULT_CATEGORY_ID) ?: DEFAULT_CATEGORY_ID
        val categoryTitle = args?.getString(ARG_CATEGORY_TITLE, "") ?: ""

        // The one generated ID serves as both id and localId until the server assigns a backend
        // ID.
        val localId = SyncEngine.generateId(type)

        return Facility.builder()
            .id(localId)
            .localId(localId)
            .title(title)
            .category(
                Category.builder()
                    .id(categoryId)
                    .title(categoryTitle)
                    .ooiType(OoiType.FACILITY)
                    .build()
            ).build()
    }

    /**
     * The stored JSON is ignored; deletion needs only the backend ID.
     */
    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        val objectData = oa.cms().communityAddon().deleteFacility(id).syncResult()

        return RepositoryHelper.handleDeleteObjectResult(this, id, objectData)
    }

    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        val objectData = oa.cms().communityAddon().loadFacilityIds().syncResult()

        return RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this, objectData)
    }

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        val objectData = oa.cms().communityAddon().loadFacilities(ids).syncResult()

        return RepositoryHelper.handleFetchObjectsOoiListResult(this, objectData)
    }

    /**
     * Loads a list of [Facility]ies from the backend.
     *
     * @param query the `FacilitiesRepositoryQuery` with user's optional filters
     * @param cachingOptions the caching options for this request
     */
    @JvmOverloads
    public fun loadFacilities(
        query: FacilitiesRepositoryQuery,
        cachingOptions: CachingOptions? = null
    ): PageableRequest<Facility> {
        // Each page is built in two steps. IDs are loaded for a block query derived from count and
        // offset, then that ID list is loaded as full facilities. query.mCount is passed as the
        // count setting.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { list ->
                oa.contents().loadFacilities(list, cachingOptions)
            }, { count, offset ->
                loadIds(query.newBlockQuery(count, offset), cachingOptions)
            }
        )
    }

    /**
     * Loads a list of [FacilitySnippet]s from the backend.
     *
     * @param query the `FacilitiesRepositoryQuery` with user's optional filters
     * @param cachingOptions the caching options for this request
     */
    @JvmOverloads
    public fun loadFacilitySnippets(
        query: FacilitiesRepositoryQuery,
        cachingOptions: CachingOptions? = null
    ): PageableRequest<FacilitySnippet> {
        // Same two-step paging as loadFacilities, but the second step loads snippets instead of
        // full objects.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { list ->
                oa.contents().loadFacilitySnippets(list, cachingOptions)
            }, { count, offset ->
                loadIds(query.newBlockQuery(count, offset), cachingOptions)
            }
        )
    }

    /**
     * Both maps are computed once in init from the item's document list, so a helper reflects the
     * documents at construction time.
     */
    class DocumentUploadHelper private constructor(
        private val context: Context,
        item: Facility
    ) {
        /**
         * First holds documents that stay local, second those with a usable backend ID. Both maps
         * are keyed by their index in the original list.
         */
        private val separatedDocuments: Pair<Map<Int, Document>, Map<Int, Document>>

        /**
         * Splits the documents by position into those that stay local (first)
         * and those that can be referenced by their backend ID (second).
         */
        private fun separateLocalAndBackendDocuments(documents: List<Document>): Pair<Map<Int, Document>, Map<Int, Document>> {
            val backendDocuments = LinkedHashMap<Int, Document>()
            val localDocuments = LinkedHashMap<Int, Document>()
            for (i in documents.indices) {
                val document = documents[i]
                val localId = document.getLocalId()
                var backendId = document.getBackendId()
                // A document with neither a local nor a backend ID lands in neither map, so it is
                // neither uploaded nor reinserted.
                if (localId != null || backendId != null) {
                    // A missing backend ID, or one equal to the local ID, means the document may
                    // not have been uploaded yet. The mapping is then looked up through the images
                    // repository's sync engine. localId is non-null here, because of the check
                    // above or because it equals a non-null backendId.
                    if (backendId == null || backendId == localId) {
                        val syncEngine = RepositoryManager.instance(context).images.syncEngine
                        backendId = syncEngine.mapLocalIdToBackendId(localId!!)
                    }
                    // For example, local "L1" mapped to backend "987" becomes a backend document
                    // with id 987, no local ID and no externalInfo. If the mapping is null, still
                    // a local ID, or equal to "L1", the document stays in the local map.
                    if (backendId != null && !SyncUtils.isLocalId(backendId) && backendId != localId) {
                        val backendDocument = document.newBuilder().clearLocalId().id(backendId)
                            .meta(document.meta.safeBuilder().externalInfo(null).build())
                            .build()
                        backendDocuments[i] = backendDocument
                    } else {
                        localDocuments[i] = document
                    }
                }
            }
            return Pair(localDocuments, backendDocuments)
        }

        fun createResultDocuments(uploadedItem: Facility): List<Document> {
            val currentDocuments = uploadedItem.documents.toMutableList()
            // Put the local documents back at their original positions
            for ((index, document) in separatedDocuments.first) {
                // Entries are inserted in ascending index order, so earlier insertions shift later
                // ones. Indices past the end are clamped to append. Example: 2 uploaded documents
                // and local entries at 1 and 4 give an insert at 1 (size 3), then 4 clamped to 3.
                currentDocuments.add(min(max(0, index), currentDocuments.size), document)
            }
            return currentDocuments
        }

        /**
         * Values come out in ascending original index order, as the map was filled in list order.
         */
        val uploadDocuments: List<Document>
            get() = separatedDocuments.second.values.toList()

        init {
            separatedDocuments = separateLocalAndBackendDocuments(item.documents)
        }

        companion object {

            /**
             * Constructs synchronously; the separation, including its ID mapping lookups, runs on
             * the calling thread.
             */
            fun createBlocking(context: Context, item: Facility): DocumentUploadHelper {
                return DocumentUploadHelper(context, item)
            }
        }
    }

    public companion object {
        public const val ARG_TITLE: String = "title"
        public const val ARG_CATEGORY_ID: String = "category_id"
        public const val ARG_CATEGORY_TITLE: String = "category_title"

        /**
         * The default category for new facilities
         */
        public const val DEFAULT_CATEGORY_ID: String = "4502"

        public const val SIGNPOST_CATEGORY_ID: String = "4501"
    }
}
