/*
 * Keeps tours in sync between local storage and the community server, and builds new tours from a
 * stored track or from a GPX file. Local writes (createBlocking, updateBlocking) stamp timestamps,
 * hand the JSON to the sync engine and then broadcast the change. Later the sync engine calls back
 * into the *ObjectOnServer methods. Each callback checks the stored tour, uploads its images
 * through ImageUploadHelper, prepares the path, and sends the result to RepositoryHelper to turn
 * the server reply into a SyncData. The two import methods produce a Tour and then go through the
 * same create path, so imported tours enter the same sync flow.
 */
package com.zendelix.sdk.api.sync

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.CommunityUserApiException
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.sync.diff.MergeStrategy
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.community.gpx.GPXData
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.geojson.edit.TourPathSummary
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.TourClientEdit
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.sdk.utils.GeoJsonSimplification
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.chainResult
import com.zendelix.sdk.transformOptional
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Subclasses pass the Repository.Type, which shows up in log messages and in
 * SyncEngine.generateId, so one tour implementation can serve several repositories.
 */
abstract class ToursRepository(
    oa: OAX,
    type: Repository.Type,
    syncLogger: Logger
) : Repository<Tour>(oa, type, syncLogger) {

    companion object {

        /**
         * Given to the sync engine through objectsBatchSize(), which caps how many ids
         * fetchObjectsFromServer receives per call.
         */
        private const val BATCH_SIZE = 25

        /**
         * Category id used by newItem when args is null or has no ARG_CATEGORY_ID entry.
         */
        const val DEFAULT_CATEGORY_ID = "5143"

        /**
         * Bundle keys that newItem reads to preset a new tour.
         */
        const val ARG_TITLE = "title"
        const val ARG_CATEGORY_ID = "category_id"
        const val ARG_CATEGORY_TITLE = "category_title"
        /**
         * newItem only reads this key when it is present, so leaving it out keeps the builder's
         * own default for isAllowedToSync.
         */
        const val ARG_IS_ALLOWED_TO_SYNC = "allowed_to_sync"

        @JvmStatic
        fun concreteRepositoryById(context: Context, ooiId: String): Repository<Tour>? = when {
            RepositoryManager.instance(context).routes.hasId(ooiId) -> {
                RepositoryManager.instance(context).routes
            }

            RepositoryManager.instance(context).plans.hasId(ooiId) -> {
                RepositoryManager.instance(context).plans
            }

            else -> {
                null
            }
        }

    }

    /**
     * Result of importGPXTrack: every branch there sets exactly one of data or error, so callers
     * can branch on error == null.
     */
    class GPXImport(
        val data: Tour?,
        val error: Error?
    ) {

        /**
         * Mapping in importGPXTrack: an unreadable or empty file, or an ApiException, gives
         * INVALID_FILE; a CommunityUserApiException gives NOT_LOGGED_IN; any other failure gives
         * NETWORK_ERROR when there is no connectivity and UNKNOWN when there is; a failed local
         * create also gives UNKNOWN.
         */
        enum class Error {
            NOT_LOGGED_IN,
            INVALID_FILE,
            NETWORK_ERROR,
            UNKNOWN,
        }

    }

    /**
     * Returns null for every tag, key and object list, so tours report no error from queue
     * handling.
     */
    internal override fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>
    ): SyncError? = null

    /**
     * Loads the given ids in one synchronization call and leaves the mapping of the reply into
     * ResultObjects to RepositoryHelper.
     */
    internal override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        val resultX = oa.communityX().synchronization()
            .loadTours(ids)
            .syncResult()

        return RepositoryHelper.handleFetchObjectsOoiListResult(this, resultX)
    }

    override val objectClass: Class<Tour> get() = Tour::class.java

    internal override fun objectsBatchSize(): Int = BATCH_SIZE

    /**
     * Returns null without touching storage when the tour is not syncable; otherwise the stored
     * JSON is parsed back into the returned Tour.
     */
    override fun createBlocking(item: Tour): Tour? {
        if (!SyncUtils.isSyncable(item)) return null

        // A single timestamp serves as both createdAt and lastModifiedAt and is also passed to
        // syncEngine.create, so all three values match for a new tour.
        val timestamp = TimestampUtils.iso8601Timestamp()

        val timestampBuilder = item.meta?.timestamp.safeBuilder()
            .createdAt(timestamp)
            .lastModifiedAt(timestamp)
            .build()

        val toursToCreate = item.newBuilder()
            .meta(item.meta.safeBuilder().timestamp(timestampBuilder).build())
            .build()

        // The null first argument lets the engine choose the key; the full JSON and the snippet
        // JSON are stored side by side.
        return syncEngine.create(
            null,
            dbJson.asJson(toursToCreate),
            dbJson.asSnippetJson(toursToCreate),
            timestamp
        )?.let { dbJson.fromJson(it, Tour::class.java) }?.apply {
            // Cached ids are refreshed before the broadcast goes out with the stored object's
            // local and backend ids.
            refreshCachedIds()

            sendCreateBroadcast(this.getLocalId(), this.backendId)
        }
    }

    /**
     * A tour without a local id cannot be matched to a stored object, so null is returned before
     * the syncability check.
     */
    override fun updateBlocking(item: Tour): Tour? {
        val localId = item.getLocalId() ?: return null
        if (!SyncUtils.isSyncable(item)) return null

        // Only lastModifiedAt gets a new value; createdAt and the other meta fields come from the
        // item's existing meta.
        val updatedTour = item.newBuilder()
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

        return syncEngine.update(
            localId,
            dbJson.asJson(updatedTour),
            dbJson.asSnippetJson(updatedTour)
        )?.let { dbJson.fromJson(it, Tour::class.java) }?.apply {
            // Unlike createBlocking, no cached-id refresh happens here; only the update broadcast
            // is sent.
            sendUpdateBroadcast(this.getLocalId(), this.backendId)
        }
    }

    /**
     * Runs during sync for a locally created tour; unparsable, unsyncable or not-allowed tours are
     * logged at error level and answered with ContinueWithObjectError(false).
     */
    internal override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        val tour = dbJson.fromJson(json, Tour::class.java)
        if (tour == null || !SyncUtils.isSyncable(tour) || !tour.isAllowedToSync) {
            syncLogger.e(
                this.javaClass.simpleName,
                "${type.identifier}: createObjectOnServer(): tour is not valid: $json"
            )
            return SyncData<ResultObject>(null, ContinueWithObjectError(false))
        }

        // When checkObjectBelongsToUser returns a non-null SyncData, it is returned unchanged;
        // only on null does the immediately invoked lambda run the upload.
        return RepositoryHelper.checkObjectBelongsToUser(this, tour) ?: {
            // Built before the upload JSON because its uploadPrimaryImage and uploadImages replace
            // the tour's image fields, and the same helper is later handed to
            // handleCreateObjectResult.
            val imageUploadHelper = ImageUploadHelper.createBlocking(oa.context, tour)

            val preparedPath = SyncUtils.preparePathForUpload(oa.context, tour.path)
            // A path that cannot be prepared gives the same error result as an invalid tour, but
            // it is logged only at debug level.
            if (preparedPath == null) {
                syncLogger.d(
                    this.javaClass.simpleName,
                    "${type.identifier}: createObjectOnServer(): tour.path is not valid: $json"
                )
                SyncData<ResultObject>(null, ContinueWithObjectError(false))
            } else {

                // The id and local id are cleared so the server gets a new object. The local id
                // moves into meta.externalInfo so the reply can be linked back to the local row,
                // and the path is flagged as modified.
                val tourToUpload = tour.newBuilder()
                    .id(null)
                    .clearLocalId()
                    .primaryImage(imageUploadHelper.uploadPrimaryImage)
                    .images(imageUploadHelper.uploadImages)
                    .path(preparedPath.newBuilder().isModified(true).build())
                    .meta(
                        tour.meta.safeBuilder().externalInfo(
                            IdObject.builder()
                                .id(tour.getLocalId())
                                .build() as IdObject
                        ).build()
                    )
                    .build()

                // The raw sync result and the image helper go to RepositoryHelper, which builds
                // the SyncData returned to the engine.
                oa.communityX().synchronization()
                    .createTour(SyncUtils.asUploadJson(tourToUpload))
                    .syncResult()
                    .let { RepositoryHelper.handleCreateObjectResult(this, imageUploadHelper, it) }
            }
        }()
    }

    /**
     * Same validation as createObjectOnServer, but there is no ownership check, and the server id
     * travels as the request target instead of inside the body.
     */
    internal override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String
    ): SyncData<ResultObject> {
        val tour = dbJson.fromJson(json, Tour::class.java)
        if (tour == null || !SyncUtils.isSyncable(tour) || !tour.isAllowedToSync) {
            syncLogger.e(
                this.javaClass.simpleName,
                "${type.identifier}: updateObjectOnServer(id=$id): tour is not valid: $json"
            )
            return SyncData<ResultObject>(null, ContinueWithObjectError(false))
        }

        val imageUploadHelper = ImageUploadHelper.createBlocking(oa.context, tour)

        val preparedPath = SyncUtils.preparePathForUpload(oa.context, tour.path)
        if (preparedPath == null) {
            syncLogger.d(
                this.javaClass.simpleName,
                "${type.identifier}: updateObjectOnServer(id=$id): tour.path is not valid: $json"
            )
            return SyncData<ResultObject>(null, ContinueWithObjectError(false))
        }

        // The local id is stripped and externalInfo is set to null, so only server-side identity
        // goes up. The prepared path is sent as returned, without being flagged as modified.
        val tourToUpload = tour.newBuilder()
            .clearLocalId()
            .primaryImage(imageUploadHelper.uploadPrimaryImage)
            .images(imageUploadHelper.uploadImages)
            .path(preparedPath)
            .meta(
                tour.meta.safeBuilder()
                    .externalInfo(null)
                    .build()
            )
            .build()

        return oa.communityX().synchronization()
            .updateTour(id, SyncUtils.asUploadJson(tourToUpload))
            .syncResult()
            .let { RepositoryHelper.handleUpdateObjectResult(this, id, imageUploadHelper, it) }
    }

    /**
     * Deletes by server id; the reply is interpreted by RepositoryHelper.handleDeleteObjectResult.
     */
    internal override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        return oa.communityX().synchronization()
            .deleteTour(id)
            .syncResult()
            .let { RepositoryHelper.handleDeleteObjectResult(this, id, it) }
    }

    /**
     * Per-field merge rules keyed by JSON property name: geometry fields (geoJson, track) use
     * TAKE_NEWEST, images use ID_OBJECT_ARRAY_MERGE, and the other listed collections use
     * SET_MERGE.
     */
    internal override fun mergeStrategies(): Map<String, MergeStrategy> = mapOf(
        "geoJson" to MergeStrategy.TAKE_NEWEST,
        "track" to MergeStrategy.TAKE_NEWEST,
        "difficulties" to MergeStrategy.SET_MERGE,
        "exposition" to MergeStrategy.SET_MERGE,
        "images" to MergeStrategy.ID_OBJECT_ARRAY_MERGE,
        "labels" to MergeStrategy.SET_MERGE,
        "properties" to MergeStrategy.SET_MERGE,
        "seals" to MergeStrategy.SET_MERGE,
        "waypoints" to MergeStrategy.SET_MERGE,
    )

    override fun newItem(args: Bundle?): Tour {
        // The same generated value serves as both id and localId, so the tour can be addressed
        // locally before any server id exists.
        val timestamp = SyncEngine.generateId(type)

        return Tour.builder().id(timestamp).localId(timestamp)
            .title(args?.getString(ARG_TITLE))
            .category(
                Category.builder()
                    .id(args?.getString(ARG_CATEGORY_ID, DEFAULT_CATEGORY_ID) ?: DEFAULT_CATEGORY_ID)
                    .title(args?.getString(ARG_CATEGORY_TITLE, "") ?: "")
                    .ooiType(OoiType.TOUR)
                    .build()
            )
            .meta(
                Meta.builder()
                    .workflow(Meta.WorkflowState.NEW)
                    .build()
            )
            .apply {
                // Example: a bundle with allowed_to_sync=false gives a tour that
                // createObjectOnServer will refuse to upload; a bundle without the key leaves the
                // builder default.
                if (args != null && args.containsKey(ARG_IS_ALLOWED_TO_SYNC)) {
                    isAllowedToSync(args.getBoolean(ARG_IS_ALLOWED_TO_SYNC, true))
                }
            }
            .build()
    }

    internal override fun generateSuggestions(
        response: IdListResponse,
        repositoryQuery: RepositoryQuery
    ): List<FilterSuggestion> {
        // Category suggestions are computed from the id list response with help from the sync
        // engine.
        return FilterSuggestionGenerator.generateCategorySuggestions(
            syncEngine, response,
            repositoryQuery
        )
    }

    /**
     * Sets all tours of this repository that are not allowed to sync as allowed to sync,
     * except for those whose local or backend id is among the specified ids.
     *
     * @param ids Ids to exclude.
     *
     * @return a [BaseRequest] running all updates.
     */
    fun setAllAllowedToSyncExcept(
        vararg ids: String
    ): BaseRequest<Unit> {
        // Duplicates in the vararg collapse, and the set is used both for local and backend ids.
        val idSet = setOf(*ids)

        val idsQuery = linkedMapOf<String, Set<String>>()

        // With no ids given, no exclusion filter is added, so every tour with isAllowedToSync
        // false is selected.
        if (idSet.isNotEmpty()) {
            idsQuery["localId"] = idSet
            idsQuery["backendId"] = idSet
        }

        // Selects stored objects whose json.isAllowedToSync is false and whose localId and
        // backendId are both outside the id set.
        val idsOfTrackerItemsToUpdate: SyncEngineObjectStoreQuery = SyncEngineObjectStoreQuery.builder()
            .falseBooleanProperties(
                setOf(String.format(Locale.ENGLISH, "json.%s", "isAllowedToSync"))
            )
            .noneOfStringProperties(idsQuery)
            .build()

        val updateCalls = syncEngine.query(idsOfTrackerItemsToUpdate)
            .map {
                // Only the localId of each match is used to reload the full tour.
                val id = it.getString("localId")

                // The flag is checked again after loading, and an already-allowed tour is passed
                // through unchanged without another write.
                load(id).chain { tour ->
                    if (tour.isAllowedToSync) {
                        return@chain RequestFactory.createResultRequest(tour)
                    }

                    val updatedTour = tour.newBuilder()
                        .isAllowedToSync(true)

                    // A null from update() becomes a failed request with an ApiException, so one
                    // bad tour still shows up in the combined result.
                    update(updatedTour.build())
                        ?: RequestFactory.createResultRequest(ApiException("setAllAllowedToSyncExcept(): update() returned null"))
                }
            }

        // All per-tour requests are combined into the single BaseRequest<Unit> returned to the
        // caller.
        return oa.util().iterative(updateCalls)
    }

    /**
     * Creates and persists a tour from the locally stored track with the given id,
     * using simplified coordinates of the track's path.
     *
     * @return a [BaseRequest] wrapping the created [Tour]
     */
    fun importTrack(trackId: String): BaseRequest<Tour> {
        // Fetch the local corresponding track object and get the tour path from it.

        return RepositoryManager.instance(oa.context).tracks
            .load(trackId)
            .chainOptional { track ->
                if (track == null) {
                    // A missing track ends the chain with a NoResultException result instead of an
                    // exception.
                    return@chainOptional RequestFactory.createResultRequest(NoResultException("importTrack: Failed to load local track object"))
                }

                // A track with no path has no geometry to convert, so it is rejected the same way.
                val trackPath = track.path
                    ?: return@chainOptional RequestFactory.createResultRequest(NoResultException("importTrack: Local track object is invalid and has no 'path'"))

                // The whole conversion runs inside a block request; its Tour result is then passed
                // to create in the next chain step.
                oa.util().block {
                    // Segments without a main feature collection are dropped, and each remaining
                    // feature's joined coordinates are simplified and rebuilt as one LineString
                    // feature.
                    val tourPathSegments = trackPath.segments.mapNotNull { pathSegment ->
                        val main = pathSegment.main ?: return@mapNotNull null

                        val features = main.features.map {
                            val coordinates = it.joinedCoordinates()
                            val simplifiedCoordinates = GeoJsonSimplification.simplify(coordinates)
                            LineString.builder()
                                .coordinates(simplifiedCoordinates)
                                .build()
                                .asFeature()
                        }

                        val mainFeatureCollection = main.newBuilder()
                            .features(features)
                            .build()

                        pathSegment.newBuilder()
                            .from(mainFeatureCollection)
                            .build()
                    }

                    // The track's path meta is kept, and originalTourId is set to the track id as
                    // a reference to the source.
                    val tourPath = TourPath.builder()
                        .segments(tourPathSegments)
                        .meta(
                            trackPath.meta.newBuilder()
                                .originalTourId(trackId)
                                .build()
                        )
                        .build()

                    // This summary comes from the new simplified path and feeds the tour's own
                    // metrics; the one read below comes from the original track path and feeds
                    // clientEdit.
                    val pathSummary: TourPathSummary = tourPath.meta.summary

                    // Lengths and heights are rounded to whole numbers, for example a length of
                    // 1234.5 becomes 1235 and an ascent of 86.4 becomes 86.
                    val trackMetrics = Metrics.builder()
                        .length(pathSummary.length.roundToInt())
                        .duration(
                            Duration.builder()
                                .minimal(pathSummary.duration)
                                .build()
                        )
                        .run {
                            val elevationBuilder = Elevation.builder()
                                .ascent(pathSummary.ascent.roundToInt())
                                .descent(pathSummary.descent.roundToInt())
                                .maxAltitude(Math.round(pathSummary.maxAltitude.toDouble()).toInt())
                                .minAltitude(Math.round(pathSummary.minAltitude.toDouble()).toInt())
                                .elevationProfile(track.metrics?.elevation?.elevationProfile)

                            return@run elevation(elevationBuilder.build())
                        }
                        .build()

                    val summary: TourPathSummary = trackPath.meta.summary

                    val metrics = Metrics.builder()
                        .length(summary.length.roundToInt())
                        .duration(
                            Duration.builder()
                                .minimal(summary.movingTime ?: pathSummary.duration)
                                .build()
                        )
                        .run {
                            val elevationBuilder = Elevation.builder()
                                .ascent(summary.ascent.roundToInt())
                                .descent(summary.descent.roundToInt())
                                .maxAltitude(Math.round(summary.maxAltitude.toDouble()).toInt())
                                .minAltitude(Math.round(summary.minAltitude.toDouble()).toInt())

                            return@run elevation(elevationBuilder.build())
                        }
                        .build()

                    // The track's category is reused with its ooiType switched to TOUR; texts,
                    // waypoints and images are copied as they are.
                    val tour = Tour.builder()
                        .category(
                            track.category.newBuilder()
                                .ooiType(OoiType.TOUR)
                                .build()
                        )
                        .title(track.title)
                        .point(track.point)
                        .texts(track.texts)
                        .waypoints(track.waypoints)
                        .images(track.images)
                        .metrics(trackMetrics)
                        .clientEdit(
                            TourClientEdit.builder()
                                .metrics(metrics)
                                .build()
                        )
                        .path(tourPath)
                        .build()

                    // Tags are generated from the fully built tour, so they can draw on its
                    // metrics and path; that is why a second builder pass is needed.
                    tour.newBuilder()
                        .properties(Utils.generateTagsFor(oa.context, tour))
                        .build()
                }
            }
            .chainOptional { tourToCreate ->
                tourToCreate?.let { this.create(it) }
                    ?: RequestFactory.createResultRequest(NoResultException("importTrack: ToursRepository.create returned null"))
            }
    }

    /**
     * Import the given GPX file.
     * The [GPXImport] object returned from the request will always be non-null and can be
     * examined for more details on the error.
     *
     * @param persistImport If set to `true` (default), the imported tour will be persisted,
     *                      the saved object can be accessed through [GPXImport.data].
     *
     *                      If set to `false`, the request will not persist the imported tour.
     *                      The returned tour can be accessed through [GPXImport.data].
     *
     * @return an [BaseRequest] wrapping a [GPXImport]
     */
    @JvmOverloads
    fun importGPXTrack(
        uri: Uri,
        persistImport: Boolean = true
    ): BaseRequest<GPXImport> {
        // File reading and encoding run inside a block request; a SecurityException while reading
        // is treated like an unreadable file.
        return oa.util().block {
            // The Base64-encoded representation of this GPX file:
            val base64Data = try {
                StreamUtils.getBytesFromUri(oa.context, uri)
            } catch (exception: SecurityException) {
                null
            }?.let { Base64.encodeToString(it, Base64.DEFAULT) }

            // An empty file encodes to an empty string, so both an unreadable and an empty file
            // end up as INVALID_FILE.
            if (!base64Data.isNullOrBlank()) {
                // The file name is taken from the last path segment of the uri.
                GPXData.builder()
                    .data(base64Data)
                    .filename(uri.lastPathSegment)
                    .build()
            } else {
                null
            }
        }.chainOptional { gpxData ->
            if (gpxData == null) {
                RequestFactory.createResultRequest(GPXImport(null, GPXImport.Error.INVALID_FILE))
            } else {
                // The server converts the GPX data into tour JSON; nothing is stored locally until
                // the persist step below.
                oa.communityX().gpx()
                    .importTrack(gpxData)
                    .chainResult { tourResponse ->
                        if (tourResponse.isSuccess && tourResponse.getOrNull() != null) {
                            // The server JSON is converted into a Tour with the shared mapper, and
                            // tags are generated before any create.
                            val importedTour = ObjectMappers.getSharedMapper()
                                .convertValue(tourResponse.getOrNull(), Tour::class.java)
                            val tour = importedTour.newBuilder()
                                .properties(Utils.generateTagsFor(oa.context, importedTour))
                                .build()

                            // When persisting, both a null request from create() and a null
                            // created tour map to UNKNOWN.
                            if (persistImport) {
                                create(tour)
                                    ?.transformOptional { createdTour ->
                                        if (createdTour != null) {
                                            GPXImport(createdTour, null)
                                        } else {
                                            GPXImport(null, GPXImport.Error.UNKNOWN)
                                        }
                                    }
                                    ?: RequestFactory.createResultRequest(GPXImport(null, GPXImport.Error.UNKNOWN))
                            } else {
                                // Without persisting, the converted tour is returned, but it has
                                // no local id from storage.
                                RequestFactory.createResultRequest(GPXImport(tour, null))
                            }

                        } else {
                            // CommunityUserApiException is checked first, so it wins even if it is
                            // also an ApiException.
                            val error = when (tourResponse.exceptionOrNull()) {
                                is CommunityUserApiException -> {
                                    GPXImport(null, GPXImport.Error.NOT_LOGGED_IN)
                                }

                                is ApiException -> {
                                    GPXImport(null, GPXImport.Error.INVALID_FILE)
                                }

                                else -> {
                                    // For unclassified failures, connectivity decides the error:
                                    // no network gives NETWORK_ERROR, otherwise UNKNOWN.
                                    GPXImport(
                                        null,
                                        when (ConnectivityHelper.isNetworkAvailable(oa.context)) {
                                            true -> GPXImport.Error.UNKNOWN
                                            else -> GPXImport.Error.NETWORK_ERROR
                                        }
                                    )
                                }
                            }
                            RequestFactory.createResultRequest(error)
                        }
                    }
            }
        }
    }

}
