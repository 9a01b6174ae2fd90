/*
 * Stores offline map items in the sync engine and keeps them in step with the server through the
 * community synchronization calls, each wrapped by RepositoryHelper. Items come from newItem,
 * which builds them from Bundle arguments. createBlocking and updateBlocking set their created and
 * modified times before full and snippet json are written. RelatedOois stores a map's contents,
 * their navigation data and their images in the offline repository, and loadOfflineIdCollection
 * links those stored contents back to their map. hitMapIds is shared between calls and is only
 * touched under its own lock.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.image.ImageOptions
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.chain
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.offlinemap.OfflineMapConfig
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Timestamp
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.parcelable.stubs.BoundingBoxWrapper
import okhttp3.Request

/**
 * The user's offline maps, synced with the server, and through [relatedOois] the contents
 * downloaded with them into the [OfflineRepository].
 */
class OfflineMapsRepository(oa: OAX, syncLogger: Logger) :
    Repository<OfflineMap>(oa, Type.OFFLINE_MAPS, syncLogger) {

    /**
     * Which offline map each downloaded content belongs to.
     */
    class OfflineIdCollection(private val mapIdsByOoiId: Map<String, String>) {

        /**
         * Returns null for a null id and for ids that belong to no map.
         */
        fun getMapId(ooiId: String?): String? = ooiId?.let { mapIdsByOoiId[it] }
    }

    /**
     * One instance per repository, handed out by relatedOois().
     */
    private val relatedOois = RelatedOois()

    /**
     * Ids of the maps already reported by addHitForMap for the life of this repository; every
     * access is synchronized on the set.
     */
    private val hitMapIds = mutableSetOf<String>()

    fun relatedOois(): RelatedOois = relatedOois

    override val objectClass: Class<OfflineMap> get() = OfflineMap::class.java

    /**
     * Reads every stored map through the validating mapper; conversions that give null are
     * dropped.
     */
    private fun loadOfflineMapsBlocking(): List<OfflineMap> =
        syncEngine.loadJsonsByLocalIds(syncEngine.loadLocalIds(), false)
            .mapNotNull { dbJson.fromJson(it.json, OfflineMap::class.java, true) }

    /**
     * Runs the blocking read inside a request from oa.util().block.
     */
    fun loadOfflineMaps(): BaseRequest<List<OfflineMap>> = oa.util().block { loadOfflineMapsBlocking() }

    /**
     * Each map's related content is keyed by its id and by the local id of every offline copy
     * found for it: map M for content 123 stored under L1 gives 123 and L1, both pointing to M. A
     * later map with the same content overwrites the earlier entry.
     */
    fun loadOfflineIdCollection(offlineMaps: List<OfflineMap>): BaseRequest<OfflineIdCollection> =
        oa.util().block {
            val offline = RepositoryManager.instance(oa.context).offline
            val mapIds = mutableMapOf<String, String>()
            for (offlineMap in offlineMaps) {
                val ooiId = offlineMap.relatedObject?.id ?: continue
                mapIds[ooiId] = offlineMap.id
                offline.syncEngine.loadJsonsByBackendIds(listOf(ooiId), false).forEach {
                    mapIds[it.localId] = offlineMap.id
                }
            }
            OfflineIdCollection(mapIds)
        }

    /**
     * Gives the first stored map whose related object id equals ooiId, or null if there is none.
     */
    fun findOfflineMapForOoi(ooiId: String): BaseRequest<OfflineMap?> =
        oa.util().block { loadOfflineMapsBlocking().firstOrNull { it.relatedObject?.id == ooiId } }

    /**
     * Counts a tile served from the offline map with [mapId]; each map is reported to the server
     * once per session.
     */
    fun addHitForMap(mapId: String) {
        // add returns true only the first time, and the lock keeps two concurrent callers from
        // both treating the id as new. The report runs asynchronously and its result is ignored.
        val isNew = synchronized(hitMapIds) { hitMapIds.add(mapId) }
        if (isNew) {
            oa.platformDataX().mapRoyaltiesHit(setOf(mapId)).async { }
        }
    }

    override fun newItem(args: Bundle?): OfflineMap {
        // The id comes from the arguments, or is generated for the repository type when the
        // arguments have none.
        val id = args?.getString(ARG_ID) ?: SyncEngine.generateId(type)
        val builder = OfflineMap.builder().id(id).devices(HashSet())
        // Without arguments, only the id, the local id and an empty device set are set.
        if (args == null) {
            return builder.localId(id).build()
        }
        // Values of the wrong type become null through as?, and overlay names for which from
        // returns null are dropped.
        val mapConfig = OfflineMapConfig.builder()
            .type(args.getSerializable(ARG_MAP_TYPE) as? BaseMap.MapType)
            .name(args.getString(ARG_MAP_NAME))
            .style(args.getSerializable(ARG_STYLE_NAME) as? BaseMapStyle.Name)
            .sources(args.getStringArray(ARG_SOURCES)?.toList())
            .overlayNames(args.getStringArray(ARG_OVERLAY_NAMES)?.mapNotNull { BaseMapOverlay.Name.from(it) }?.toSet())
            .build()
        // Missing zoom values read as 0 and a missing full-size flag as false, which are the
        // Bundle defaults.
        builder
            .title(args.getString(ARG_TITLE))
            .mapConfig(mapConfig)
            .minZoom(args.getInt(ARG_MIN_ZOOM))
            .maxZoom(args.getInt(ARG_MAX_ZOOM))
            .boundingBoxes(args.getParcelableArrayList<BoundingBoxWrapper>(ARG_BOUNDING_BOXES)?.mapNotNull { it.value() })
            .relatedObject(BundleUtils.getRelatedOoi(args, ARG_RELATED_OBJECT))
            .isFullsizeDownload(args.getBoolean(ARG_IS_FULLSIZE_DOWNLOAD))
        // A stored map's id (a map downloaded again) keeps its local id, so the item can be updated.
        builder.localId(if (args.getString(ARG_ID) == null) id else findMatchingLocalIdBlocking(id) ?: id)
        return builder.build()
    }

    /**
     * Keeps the existing meta and timestamp fields and sets lastModifiedAt to now; createdAt is
     * set only for a new item.
     */
    private fun withTimestamp(item: OfflineMap, created: Boolean): OfflineMap {
        val now = TimestampUtils.iso8601Timestamp()
        val timestamp = (item.meta?.timestamp?.newBuilder() ?: Timestamp.builder()).lastModifiedAt(now)
        if (created) {
            timestamp.createdAt(now)
        }
        return item.newBuilder()
            .meta((item.meta?.newBuilder() ?: Meta.builder()).timestamp(timestamp.build()).build())
            .build()
    }

    override fun createBlocking(item: OfflineMap): OfflineMap? {
        val newInstance = withTimestamp(item, true)
        // The item is written as full json and as snippet json. When the engine returns null, this
        // returns null, no ids are refreshed and no broadcast goes out.
        return syncEngine.create(
            null,
            dbJson.asJson(newInstance),
            dbJson.asSnippetJson(newInstance),
            TimestampUtils.iso8601Timestamp()
        )?.let {
            dbJson.fromJson(it, OfflineMap::class.java)
        }?.also {
            refreshCachedIds()
            sendCreateBroadcast(it.getLocalId(), it.getBackendId())
        }
    }

    override fun updateBlocking(item: OfflineMap): OfflineMap? {
        // With no local id on the item and none found for its id there is nothing to update, and
        // null is returned.
        val localId = item.getLocalId() ?: findMatchingLocalIdBlocking(item.id) ?: return null
        // The resolved local id is also put into the stored json.
        val newInstance = withTimestamp(item, false).newBuilder().localId(localId).build()
        return syncEngine.update(
            localId,
            dbJson.asJson(newInstance),
            dbJson.asSnippetJson(newInstance)
        )?.let {
            dbJson.fromJson(it, OfflineMap::class.java)
        }?.also {
            sendUpdateBroadcast(it.getLocalId(), it.getBackendId())
        }
    }

    override fun fetchAllIds(): SyncData<List<ResultIdObject>> =
        RepositoryHelper.handleFetchAllIdsIdListAnswerResult(
            this,
            oa.communityX().synchronization().loadOfflineMapIds().syncResult()
        )

    /**
     * Each server map becomes a result holding its own json as both the full and the snippet form,
     * plus its lastModifiedAt, which is null when the map has no timestamp.
     */
    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> =
        RepositoryHelper.handleResult(
            this,
            logFunctionName = "fetchObjectsFromServer",
            logParameters = mapOf("ids" to ids),
            result = oa.communityX().synchronization().loadOfflineMaps(ids).syncResult().map { offlineMaps ->
                offlineMaps.map { offlineMap ->
                    ResultObject(
                        offlineMap.id,
                        dbJson.asJson(offlineMap),
                        dbJson.asSnippetJson(offlineMap),
                        offlineMap.meta?.timestamp?.lastModifiedAt
                    )
                }
            }
        )

    /**
     * The server's answer is not read: the json as sent serves as both the full and the snippet
     * form of the result.
     */
    override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> =
        RepositoryHelper.handleResult(
            this,
            logFunctionName = "createObjectOnServer",
            result = oa.communityX().synchronization().createOfflineMap(json).syncResult().map {
                ResultObject(json.path("id").asText(), json, json, serverTimestamp(json, timestamp))
            }
        )

    override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String
    ): SyncData<ResultObject> =
        RepositoryHelper.handleResult(
            this,
            logFunctionName = "updateObjectOnServer",
            logParameters = mapOf("id" to id),
            result = oa.communityX().synchronization().updateOfflineMap(json.put("id", id)).syncResult().map {
                ResultObject(id, json, json, serverTimestamp(json, timestamp))
            }
        )

    /**
     * The server keeps a map as sent and lists it under the map's own modification time, which the base must hold: the local
     * write's time differs from it, so the next sync took the map as changed on the server and dropped a removal made before.
     */
    private fun serverTimestamp(json: ObjectNode, timestamp: String): String =
        json.path("meta").path("timestamp").path("lastModifiedAt").asText(timestamp)

    /**
     * The stored json is not needed; only the id is sent.
     */
    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> =
        RepositoryHelper.handleDeleteObjectResult(
            this,
            id,
            oa.communityX().synchronization().deleteOfflineMap(id).syncResult()
        )

    /**
     * Returns null, meaning no error, for every tag, key and list, without reading them.
     */
    override fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>
    ): SyncError? = null

    /**
     * Downloads the contents shown on offline maps into the [OfflineRepository], with their
     * navigation data and images.
     */
    inner class RelatedOois {

        /**
         * Looked up on every access rather than kept.
         */
        private val offline: OfflineRepository
            get() = RepositoryManager.instance(oa.context).offline

        /**
         * Loads the content with the UPDATE caching policy. Then, in one blocking step, it removes
         * any stored copy by the content's id and stores the loaded content under a fresh local
         * id. The loaded object is returned; if storing yields null, the request fails with
         * IllegalStateException.
         */
        fun download(ooiId: String): BaseRequest<OoiDetailed> =
            oa.contents().loadOoi(ooiId, CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
                .chain { ooi ->
                    oa.util().block {
                        // A stored copy is only marked deleted and keeps its local id, so the new copy gets a new one.
                        val localId = SyncEngine.generateId(Type.OFFLINE)
                        offline.deleteByIdsBlocking(listOf(ooi.id))
                        // The content as loaded is handed on: its id is the server's, which an item's offline map names.
                        offline.createBlocking(dbJson.fromJson(dbJson.asJson(ooi).put("localId", localId), OoiDetailed::class.java))
                            ?.let { ooi } ?: throw IllegalStateException("Offline content $ooiId could not be stored")
                    }
                }

        /**
         * A null id gives an empty list, so nothing is deleted.
         */
        fun delete(ooiId: String?): BaseRequest<List<String>> =
            offline.deleteByIds(listOfNotNull(ooiId))

        fun downloadNavigationBlob(ooiId: String, query: NavigationQuery): BaseRequest<Boolean> =
            oa.navigation().loadNavigationGeoJson(ooiId, query).chain { featureCollection ->
                val mapper = ObjectMappers.getSharedMapper()
                // The blob metadata holds the profile, the speed only when the query has one, and
                // the sources as an array, which is empty when there are none.
                val metadata = mapper.createObjectNode()
                    .put(OfflineRepository.METADATA_KEY_BLOB_NAVIGATION_PROFILE, query.profile)
                query.speed?.let { metadata.put(OfflineRepository.METADATA_KEY_BLOB_NAVIGATION_SPEED, it) }
                metadata.set<ObjectNode>(OfflineRepository.METADATA_KEY_BLOB_NAVIGATION_SOURCES, mapper.valueToTree(query.sources ?: emptySet<Any>()))
                // The feature collection is serialized to bytes and stored under the content id as
                // the navigation blob.
                offline.createBlob(
                    ooiId,
                    OfflineRepository.BLOB_KEY_NAVIGATION,
                    metadata,
                    mapper.writeValueAsBytes(featureCollection).inputStream()
                )
            }

        fun downloadImage(ooiId: String, image: Image): BaseRequest<Image> {
            // Requests the image at the builder's max size. When getImageUrl gives no url, as
            // ImgOAStatic does for a null or blank id, the request fails with
            // IllegalArgumentException.
            val url = oa.image().getImageUrl(image.id, ImageOptions.builder().max().build())
                ?: return com.zendelix.sdk.api.RequestFactory.createResultRequest(IllegalArgumentException("Image ${image.id} has no url"))
            return oa.util().inputStream(Request.Builder().url(url).build()).chain { stream ->
                oa.util().block {
                    // The stream is closed in finally, whether the blob was stored, createBlob
                    // threw, or the content was not found.
                    val stored = try {
                        // The image blob is attached to the local id of the stored content, so the
                        // content must be downloaded first.
                        val parentId = offline.findMatchingLocalIdBlocking(ooiId)
                            ?: throw IllegalStateException("Offline content $ooiId is not stored")
                        offline.syncEngine.createBlob(
                            image.id,
                            OfflineRepository.BLOB_KEY_IMAGE_DATA,
                            parentId,
                            ObjectMappers.getSharedMapper().createObjectNode(),
                            stream
                        )
                    } finally {
                        stream.close()
                    }
                    // A false result from createBlob fails the request; on success the cached ids
                    // are refreshed and the image is returned.
                    if (!stored) throw IllegalStateException("Image ${image.id} could not be stored")
                    offline.refreshCachedIds()
                    image
                }
            }
        }
    }

    companion object {
        /**
         * Keys of the Bundle arguments that newItem reads.
         */
        private const val ARG_ID = "id"
        private const val ARG_TITLE = "title"
        private const val ARG_MAP_TYPE = "map_type"
        private const val ARG_MAP_NAME = "map_name"
        private const val ARG_MIN_ZOOM = "min_zoom"
        private const val ARG_MAX_ZOOM = "max_zoom"
        private const val ARG_SOURCES = "sources"
        private const val ARG_STYLE_NAME = "style_name"
        private const val ARG_OVERLAY_NAMES = "overlay_names"
        private const val ARG_BOUNDING_BOXES = "bounding_boxes"
        private const val ARG_RELATED_OBJECT = "related_object"
        private const val ARG_IS_FULLSIZE_DOWNLOAD = "is_fullsize_download"
    }
}
