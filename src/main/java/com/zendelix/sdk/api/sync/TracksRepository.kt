/*
 * Keeps tracks in the local sync store and mirrors them to the server. Local writes go through
 * syncEngine with fresh timestamps and then send broadcasts. Paged reads first resolve a block of
 * ids through loadIds and then load snippets or full tracks for those ids. Server create and
 * update share one flow: parse the stored JSON, reject tracks that are not syncable or not allowed
 * to sync, prepare images and path, strip the local id, call communityX synchronization, and pass
 * the result to RepositoryHelper. Delete, id fetch and object fetch go straight to that helper.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.diff.MergeStrategy
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.chain
import com.zendelix.sdk.transform
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder

import java.util.Locale

/**
 * Binds the generic Repository to Repository.Type.TRACKS and fills in its hooks for track JSON,
 * server calls and merging.
 */
class TracksRepository(oa: OAX, syncLogger: Logger) :
    Repository<Track>(
        oa,
        Repository.Type.TRACKS,
        syncLogger
    ) {

    fun loadTrackCount(
        query: TracksRepositoryQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<Int> {
        // Loads the whole id list for the query and only counts it; a null ids list yields 0
        // rather than failing.
        return loadIds(query, cachingOptions).transform { loadedIds ->
            loadedIds.ids?.size ?: 0
        }
    }

    @JvmOverloads
    fun loadTrackSnippets(
        query: TracksRepositoryQuery,
        cachingOptions: CachingOptions? = null
    ): PageableRequest<TrackSnippet> {
        // The pager starts from query.mCount. For each page, the second lambda narrows the query
        // to that offset and count and loads the matching ids. The first lambda then turns those
        // ids into snippets, so snippets follow the query's id order.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { ids ->
                oa.contents()
                    .loadTrackSnippets(ids, cachingOptions)
            },
            { offset, count ->
                val trackQuery = query.newBlockQuery(offset, count)
                loadIds(trackQuery, cachingOptions)
            }
        )
    }

    @JvmOverloads
    fun loadTracks(
        query: TracksRepositoryQuery,
        cachingOptions: CachingOptions? = null
    ): PageableRequest<Track> {
        // Uses the same id-resolving lambda as loadTrackSnippets; only the content loader differs,
        // returning full Track objects instead of snippets.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { ids ->
                oa.contents()
                    .loadTracks(ids, cachingOptions)
            },
            { offset, count ->
                val trackQuery = query.newBlockQuery(offset, count)
                loadIds(trackQuery, cachingOptions)
            }
        )
    }

    /**
     * Used by the base class wherever it needs the concrete type for JSON mapping.
     */
    override val objectClass: Class<Track> get() = Track::class.java

    /**
     * Keyed by top-level track JSON field: geometry fields take the newest value whole, images are
     * merged by object id, and labels and waypoints are merged as sets.
     */
    override fun mergeStrategies() = mapOf(
        "path" to MergeStrategy.TAKE_NEWEST,
        "geoJson" to MergeStrategy.TAKE_NEWEST,
        "rawGeoJson" to MergeStrategy.TAKE_NEWEST,
        "images" to MergeStrategy.ID_OBJECT_ARRAY_MERGE,
        "labels" to MergeStrategy.SET_MERGE,
        "waypoints" to MergeStrategy.SET_MERGE
    )

    /**
     * Returns null without touching the store when the track is not syncable; otherwise stores it
     * with no local id argument, so syncEngine decides the stored id.
     */
    override fun createBlocking(item: Track): Track? {
        if (!SyncUtils.isSyncable(item)) {
            return null
        }

        // One timestamp is reused for createdAt, lastModifiedAt and the engine call, so a new
        // track's three times are equal.
        val now = TimestampUtils.iso8601Timestamp()
        val item = item.newBuilder()
            .meta(
                item.meta.safeBuilder()
                    .timestamp(
                        item.meta?.timestamp.safeBuilder()
                            .createdAt(now)
                            .lastModifiedAt(now)
                            .build()
                    )
                    .build()
            )
            .build()

        val json = syncEngine.create(
            null,
            dbJson.asJson(item),
            dbJson.asSnippetJson(item),
            now
        )

        // Cached ids are refreshed and the create broadcast is sent only when the engine returned
        // JSON that parses back into a Track.
        val track = if (json != null) dbJson.fromJson(json, Track::class.java) else null
        if (track != null) {
            refreshCachedIds()
            sendCreateBroadcast(track.getLocalId(), track.getBackendId())
        }
        return track
    }

    /**
     * Requires an existing local id, so a track never stored locally returns null here.
     */
    override fun updateBlocking(item: Track): Track? {
        val localId = item.getLocalId() ?: return null
        if (!SyncUtils.isSyncable(item)) {
            return null
        }

        // Keeps the existing createdAt and only falls back to now when it is missing.
        // TimestampUtils is called twice, so in that fallback createdAt and lastModifiedAt can
        // differ slightly.
        val item = item.newBuilder()
            .meta(
                item.meta.safeBuilder()
                    .timestamp(
                        item.meta?.timestamp.safeBuilder()
                            .createdAt(item.meta?.timestamp?.createdAt ?: TimestampUtils.iso8601Timestamp())
                            .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                            .build()
                    )
                    .build()
            )
            .build()

        val json = syncEngine.update(
            localId,
            dbJson.asJson(item),
            dbJson.asSnippetJson(item)
        )

        val track = if (json != null) dbJson.fromJson(json, Track::class.java) else null
        if (track != null) {
            // Unlike createBlocking, no refreshCachedIds call is made; only the update broadcast
            // is sent.
            sendUpdateBroadcast(track.getLocalId(), track.getBackendId())
        }
        return track
    }

    /**
     * Builds an unsaved track whose id and localId are the same generated value. With args null,
     * the category id is DEFAULT_CATEGORY_ID, the category title is "", the title is null and the
     * workflow is NEW.
     */
    override fun newItem(args: Bundle?): Track {
        val categoryId = args?.getString(ARG_CATEGORY_ID, DEFAULT_CATEGORY_ID) ?: DEFAULT_CATEGORY_ID
        val categoryTitle = args?.getString(ARG_CATEGORY_TITLE, "") ?: ""
        val localId = SyncEngine.generateId(type)
        val builder = Track.builder()
            .id(localId)
            .localId(localId)
            .title(args?.getString(ARG_TITLE))
            .category(
                Category.builder()
                    .id(categoryId)
                    .title(categoryTitle)
                    .ooiType(OoiType.TRACK)
                    .build()
            )
            .meta(
                Meta.builder()
                    .workflow(Meta.WorkflowState.NEW)
                    .build()
            )

        // The flag is only set when the key is present, so otherwise the builder's own default
        // stays; the true fallback in getBoolean never applies after this check.
        if (args?.containsKey(ARG_IS_ALLOWED_TO_SYNC) == true) {
            builder.isAllowedToSync(args.getBoolean(ARG_IS_ALLOWED_TO_SYNC, true))
        }

        return builder.build()
    }

    /**
     * Tells the base class how many objects to request per server batch.
     */
    override fun objectsBatchSize(): Int = BATCH_SIZE

    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        val result = oa.communityX().synchronization()
            .loadTrackIds()
            .syncResult()
        // The id list answer is turned into sync data by the shared helper, which also gets this
        // repository.
        return RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this, result)
    }

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        val result = oa.communityX().synchronization()
            .loadTracks(ids)
            .syncResult()

        // The track list for the given ids is handed to the shared helper, which turns it into
        // sync results.
        return RepositoryHelper.handleFetchObjectsOoiListResult(this, result)
    }

    /**
     * Returns no error for every tag and key, so queued objects for tracks are left without any
     * handling.
     */
    override fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>
    ): SyncError? {
        // This track repository does not need any queue handling code
        return null
    }

    /**
     * Invalid input yields ContinueWithObjectError(false) instead of throwing, so the failure is
     * reported per object.
     */
    override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        val trackFromJson = dbJson.fromJson(json, Track::class.java)
        if (trackFromJson == null || !SyncUtils.isSyncable(trackFromJson) || !trackFromJson.isAllowedToSync
        ) {
            syncLogger.e(
                TracksRepository::class.java.simpleName,
                type.identifier + ": createObjectOnServer(): track is not syncable: " + json
            )
            return SyncData(null, ContinueWithObjectError(false))
        }

        // A non-null result means the ownership check failed and is returned unchanged, before any
        // image or path work.
        val ownershipResult = RepositoryHelper.checkObjectBelongsToUser(this, trackFromJson)
        if (ownershipResult != null) {
            return ownershipResult
        }

        // The image helper is created before the path check, so it already exists when the path
        // turns out invalid.
        val imageUploadHelper = Repository.ImageUploadHelper.createBlocking(oa.context, trackFromJson)

        val preparedPath = SyncUtils.preparePathForUpload(oa.context, trackFromJson.path)
        if (preparedPath == null) {
            syncLogger.d(
                TracksRepository::class.java.simpleName,
                type.identifier + ": createObjectOnServer(): track.path is not valid: " + json
            )
            return SyncData(null, ContinueWithObjectError(false))
        }

        // The upload copy has no id and no local id. The local id is moved into meta.externalInfo,
        // and the path is flagged as modified.
        val item = trackFromJson.newBuilder()
            .id(null)
            .clearLocalId()
            .primaryImage(imageUploadHelper.uploadPrimaryImage)
            .images(imageUploadHelper.uploadImages)
            .path(preparedPath.newBuilder().isModified(true).build())
            .meta(
                trackFromJson.meta.safeBuilder()
                    .externalInfo(
                        IdObject.builder()
                            .id(trackFromJson.getLocalId())
                            .build() as IdObject
                    )
                    .build()
            )
            .build()

        val result = oa.communityX().synchronization()
            .createTrack(SyncUtils.asUploadJson(item))
            .syncResult()

        // The helper gets the image helper too, so it can combine the server answer with the image
        // upload state.
        return RepositoryHelper.handleCreateObjectResult(this, imageUploadHelper, result)
    }

    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        val result = oa.communityX().synchronization()
            .deleteTrack(id)
            .syncResult()

        // The server delete result is turned into sync data by the shared helper, keyed by the
        // given id.
        return RepositoryHelper.handleDeleteObjectResult(this, id, result)
    }

    /**
     * Same validation as create but logged at debug level. The id is kept and passed to
     * updateTrack, the path is sent without the modified flag, and externalInfo is cleared.
     */
    override fun updateObjectOnServer(id: String, json: ObjectNode, patches: List<SyncPatch>, timestamp: String): SyncData<ResultObject> {
        val trackFromJson = dbJson.fromJson(json, Track::class.java)
        if (trackFromJson == null || !SyncUtils.isSyncable(trackFromJson) || !trackFromJson.isAllowedToSync
        ) {
            syncLogger.d(
                TracksRepository::class.java.simpleName,
                type.identifier + ": updateObjectOnServer(id=" + id + "): track is not valid: " + json
            )
            return SyncData(null, ContinueWithObjectError(false))
        }

        val imageUploadHelper = Repository.ImageUploadHelper.createBlocking(oa.context, trackFromJson)

        val preparedPath = SyncUtils.preparePathForUpload(oa.context, trackFromJson.path)
        if (preparedPath == null) {
            syncLogger.d(
                TracksRepository::class.java.simpleName,
                type.identifier + ":  updateObjectOnServer(id=" + id + "): track.path is not valid: " + json
            )
            return SyncData(null, ContinueWithObjectError(false))
        }

        val item = trackFromJson.newBuilder()
            .clearLocalId()
            .primaryImage(imageUploadHelper.uploadPrimaryImage)
            .images(imageUploadHelper.uploadImages)
            .path(preparedPath)
            .meta(
                trackFromJson.meta.safeBuilder()
                    .externalInfo(null)
                    .build()
            )
            .build()

        val result = oa.communityX().synchronization()
            .updateTrack(id, SyncUtils.asUploadJson(item))
            .syncResult()

        return RepositoryHelper.handleUpdateObjectResult(this, id, imageUploadHelper, result)
    }

    override fun generateSuggestions(
        response: IdListResponse,
        repositoryQuery: RepositoryQuery
    ): List<FilterSuggestion> {
        // Suggestions are built only from categories, using the store, the id response and the
        // query.
        return FilterSuggestionGenerator.generateCategorySuggestions(
            syncEngine,
            response,
            repositoryQuery
        )
    }

    /**
     * Selects stored tracks whose json.isAllowedToSync is false and excludes any whose localId or
     * backendId is among ids. For example, ids ("a") excludes "a" under both keys, while no ids
     * excludes nothing. Each match is loaded by localId; tracks already allowed are returned as
     * they are, and the rest are updated with the flag set to true.
     */
    fun setAllAllowedToSyncExcept(vararg ids: String): BaseRequest<Unit> {
        val query = SyncEngineObjectStoreQuery.builder()
            .falseBooleanProperties(setOf(String.format(Locale.ENGLISH, "json.%s", "isAllowedToSync")))
            .noneOfStringProperties(
                if (ids.isEmpty()) {
                    mapOf()
                } else {
                    val exceptValues = setOf(*ids)
                    mapOf(
                        "localId" to exceptValues,
                        "backendId" to exceptValues
                    )
                }
            )
            .build()

        // Get all the items that are not marked as to be synced and load them
        return oa.util().iterative(
            syncEngine.query(query).map { item ->
                load(item.getString("localId")).chain { track ->

                    if (track.isAllowedToSync) {
                        return@chain RequestFactory.createResultRequest(track)
                    }

                    // Mark the track as allowed to sync and store it
                    val updated = track.newBuilder()
                        .isAllowedToSync(true)
                        .build()

                    // A null update() becomes a request carrying an ApiException, so the iterative
                    // request still gets a result for this item.
                    update(updated) ?: RequestFactory.createResultRequest(
                        ApiException("setAllAllowedToSyncExcept(): update() returned null")
                    )
                }
            }
        )
    }

    /**
     * Gives internal callers the same create path as the sync engine, with the same validation,
     * ownership and upload steps.
     */
    internal fun createTrackOnServerForWearOS(
        json: ObjectNode,
        timestamp: String
    ): SyncData<ResultObject> {
        // Pass through to the internal createObjectOnServer()
        return createObjectOnServer(json, timestamp)
    }

    companion object {
        /**
         * Argument keys read by [newItem]
         */
        const val ARG_TITLE = "title"
        /**
         * Bundle keys read by newItem for the category id and title and the sync permission flag.
         */
        const val ARG_CATEGORY_ID = "category_id"
        const val ARG_CATEGORY_TITLE = "category_title"
        const val ARG_IS_ALLOWED_TO_SYNC = "allowed_to_sync"

        /**
         * Category id that newItem falls back to when the arguments do not supply one.
         */
        const val DEFAULT_CATEGORY_ID = "5643"
        /**
         * Returned by objectsBatchSize.
         */
        private const val BATCH_SIZE = 25
    }
}
