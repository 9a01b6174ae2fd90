/*
 * Builds new poi items from bundle args, keeps local creates and updates in the sync engine, and
 * pushes queued changes to the server through the community synchronization endpoints. Local
 * writes stamp meta timestamps, store both full JSON and snippet JSON through syncEngine, and then
 * send a broadcast. Server methods decode the stored JSON and drop items that can't be synced,
 * returning a ContinueWithObjectError rather than throwing. They then swap in image upload data
 * and pass the call result to RepositoryHelper. The two load methods page through ids from loadIds
 * and fetch the content for each block of ids.
 */
package com.zendelix.sdk.api.sync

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
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder

import resources.R

/**
 * Repository implementation for pois
 */
internal class PoisRepository(oa: OAX, syncLogger: Logger) : Repository<Poi>(oa, Repository.Type.POIS, syncLogger) {

    override val objectClass: Class<Poi>
        get() = Poi::class.java

    /**
     * Every arg is optional, so a null bundle yields a poi with null title, text and location. The
     * same text fills both the teaser and the long text, and the workflow starts as NEW.
     */
    override fun newItem(args: Bundle?): Poi {
        val title = args?.getString(ARG_TITLE)
        val text = args?.getString(ARG_TEXT)
        val location = args?.let { BundleUtils.getApiLocation(it, ARG_LOCATION) }

        // The same generated value is used as both id and localId, so the item has an id before
        // the server assigns a backend id.
        val localId = SyncEngine.generateId(type)

        return Poi.builder()
            .id(localId)
            .localId(localId)
            .title(title)
            .category(
                Category.builder()
                    .id(DEFAULT_CATEGORY_ID)
                    .title("")
                    .ooiType(OoiType.POI)
                    .build()
            )
            .teaserText(text)
            .texts(
                Texts.builder()
                    .longText(text)
                    .build()
            )
            .point(location)
            .meta(
                Meta.builder()
                    .workflow(Meta.WorkflowState.NEW)
                    .build()
            )
            .build()
    }

    /**
     * A null decode or an item that can't be synced is logged and returns no result. A non-null
     * answer from the user check ends the call with that answer.
     */
    override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        val objectToCreate = dbJson.fromJson(json, Poi::class.java)
        if (objectToCreate == null || !SyncUtils.isSyncable(objectToCreate)) {
            syncLogger.e(PoisRepository::class.java.simpleName, "${type.identifier}: createObjectOnServer(): poi is not valid: $json")
            return SyncData(null, ContinueWithObjectError(false))
        }

        // User check
        RepositoryHelper.checkObjectBelongsToUser(this, objectToCreate)?.let { return it }

        // The helper is built first because the upload copy takes its image lists in place of the
        // stored images.
        val imageUploadHelper = ImageUploadHelper.createBlocking(oa.context, objectToCreate)

        // The id is nulled and the local id cleared so the server receives a new object. The local
        // id still travels to the server inside meta.externalInfo.
        val objectToCreateCopy = objectToCreate
            .newBuilder()
            .id(null)
            .clearLocalId()
            .images(imageUploadHelper.uploadImages)
            .primaryImage(imageUploadHelper.uploadPrimaryImage)
            .meta(
                objectToCreate.meta.safeBuilder()
                    .externalInfo(
                        IdObject.builder()
                            .id(objectToCreate.getLocalId())
                            .build() as IdObject
                    )
                    .build()
            )
            .build()

        val result = oa.communityX().synchronization()
            .createPoi(SyncUtils.asUploadJson(objectToCreateCopy))
            .syncResult()

        // The image helper is passed along with the result so image upload data can be handled
        // together with the create answer.
        return RepositoryHelper.handleCreateObjectResult(this, imageUploadHelper, result)
    }

    /**
     * Works like create, but the server id stays as the path argument and externalInfo is removed
     * from meta instead of set.
     */
    override fun updateObjectOnServer(id: String, json: ObjectNode, patches: List<SyncPatch>, timestamp: String): SyncData<ResultObject> {
        val objectToUpdate = dbJson.fromJson(json, Poi::class.java)
        if (objectToUpdate == null || !SyncUtils.isSyncable(objectToUpdate)) {
            syncLogger.e(PoisRepository::class.java.simpleName, "${type.identifier}: updateObjectOnServer(id=$id): poi is not valid: $json")
            return SyncData(null, ContinueWithObjectError(false))
        }

        val imageUploadHelper = ImageUploadHelper.createBlocking(oa.context, objectToUpdate)

        val objectToUpdateCopy = objectToUpdate
            .newBuilder()
            .images(imageUploadHelper.uploadImages)
            .primaryImage(imageUploadHelper.uploadPrimaryImage)
            .clearLocalId()
            .meta(
                objectToUpdate.meta.safeBuilder()
                    // Ensure that any external info is cleared
                    .externalInfo(null)
                    .build()
            )
            .build()

        val result = oa.communityX().synchronization()
            .updatePoi(id, SyncUtils.asUploadJson(objectToUpdateCopy))
            .syncResult()

        return RepositoryHelper.handleUpdateObjectResult(this, id, imageUploadHelper, result)
    }

    /**
     * The stored json is ignored, and only the server id is sent.
     */
    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        val result = oa.communityX().synchronization()
            .deletePoi(id)
            .syncResult()

        return RepositoryHelper.handleDeleteObjectResult(this, id, result)
    }

    /**
     * Asks the server for every poi id and converts the answer into ResultIdObject entries.
     */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        val result = oa.communityX().synchronization()
            .loadPoiIds()
            .syncResult()

        return RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this, result)
    }

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        val result = oa.communityX().synchronization()
            .loadPois(ids)
            .syncResult()

        return RepositoryHelper.handleFetchObjectsOoiListResult(this, result)
    }

    /**
     * Keys are JSON field names. Images merge as arrays of id objects, while labels and properties
     * merge as sets.
     */
    override fun mergeStrategies(): Map<String, MergeStrategy> = mapOf(
        "images" to MergeStrategy.ID_OBJECT_ARRAY_MERGE,
        "labels" to MergeStrategy.SET_MERGE,
        "properties" to MergeStrategy.SET_MERGE,
    )

    /**
     * Pois add no queue handling, so this always reports no error.
     */
    override fun handleQueue(syncOrder: SyncEngineQueueStore.Tag, key: String, objects: List<ObjectNode>): SyncError? = null

    /**
     * Returns null for items that can't be synced. When the sync_create_as_local flag is false,
     * the workflow is forced to NEW; otherwise the item's own workflow is kept.
     */
    override fun createBlocking(item: Poi): Poi? {
        if (!SyncUtils.isSyncable(item)) {
            return null
        }

        val builder = item.meta.safeBuilder()
        // One timestamp serves as createdAt, lastModifiedAt and the create timestamp given to
        // syncEngine, so all three match.
        val newTimestamp = TimestampUtils.iso8601Timestamp()

        if (!oa.context.resources.getBoolean(R.bool.sync_create_as_local)) {
            builder.workflow(Meta.WorkflowState.NEW)
        }

        // The teaser is replaced by the long text, so a poi with long text "abc" is stored with
        // teaser "abc", and a null long text clears the teaser.
        val poiRealTextsLong = item.texts?.getLong()

        val newItem = item.newBuilder()
            .meta(builder.timestamp(item.meta?.timestamp.safeBuilder().createdAt(newTimestamp).lastModifiedAt(newTimestamp).build()).build())
            .teaserText(poiRealTextsLong)
            .build()

        // If the engine returns null, nothing is broadcast and null is returned. Cached ids are
        // refreshed before the create broadcast is sent.
        return syncEngine
            .create(null, dbJson.asJson(newItem), dbJson.asSnippetJson(newItem), newTimestamp)?.let { dbJson.fromJson(it, Poi::class.java) }?.also {
                refreshCachedIds()
                sendCreateBroadcast(it.getLocalId(), it.getBackendId())
            }
    }

    /**
     * Returns null when the item has no local id or can't be synced. The workflow rule matches
     * createBlocking.
     */
    override fun updateBlocking(item: Poi): Poi? {
        val localId = item.getLocalId() ?: return null
        if (!SyncUtils.isSyncable(item)) {
            return null
        }

        val builder = item.meta.safeBuilder()
        if (!oa.context.resources.getBoolean(R.bool.sync_create_as_local)) {
            builder.workflow(Meta.WorkflowState.NEW)
        }

        // Only lastModifiedAt is restamped, so createdAt and the teaser text are kept as given.
        val newItem = item.newBuilder()
            .meta(
                builder
                    .timestamp(item.meta?.timestamp.safeBuilder().lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
                    .build()
            )
            .build()

        // Unlike create, this does not refresh cached ids before broadcasting.
        return syncEngine
            .update(localId, dbJson.asJson(newItem), dbJson.asSnippetJson(newItem))
            ?.let { dbJson.fromJson(it, Poi::class.java) }?.also {
                sendUpdateBroadcast(it.getLocalId(), it.getBackendId())
            }
    }

    /**
     * query.mCount caps the total. Each page asks loadIds for a block query of that page and
     * limit, and the returned ids are loaded as snippets with the same caching options.
     */
    @JvmOverloads
    fun loadPoiSnippets(query: PoisRepositoryQuery, cachingOptions: CachingOptions? = null): PageableRequest<PoiSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { ids -> oa.contents().loadPoiSnippets(ids, cachingOptions) },
            { page, limit -> loadIds(query.newBlockQuery(page, limit), cachingOptions) },
        )
    }

    /**
     * Same paging chain as loadPoiSnippets, but fetches full Poi objects for each block of ids.
     */
    @JvmOverloads
    fun loadPois(query: PoisRepositoryQuery, cachingOptions: CachingOptions? = null): PageableRequest<Poi> {
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { ids -> oa.contents().loadPois(ids, cachingOptions) },
            { page, limit -> loadIds(query.newBlockQuery(page, limit), cachingOptions) },
        )
    }

    companion object {

        // The args for newItem()
        const val ARG_TITLE = "title"
        const val ARG_TEXT = "text"
        const val ARG_LOCATION = "location"

        /**
         * Category id assigned to every item from newItem, paired with an empty title.
         */
        const val DEFAULT_CATEGORY_ID = "6348"
    }
}
