/*
 * Keeps one repository's objects in a local store and reconciles them with a server through a
 * three-way sync. Local writes (create, update, delete, restore, reset) go to the SyncEngineStore,
 * recompute a cached classification of unsynced ids and, for some of them, notify an optional
 * ObjectListener. sync() runs the BEFORE queue, then syncObjects, then the AFTER queue.
 * syncObjects compares the server's id/timestamp list, the local id/timestamp list and the base
 * key-value pairs, which hold the timestamps agreed at the last sync, to decide what to download,
 * upload, merge or delete. lazyInit must run first: until then the store is null and nearly every
 * method returns null, false or an empty result. An AtomicBoolean set by cancelSync is checked
 * between steps so a running sync can stop early.
 */
package com.zendelix.sdk.api.sync

import android.content.Context
import androidx.core.util.Pair
import com.couchbase.lite.UnitOfWork
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.sync.diff.JsonDiffTool
import com.zendelix.sdk.api.sync.diff.JsonWithTimestamp
import com.zendelix.sdk.api.sync.diff.MergeResult
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.CreateOnServerFailedError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.QueueFailedContinueSyncError
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.StartAbortedError
import com.zendelix.sdk.api.sync.engine.SyncCancelledError
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.engine.UnknownSyncError
import com.zendelix.sdk.api.sync.engine.UpdateOnServerFailedError
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.store.CouchbaseStore
import com.zendelix.sdk.api.sync.store.SyncEngineStore
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob
import com.zendelix.sdk.api.sync.store.images.SyncMedia
import com.zendelix.sdk.api.sync.store.keyvalue.KeyValuePair
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.search.SearchIdListAnswer
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils
import java.io.InputStream
import java.util.Arrays
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Context is used only to open the store in lazyInit. The repository supplies the server calls,
 * merge strategies, batch size, loggers and the start/finish hooks that sync() calls.
 */
class SyncEngine(val context: Context, private val repository: Repository<*>) {

    /**
     * Set by cancelSync and cleared at the start of every sync(). The sync steps check it between
     * batches and between objects, and updateSyncObjectId refuses to work while it is set.
     */
    private val syncCancelled = AtomicBoolean(false)

    private var objectListener: ObjectListener? = null

    /**
     * Callbacks fire only after successful local writes made through create, update,
     * updateSyncObjectState and deleteObjectsAndRelatedMedia. Objects written during sync() do not
     * trigger them.
     */
    interface ObjectListener {

        fun onCreateObject(type: Repository.Type, data: ObjectNode)

        fun onUpdateObject(type: Repository.Type, data: ObjectNode)

        fun onObjectsDeleted(type: Repository.Type, ids: List<String>)

        /**
         * Receives only the repository type and the new state, not the id of the object whose
         * state changed.
         */
        fun onUpdateObjectState(type: Repository.Type, newState: SyncObject.State)
    }

    /**
     * The four sets are disjoint. added holds ids that are local but not in the base and carry a
     * real timestamp. updated holds ids in both whose local timestamp differs. deleted holds base
     * ids that are missing locally. localOnly holds ids that are local but not in the base and
     * carry the epoch-zero timestamp.
     */
    class UnsyncedObjectIds(
        val added: Set<String>,
        val updated: Set<String>,
        val deleted: Set<String>,
        val localOnly: Set<String>,
    )

    /**
     * Compares the base pairs (id to last synced timestamp) with the local id/timestamp list.
     * Example: base {A: t1, B: t1} and local {A: t2, C: t3, D: epoch} give updated {A}, deleted
     * {B}, added {C} and localOnly {D}.
     */
    private fun refreshUnsyncedObjectIds() {
        /**
         * Without a store the cache is left unchanged. Before lazyInit it therefore stays null,
         * and unsyncedObjectIds reports four empty sets.
         */
        val syncEngineStore = syncEngineStore ?: return
        val baseIds = syncEngineStore.keyValuePairs.associate { it.key to it.value }
        val localIds = syncEngineStore.localSyncIds.associate { it.id to it.timestamp }
        val updated: MutableSet<String> = LinkedHashSet()
        val deletedOrUnknown: MutableSet<String> = LinkedHashSet()
        /**
         * The ISO-8601 text for millisecond 0. A local timestamp equal to it marks an entry that
         * does not count as a local change.
         */
        val defaultDateString = TimestampUtils.iso8601Timestamp(0L)
        for ((key, value) in baseIds) {
            val localTimestamp = localIds[key]
            if (localTimestamp == null) {
                deletedOrUnknown.add(key)
                continue
            }
            // An epoch-zero local timestamp never counts as an update, even when it differs from
            // the base value.
            if (localTimestamp != value && localTimestamp != defaultDateString) {
                updated.add(key)
            }
        }
        /**
         * associate and filter keep the store's order, so each set keeps the order in which the
         * store listed the ids.
         */
        val added = localIds
            .filter { !baseIds.containsKey(it.key) && it.value != defaultDateString }
            .keys
        // local entries with the default timestamp count as local-only
        val localOnly = localIds
            .filter { !baseIds.containsKey(it.key) && it.value == defaultDateString }
            .keys
        /**
         * The whole cache is replaced at once, so readers never see a mix of old and new sets.
         */
        cachedUnsyncedObjectIds = UnsyncedObjectIds(added, updated, deletedOrUnknown, localOnly)
    }

    /**
     * Null until the first successful refresh. It is read only through unsyncedObjectIds.
     */
    private var cachedUnsyncedObjectIds: UnsyncedObjectIds? = null

    /**
     * Store-related functionality.
     */
    private var syncEngineStore: SyncEngineStore? = null

    /**
     * Opens a store named after the repository type identifier and fills the cache. It must run
     * before every other call; calling it again replaces the store instance.
     */
    fun lazyInit() {
        syncEngineStore = CouchbaseStore(context, repository.type.identifier)
        refreshUnsyncedObjectIds()
    }

    fun setObjectListener(listener: ObjectListener?) {
        objectListener = listener
    }

    /**
     * Ids rejected by SyncUtils.isLocalId are first translated through the backend-to-local
     * mapping. An unmapped backend id yields false. The final check scans the full list of local
     * ids.
     */
    fun doesObjectExist(localId: String): Boolean {
        var id: String? = localId
        if (!SyncUtils.isLocalId(localId)) {
            id = mapBackendIdToLocalId(localId)
        }
        return id?.let { loadLocalIds().contains(it) } ?: false
    }

    fun containsBackendId(backendId: String): Boolean {
        return syncEngineStore?.hasBackendId(backendId) ?: false
    }

    fun loadJsonsByBackendIds(
        backendIds: List<String>?,
        allowDeletedObjects: Boolean,
    ): List<SyncDatabaseObject> {
        return syncEngineStore?.getObjectsByBackendIds(backendIds, allowDeletedObjects) ?: emptyList()
    }

    fun loadSnippetsJsonsByBackendIds(
        backendIds: List<String>?,
        allowDeletedObjects: Boolean,
    ): List<SyncDatabaseObject> {
        return syncEngineStore?.getSnippetObjectsByBackendIds(backendIds, allowDeletedObjects) ?: emptyList()
    }

    fun loadJsonsByLocalIds(localIds: List<String>?, allowDeletedObjects: Boolean): List<SyncDatabaseObject> {
        return syncEngineStore?.getObjectsByLocalIds(localIds, allowDeletedObjects) ?: ArrayList()
    }

    fun loadSnippetsJsonsByLocalIds(localIds: List<String>?, allowDeletedObjects: Boolean): List<SyncDatabaseObject> {
        return syncEngineStore?.getSnippetObjectsByLocalIds(localIds, allowDeletedObjects) ?: emptyList()
    }

    fun loadBackendIds(): List<String> {
        return syncEngineStore?.backendIds ?: emptyList()
    }

    fun loadLocalIds(): List<String> {
        return syncEngineStore?.localIds ?: emptyList()
    }

    /**
     * Entries whose local id is null are dropped, so a backend id without a local object is simply
     * absent from the map.
     */
    fun mapBackendIdsToLocalIds(backendIds: List<String>): Map<String, String> {
        return syncEngineStore?.getMappedLocalIds(backendIds)?.mapNotNull { (id, localId) -> localId?.let { id to it } }?.toMap() ?: emptyMap()
    }

    /**
     * Unlike the reverse mapping, this one keeps null values, so a local id that has no backend id
     * yet still appears as a key.
     */
    fun mapLocalIdsToBackendIds(localIds: List<String>): Map<String, String?> {
        return syncEngineStore?.getMappedBackendIds(localIds) ?: emptyMap()
    }

    /**
     * Returns null both when the id has no mapping and when the store is not open.
     */
    fun mapBackendIdToLocalId(backendId: String): String? {
        return mapBackendIdsToLocalIds(listOf(backendId))[backendId]
    }

    fun mapLocalIdToBackendId(localId: String): String? {
        return mapLocalIdsToBackendIds(listOf(localId))[localId]
    }

    fun query(query: SyncEngineObjectStoreQuery?): List<SyncEngineObjectStoreQueryResult> =
        syncEngineStore?.query(query) ?: emptyList()

    /**
     * Without a store the result is an empty Simple response with start, count and total all 0.
     */
    private fun queryLocalIds(query: SyncEngineObjectStoreQuery?): IdListResponse =
        syncEngineStore?.queryLocalIds(query)
            ?: IdListResponse.Simple(emptyList(), 0, 0, 0)

    /**
     * Tries distance sorting first and falls back to a plain store query when that returns null.
     * Filter suggestions are added only when the query asks for them, ids are present and the
     * repository returns a non-empty suggestion list; otherwise the plain response is returned
     * unchanged.
     */
    fun queryLocalIds(query: RepositoryQuery?): IdListResponse {
        val idListResponse = queryLocalIdsWithGeoSpatialSorting(query)
            ?: queryLocalIds(QueryConverter.asObjectStoreQuery(query))

        if (idListResponse.ids == null
            || query == null
            || !query.mGenerateSuggestions
        ) {
            return idListResponse
        }

        val filterSuggestions = repository.generateSuggestions(idListResponse, query)

        if (filterSuggestions == null || filterSuggestions.isEmpty()) {
            return idListResponse
        }

        // Active suggestions come first, in their original relative order because sortedWith is
        // stable. Inactive ones follow by count, highest first. Example: [inactive 3, active,
        // inactive 7] becomes [active, inactive 7, inactive 3].
        val sortedFilterSuggestions = filterSuggestions
            .sortedWith { suggestion, suggestion2 ->
                when {
                    suggestion.isActive -> when {
                        suggestion2.isActive -> 0
                        else -> -1
                    }

                    suggestion2.isActive -> 1

                    else -> -(suggestion.count.toInt().compareTo(suggestion2.count.toInt()))
                }
            }

        // Rebuilds the answer as a SearchIdListAnswer. It copies ids, total and start index from
        // the id response and attaches the sorted suggestions.
        return SearchIdListAnswer.builder()
            .contents(CollectionUtils.asIdObjectList(idListResponse.ids))
            .numFound(idListResponse.totalCount)
            .startIndex(idListResponse.startIndex)
            .filterSuggestions(sortedFilterSuggestions)
            .build()
    }

    /**
     * Sorts the local objects by their distance to the query's location ("nearby") or bounding box center ("bboxcenter").
     * Returns null if the query does not request such a sorting or no reference location is available.
     */
    private fun queryLocalIdsWithGeoSpatialSorting(query: RepositoryQuery?): IdListResponse? {
        // Any null here means "no geo sorting", and the caller then runs the normal query.
        if (query?.mFilterQuery == null) {
            return null
        }
        val sortedBy = query.mFilterQuery.getStringValue("sortedBy")
        if (sortedBy.isNullOrEmpty()) {
            return null
        }
        if (!sortedBy.startsWith("bboxcenter") && !sortedBy.startsWith("nearby")) {
            return null
        }

        // "nearby" uses the latitude and longitude from the filter. If either is missing (the NaN
        // default), it falls back to the configured location data source, which may be absent and
        // then gives null. "bboxcenter" uses the bounding box center, which is null without a box.
        val location: ApiLocation? = if (sortedBy.startsWith("nearby")) {
            val latitude = query.mFilterQuery.getDoubleValue(FilterQuery.ParameterName.LATITUDE.rawValue, Double.NaN)
            val longitude = query.mFilterQuery.getDoubleValue(FilterQuery.ParameterName.LONGITUDE.rawValue, Double.NaN)
            if (!latitude.isNaN() && !longitude.isNaN()) {
                ApiLocation.builder().latitude(latitude).longitude(longitude).build()
            } else {
                repository.oa.configuration.locationDataSource?.queryLocation()
            }
        } else if (sortedBy.startsWith("bboxcenter")) {
            query.mFilterQuery.boundingBox?.center
        } else {
            null
        }
        if (location == null) {
            return null
        }

        // Paging is applied in memory after sorting, so the store query asks for -1 as start and
        // count. Only the point coordinates are selected: index 0 is read as longitude and index 1
        // as latitude.
        val results = this.query(
            QueryConverter.asObjectStoreQuery(query)
                .newBuilder()
                .startIndex(-1)
                .count(-1)
                .selectedDoubleProperties(HashSet(listOf("json.point[0]", "json.point[1]")))
                .build()
        )

        val idDistancePairs = ArrayList<Pair<String, Double>>()
        for (result in results) {
            val localId = result.getString("localId") ?: continue
            val longitude = result.getDouble("json.point[0]")
            val latitude = result.getDouble("json.point[1]")
            // Both coordinates must be present and not NaN; otherwise the object gets the
            // end-of-list distance below.
            if (longitude != null && latitude != null && !longitude.isNaN() && !latitude.isNaN()) {
                val distance = location.distanceTo(ApiLocation.builder().longitude(longitude).latitude(latitude).build())
                idDistancePairs.add(Pair(localId, distance.toDouble()))
                continue
            }
            // objects without a valid point are sorted to the end
            idDistancePairs.add(Pair(localId, Double.MAX_VALUE))
        }
        // The sort is stable, so objects at equal distance, including every object without a
        // point, keep the order the store returned them in.
        idDistancePairs.sortWith { pair, pair2 -> pair.second.compareTo(pair2.second) }

        val sortedIds = idDistancePairs.map { it.first }
        val totalCount = sortedIds.size
        // A value of -1 means "all" for count and "from 0" for start, and both are clipped to the
        // total. Example: 10 results with count -1 and start -1 give start 0, count 10 and all
        // ids. A start of 12 is clipped to 10 and yields an empty sublist.
        val count = Math.min(if (query.mCount == -1) totalCount else query.mCount, totalCount)
        val startIndex = Math.min(if (query.mStartIndex != -1) query.mStartIndex else 0, totalCount)
        return IdListResponse.Simple(
            sortedIds.subList(startIndex, Math.min(startIndex + count, totalCount)),
            startIndex,
            count,
            totalCount
        )
    }

    /**
     * Keeps a preset localId or generates "<type identifier>:<uuid>". The id defaults to the local
     * id, so a new object is keyed by its local id until the server assigns another. The json is
     * changed in place even when the store write fails. Returns the same json on success, and null
     * on failure or without a store.
     */
    fun create(parentId: String?, json: ObjectNode, snippetJson: ObjectNode, timestamp: String): ObjectNode? {
        syncEngineStore?.let { store ->
            var localId = json.path("localId").textValue()
            if (localId == null) {
                localId = generateId(repository.type)
            } else {
                StringBuilder().apply {
                    append("localId preset found: ")
                    append(localId)
                }
            }

            var id = json.path("id").textValue()
            id = if (id == null) {
                localId
            } else {
                StringBuilder().apply {
                    append("id preset found: ")
                    append(id)
                }
                id
            }

            // id and localId are written into the full json and localId into the snippet, so both
            // stored forms can be traced back to the local object.
            json.put("id", id)
            json.put("localId", localId)
            snippetJson.put("localId", localId)
            return if (store.addObject(id, localId, parentId, json, snippetJson, timestamp)) {
                refreshUnsyncedObjectIds()
                // syncObjects pushes a local deletion to the server only for ids on the
                // recently-local-deleted list. Clearing the id here keeps a re-created object from
                // being deleted on the server at the next sync.
                store.removeRecentlyLocalDeletedId(id)
                objectListener?.onCreateObject(repository.type, json)
                json
            } else
                null
        }
        return null
    }

    /**
     * The listener is told only when the store reports success. Without a store the result is
     * false.
     */
    fun updateSyncObjectState(localId: String, newState: SyncObject.State): Boolean {
        syncEngineStore?.let { store ->
            val result = store.updateSyncObjectState(localId, newState)
            if (result) {
                objectListener?.onUpdateObjectState(repository.type, newState)
            }
            return result
        } ?: run {
            return false
        }
    }

    fun updateSyncObjectId(id: String, newId: String): Boolean {
        // A cancelled sync (as a reset cancels it) relabels nothing in the store.
        if (syncCancelled.get()) return false
        // Changes the backend id recorded for the object. Returns false when the store is not
        // open.
        return syncEngineStore?.updateSyncObjectBackendId(id, newId) ?: false
    }

    /**
     * Both jsons must already carry a localId; otherwise the error is logged and a
     * RuntimeException is thrown. The localId parameter, not the json field, selects the stored
     * object.
     */
    fun update(localId: String, json: ObjectNode, snippetJson: ObjectNode): ObjectNode? {
        syncEngineStore?.let { store ->
            if (json.path("localId").textValue() == null || snippetJson.path("localId").textValue() == null) {
                repository.syncLogger.e(SyncEngine::class.java.simpleName, "localId must not be null")
                throw RuntimeException("localId must not be null")
            }
            // Stamping the current time as the local timestamp makes it differ from the base
            // value, so the next refresh and the next sync treat the object as locally updated.
            return if (store.updateObject(localId, json, snippetJson, TimestampUtils.iso8601Timestamp())) {
                refreshUnsyncedObjectIds()
                objectListener?.onUpdateObject(repository.type, json)
                json
            } else
                null
        }
        return null
    }

    fun createBlob(id: String, key: String, parentId: String, metadata: ObjectNode, data: InputStream): Boolean {
        return syncEngineStore?.addBlob(id, key, parentId, metadata, data, TimestampUtils.iso8601Timestamp()) ?: false
    }

    /**
     * Fills in localId and id with the same defaults as create. Unlike create, it neither
     * refreshes the unsynced-id cache nor notifies the listener.
     */
    fun createMedia(type: SyncMedia.Type, parentId: String?, json: ObjectNode, data: InputStream): ObjectNode? {
        syncEngineStore?.let { store ->
            val localId = json.path("localId").textValue() ?: generateId(repository.type)
            val id = json.path("id").textValue() ?: localId
            json.put("id", id)
            json.put("localId", localId)
            val result = store.addMedia(type, id, localId, parentId, json, data, TimestampUtils.iso8601Timestamp())
            return if (!result) null else json
        }
        return null
    }

    /**
     * Stores the new json with state NEW and the current time. The null argument is passed through
     * to the store unchanged.
     */
    fun updateMedia(id: String, json: ObjectNode): ObjectNode? {
        syncEngineStore?.let { store ->
            val result = store.updateMedia(id, null, json, SyncMedia.State.NEW, TimestampUtils.iso8601Timestamp())
            return if (!result) null else json
        }
        return null
    }

    fun deleteBlob(id: String, key: String): Boolean {
        return syncEngineStore?.deleteBlob(id, key) ?: false
    }

    fun deleteMedia(id: String, parentBackendId: String?): Boolean {
        return syncEngineStore?.deleteMedia(id, parentBackendId) ?: false
    }

    fun getBlob(id: String, key: String): SyncBlob? {
        return syncEngineStore?.getBlob(id, key)
    }

    fun getMedia(id: String): SyncMedia? {
        return syncEngineStore?.getMedia(id)
    }

    fun getMediaByBackendId(imageId: String): List<SyncMedia> {
        return syncEngineStore?.getMediaByBackendId(imageId) ?: emptyList()
    }

    fun getBlobIdsForKey(key: String): List<String> {
        return syncEngineStore?.getBlobIdsForKey(key) ?: emptyList()
    }

    /**
     * Entries of the returned list may be null, as declared by the store.
     */
    fun loadMediaLocalIds(type: SyncMedia.Type, parentId: String?): List<String?> {
        return syncEngineStore?.getMediaLocalIds(type, parentId) ?: emptyList()
    }

    /**
     * Always passes null as the parent, so the result covers media of the given type for every
     * parent.
     */
    fun loadMediaBackendIds(type: SyncMedia.Type): List<String?> {
        return syncEngineStore?.getMediaBackendIds(type, null) ?: emptyList()
    }

    /**
     * Backend ids are looked up and recorded as recently locally deleted before the objects are
     * removed, and they stay recorded even when the removal fails. Local ids with no backend id
     * (never uploaded) are dropped, so nothing is deleted on the server for them. The cache
     * refresh and listener call happen only on success.
     */
    fun deleteObjectsAndRelatedMedia(localIds: List<String>): Boolean {
        syncEngineStore?.let { store ->
            val backendIds = mapLocalIdsToBackendIds(localIds).values.toList().filterNotNull()
            store.addLocalDeletedIds(backendIds)
            val result = store.deleteObjectsAndRelatedMediaByLocalIds(localIds)
            if (result) {
                refreshUnsyncedObjectIds()
                objectListener?.onObjectsDeleted(repository.type, localIds)
            }
            return result
        }
        return false
    }

    /**
     * Timestamps are stored under the enum's rawValue. A null value is how this class resets
     * EMPTY_SERVER_IDS_FOUND.
     */
    fun getTimestamp(key: SyncTimestamp): String? {
        return syncEngineStore?.getTimestamp(key.rawValue)
    }

    fun putTimestamp(key: SyncTimestamp, value: String?): Boolean {
        return syncEngineStore?.putTimestamp(key.rawValue, value) ?: false
    }

    /**
     * Queue
     */
    fun addObjectsToQueue(objects: List<FifoQueueObject>): Boolean {
        return syncEngineStore?.addObjectsToQueue(objects) ?: false
    }

    /**
     * Runs the unit of work as one store batch; it does nothing when the store is not open.
     */
    fun inBatch(batchOp: UnitOfWork<*>) {
        syncEngineStore?.inBatch(batchOp)
    }

    /**
     * The cache is recomputed only when the store reports success.
     */
    fun restoreObjects(localIds: List<String>): Boolean {
        return syncEngineStore?.restoreObjects(localIds)?.also { success ->
            if (success) {
                refreshUnsyncedObjectIds()
            }
        } ?: false
    }

    fun reset(): Boolean {
        // reset and safeReset differ only in the flag passed to resetAll. The cache is recomputed
        // even when the reset fails or no store exists.
        return (syncEngineStore?.resetAll(false) ?: false).also { refreshUnsyncedObjectIds() }
    }

    fun safeReset(): Boolean {
        return (syncEngineStore?.resetAll(true) ?: false).also { refreshUnsyncedObjectIds() }
    }

    /**
     * Only raises the flag; the running sync stops at its next check. Because sync() clears the
     * flag when it starts, a cancel made before a sync has no effect on it.
     */
    @Suppress("unused")
    fun cancelSync() {
        syncCancelled.set(true)
    }

    @Suppress("unused")
    fun compactDb() {
        syncEngineStore?.compactDb()
    }

    /**
     * Returns a snapshot from the last refresh, not a fresh comparison against the store.
     */
    fun unsyncedObjectIds(): UnsyncedObjectIds {
        return cachedUnsyncedObjectIds ?: UnsyncedObjectIds(emptySet(), emptySet(), emptySet(), emptySet())
    }

    /**
     * Media
     */
    fun deleteUnusedMediaAndBlobs() {
        syncEngineStore?.deleteUnusedMediaAndBlobs()
    }

    /**
     * Refuses an empty server id list right after a sync that saw ids, because such a list would
     * make every base id look server-deleted. The first empty answer records the time, is logged
     * to both loggers and is rejected. Later empty answers are rejected until 10 minutes have
     * passed since then, and then accepted. Example: the last count is 25 and the server answers
     * empty at minute 0 (rejected), minute 5 (rejected) and minute 11 (accepted, count set to 0).
     */
    private fun checkIfServerIdsAreCorrect(serverIds: List<ResultIdObject>): Boolean {
        val lastServerIdCountKey = SyncSettingsKey.LAST_COUNT_SERVER_IDS
        // The default -1 means a repository that has never stored a count never has an empty list
        // rejected.
        if (getInt(lastServerIdCountKey, -1) > 0) {
            if (serverIds.isEmpty()) {
                val serverIdsEmptyKey = SyncTimestamp.EMPTY_SERVER_IDS_FOUND
                getTimestamp(serverIdsEmptyKey).also { lastTimestamp ->
                    if (lastTimestamp == null) {
                        putTimestamp(serverIdsEmptyKey, TimestampUtils.iso8601Timestamp())
                        repository.syncLogger.e(SyncEngine::class.java.simpleName, LOG_TAG_SYNC_SERVERSTATE_IDS_VANISHED + " " + repository.type.identifier)
                        repository.oa.configuration.logger.e(LOG_TAG_SYNC_SERVERSTATE_IDS_VANISHED, repository.type.identifier)
                        return false
                    }
                    val lastTime = TimestampUtils.millisFromIso8601Timestamp(lastTimestamp)
                    if (System.currentTimeMillis() - lastTime < TimeUnit.MINUTES.toMillis(10)) {
                        return false
                    }
                }
            }
        }
        // Reached for any accepted list. It stores the new count and clears the empty-list marker
        // so the 10-minute window starts over next time.
        putInt(lastServerIdCountKey, serverIds.size)
        putTimestamp(SyncTimestamp.EMPTY_SERVER_IDS_FOUND, null)
        return true
    }

    /**
     * Returns null on success, or the first error from the start check or any phase. syncDidStart
     * and syncDidFinish are paired on every path after the start check; an aborted start returns
     * before syncDidStart. The cache is recomputed before every syncDidFinish.
     */
    fun sync(syncTrigger: SyncTrigger = SyncTrigger.AUTOMATIC, syncImages: Boolean): SyncError? {
        syncCancelled.set(false)

        if (!repository.syncShouldStart(syncTrigger)) {
            repository.syncLogger.d(SyncEngine::class.java.simpleName, "${repository.type}: Sync start aborted")
            return StartAbortedError()
        }

        repository.syncLogger.d(SyncEngine::class.java.simpleName, "${repository.type}: Sync started")

        val syncStartTime = System.currentTimeMillis()
        val processId = android.os.Process.myPid()
        repository.syncDidStart(processId, syncTrigger)

        // Keep at least 6 seconds between the start of the last sync and this one
        val timestampKeyLastSyncWithServer = SyncTimestamp.LAST_SYNC_WITH_SERVER
        // Example: the last stored start was 2 s ago, so timeFromLastSync = 2000 - 1000 = 1000 and
        // the thread sleeps 4000 ms, giving 6 s in total. At 7 s ago, 6000 is at least 5000 and
        // there is no wait. An interrupt is only printed, and the sync goes on.
        getTimestamp(timestampKeyLastSyncWithServer).let { lastSyncTimestamp ->
            if (lastSyncTimestamp == null) {
                // On the very first sync the start time is stored immediately, so the spacing
                // applies even if this sync fails.
                putTimestamp(timestampKeyLastSyncWithServer, TimestampUtils.iso8601Timestamp(syncStartTime))
            } else {
                val timeFromLastSync = syncStartTime - TimestampUtils.millisFromIso8601Timestamp(lastSyncTimestamp) - 1000
                if (timeFromLastSync < 5000) {
                    try {
                        Thread.sleep(5000 - timeFromLastSync)
                    } catch (ie: InterruptedException) {
                        ie.printStackTrace()
                    }
                }
            }
        }

        // Queue, object sync and queue run strictly in this order. An error in one phase skips the
        // later phases and leaves the last-sync timestamp unchanged.
        handleSyncQueue(SyncEngineQueueStore.Tag.BEFORE)?.let { error ->
            refreshUnsyncedObjectIds()
            repository.syncDidFinish(processId, syncTrigger, error)
            return error
        }

        syncObjects()?.let { error ->
            refreshUnsyncedObjectIds()
            repository.syncDidFinish(processId, syncTrigger, error)
            return error
        }

        handleSyncQueue(SyncEngineQueueStore.Tag.AFTER)?.let { error ->
            refreshUnsyncedObjectIds()
            repository.syncDidFinish(processId, syncTrigger, error)
            return error
        }

        // Written only after all three phases succeed, and it records the start time, not the end
        // time.
        putTimestamp(timestampKeyLastSyncWithServer, TimestampUtils.iso8601Timestamp(syncStartTime))

        refreshUnsyncedObjectIds()
        repository.syncDidFinish(processId, syncTrigger, null)

        return null //If there is no error, return null.
    }

    private fun getString(key: SyncSettingsKey): String? {
        return syncEngineStore?.getString(key.rawValue)
    }

    private fun getInt(key: SyncSettingsKey, defaultValue: Int): Int {
        return syncEngineStore?.getInt(key.rawValue, defaultValue) ?: defaultValue
    }

    private fun putString(key: SyncSettingsKey, value: String?): Boolean {
        return syncEngineStore?.putString(key.rawValue, value) ?: false
    }

    private fun putInt(key: SyncSettingsKey, value: Int): Boolean {
        return syncEngineStore?.putInt(key.rawValue, value) ?: false
    }

    /**
     * Returns false when the store is not open.
     */
    private fun remove(key: SyncSettingsKey): Boolean {
        return syncEngineStore?.removeSetting(key.rawValue) ?: false
    }

    /**
     * Sync
     */
    private fun syncObjects(): SyncError? {
        // Without an open store the whole object phase fails with UnknownSyncError.
        val syncEngineStore = syncEngineStore ?: return UnknownSyncError()

        val syncDataServerIds = repository.fetchAllIds()
        if (syncDataServerIds.error != null) {
            return syncDataServerIds.error
        }
        // A response with neither error nor data is treated as an unknown error.
        val serverIdObjects = syncDataServerIds.data ?: return UnknownSyncError()
        if (syncCancelled.get()) {
            return SyncCancelledError()
        }
        repository.syncLogger.d(SyncEngine::class.java.simpleName, "${repository.type}: syncDataServerIds size: " + serverIdObjects.size)

        // Repositories that allow empty lists skip the guard entirely, and an empty server list
        // then marks every base id as removed on the server.
        if (!repository.allowEmptyIdListFromServer() && !checkIfServerIdsAreCorrect(serverIdObjects)) {
            return UnknownSyncError()
        }

        // all required entries
        val baseIds = syncEngineStore.keyValuePairs.associate { it.key to it.value }
        val localIds = syncEngineStore.localSyncIds.associate { it.id to it.timestamp }
        val serverIds = serverIdObjects.associate { it.id to it.timestamp }
        repository.syncLogger.d(SyncEngine::class.java.simpleName, "${repository.type}: baseIds size: " + baseIds.size)
        repository.syncLogger.d(SyncEngine::class.java.simpleName, "${repository.type}: localIds size: " + localIds.size)
        repository.syncLogger.d(SyncEngine::class.java.simpleName, "${repository.type}: serverIds size: " + serverIds.size)

        // combination results:
        val serverChanges = extractSyncIdsFromIdTimestampList(serverIds, baseIds)
        val localChanges = extractSyncIdsFromIdTimestampList(localIds, baseIds)
        val serverIdsAdded: MutableSet<String> = serverChanges.first
        // ids flagged with forceUpdate are always fetched from the server
        serverIdsAdded.addAll(serverIdObjects.mapNotNull { idObject -> idObject.takeIf { it.forceUpdate }?.id }.toSet())
        val serverIdsRemoved: MutableSet<String> = serverChanges.second
        val localIdsAdded: MutableSet<String> = localChanges.first
        val localIdsRemoved: MutableSet<String> = localChanges.second

        // A conflict between a local delete and a server change is decided by the repository.
        // Either the server change is not fetched, or the local delete is not sent.
        if (repository.prioritizeLocalDeletesOverRemoteUpdates()) {
            // Prevent server created objects that have been removed locally to be fetched again from the server
            serverIdsAdded.removeAll(localIdsRemoved)
        } else {
            // never delete items that have been modified on the server
            localIdsRemoved.removeAll(serverIdsAdded)
        }

        // Ids updated locally within the last 5 minutes are treated as recent. Ids deleted locally
        // are taken out, so they get no protection below.
        syncEngineStore.removeRecentlyUpdatedIds(TimeUnit.MINUTES.toMillis(5))
        val recentlyUpdatedIds = syncEngineStore.recentlyUpdatedIds().toMutableSet()
        recentlyUpdatedIds.removeAll(localIdsRemoved)
        // Local deletion marks older than 90 days are dropped first. After that, only base ids
        // missing locally that still carry a mark are deleted on the server; the rest are left
        // untouched.
        syncEngineStore.removeRecentlyLocalDeletedIds(TimeUnit.DAYS.toMillis(90))
        localIdsRemoved.retainAll(syncEngineStore.recentlyLocalDeletedIds().toMutableSet())

        // Recently created or updated locally ids may no longer be considered for deletion
        val possiblyFalseDeletes = CollectionUtils.intersection(serverIdsRemoved, recentlyUpdatedIds)
        serverIdsRemoved.removeAll(possiblyFalseDeletes)
        serverIdsRemoved.removeAll(localIdsAdded)

        // This intersection is used only for the log message below.
        val imagesInDeletedObjects = syncEngineStore.getParentIdsOfUnsyncedMedia().toMutableList()
        imagesInDeletedObjects.retainAll(serverIdsRemoved)

        localIdsAdded.removeAll(possiblyFalseDeletes)

        if (possiblyFalseDeletes.size > 0) {
            repository.syncLogger.d(SyncEngine::class.java.simpleName, "${repository.type}: possibly false deletes for " + Arrays.toString(possiblyFalseDeletes.toTypedArray()))
        }
        if (imagesInDeletedObjects.size > 0) {
            repository.syncLogger.d(SyncEngine::class.java.simpleName, "${repository.type}: local objects are server-deleted but have unsynced images: " + java.util.Arrays.toString(imagesInDeletedObjects.toTypedArray()))
        }

        // Ids changed on both sides since the base. They are merged by
        // processRemoteAndLocalUpdates.
        val updatesWithConflicts = CollectionUtils.intersection(localIdsAdded, serverIdsAdded)

        repository.syncLogger.d(
            SyncEngine::class.java.simpleName,
            "${repository.type}: ${serverIdsAdded.size} serverIdsAdded, " +
                    "${serverIdsRemoved.size} serverIdsRemoved, " +
                    "${localIdsAdded.size} localIdsAdded, " +
                    "${localIdsRemoved.size} localIdsRemoved, " +
                    "${updatesWithConflicts.size} updatesWithConflicts, " +
                    "${possiblyFalseDeletes.size} possiblyFalseDeletes"
        )

        // Create objects that have been newly added to the server.
        val existingObjectIds = serverIds.keys
        // Ids changed both locally and on the server are left out here and merged later. A
        // ContinueWithObjectError lets the sync go on with the next phase.
        var syncError: SyncError? = processRemoteOnlyUpdates(
            CollectionUtils.subtraction(serverIdsAdded, localIdsAdded), // do not add objects twice, those objects are merged below
            serverIds,
        )
        if (syncError != null && syncError !is ContinueWithObjectError) return syncError

        // Create objects that have been newly added to the device and were not deleted on the server in the meantime.
        val localOnlyUpdates = CollectionUtils.subtraction(localIdsAdded, existingObjectIds)
        val localAndRemoteUpdates = CollectionUtils.subtraction(CollectionUtils.intersection(localIdsAdded, existingObjectIds), serverIdsAdded)

        // Collects the ids the server returns for newly created objects, so the sync can wait for
        // them at the end.
        val newlyCreatedObjectBackendIds: MutableSet<String> = java.util.LinkedHashSet()
        // At this point, upload objects which have only been created or changed locally
        syncError = processLocalOnlyUpdates(localOnlyUpdates, localAndRemoteUpdates, newlyCreatedObjectBackendIds)
        if (syncError != null && syncError !is ContinueWithObjectError) {
            return syncError
        }

        // At this point, merge objects which have been changed both on the server and locally

        syncError = processRemoteAndLocalUpdates(updatesWithConflicts, serverIds)
        if (syncError != null && syncError !is ContinueWithObjectError) {
            return syncError
        }

        // At this point, delete the ids which have been deleted on the server or locally

        syncError = processDeletedObjects(
            CollectionUtils.intersection(serverIdsRemoved, localIdsRemoved),
            CollectionUtils.subtraction(serverIdsRemoved, localIdsRemoved),
            CollectionUtils.subtraction(localIdsRemoved, serverIdsRemoved),
        )
        // Any error here ends the sync; processDeletedObjects already skips objects that fail with
        // ContinueWithObjectError.
        if (syncError != null) {
            return syncError
        }

        // Wait for the newly created objects to be visible in the solr index or a certain time, then continue anyway
        if (newlyCreatedObjectBackendIds.isNotEmpty()) {
            waitForSolrIndex(newlyCreatedObjectBackendIds)
        }

        val keyValuePairs = syncEngineStore.keyValuePairs.associate { it.key to it.value }
        // An empty base means no synced objects remain, so the next empty server list is accepted
        // without the 10-minute guard.
        if (keyValuePairs.isEmpty()) {
            remove(SyncSettingsKey.LAST_COUNT_SERVER_IDS)
            putTimestamp(SyncTimestamp.EMPTY_SERVER_IDS_FOUND, null)
        }

        return null
    }

    /**
     * Queue
     */
    private fun handleSyncQueue(order: SyncEngineQueueStore.Tag): SyncError? {
        val syncEngineStore = syncEngineStore ?: return UnknownSyncError()

        val queueObjects = syncEngineStore.getObjectsFromQueue(order)
        if (queueObjects.isEmpty()) return null

        if (syncCancelled.get()) {
            return SyncCancelledError()
        }

        val objectsMap = mutableMapOf<String, MutableList<ObjectNode>>()
        queueObjects.forEach { queueObject ->
            val list = objectsMap[queueObject.key] ?: ArrayList()
            list.add(queueObject.json ?: ObjectMappers.getSharedMapper().createObjectNode())
            objectsMap[queueObject.key] = list
        }

        objectsMap.forEach { entry ->
            val error = repository.handleQueue(order, entry.key, entry.value)
            if (error is QueueFailedContinueSyncError && !error.clearKey) return@forEach
            if (error != null) {
                return error
            } else if (syncCancelled.get()) {
                return SyncCancelledError()
            }
            syncEngineStore.removeObjectsFromQueue(entry.key, order)
        }

        return null
    }

    /**
     * Polls the server ids until all given ids are visible in the solr index or the timeout is reached
     */
    private fun waitForSolrIndex(ids: Set<String>) {
        if (ids.isEmpty()) return
        val idSet = ids.toMutableSet()
        val startWaiting = System.currentTimeMillis()
        while (true) {
            val syncDataServerIds = repository.fetchAllIds()
            if (syncDataServerIds.data != null && syncDataServerIds.error == null && !syncCancelled.get()) {
                val newIds = syncDataServerIds.data.map { it.id }.toSet()
                // Set difference: an empty result means every awaited id is present in the server
                // list.
                if ((idSet - newIds).isEmpty()) {
                    repository.syncLogger.d(SyncEngine::class.java.simpleName, "${repository.type}: All newly created ids are visible in the index, returning")
                    break
                }
                if (abs(System.currentTimeMillis() - startWaiting) > SOLR_INDEX_TIMEOUT_MILLIS) {
                    repository.syncLogger.e(
                        SyncEngine::class.java.simpleName,
                        "${repository.type}: waitForSolrIndex: Newly created ids $ids did not appear in the Solr index after $SOLR_INDEX_TIMEOUT_MILLIS millis"
                    )
                    break
                }
            } else {
                repository.syncLogger.e(SyncEngine::class.java.simpleName, "${repository.type}: Error: waitForSolrIndex aborted (timeout or error)")
                break
            }
            try {
                Thread.sleep(5000)
            } catch (ie: InterruptedException) {
                break
            }
        }
    }

    /**
     * Updates
     */
    private fun processRemoteOnlyUpdates(newOrUpdatedRemoteObjectIds: Set<String>, idTimestampMapping: Map<String, String>): SyncError? {
        val syncEngineStore = syncEngineStore ?: return UnknownSyncError()

        if (newOrUpdatedRemoteObjectIds.isEmpty()) {
            repository.syncLogger.d(SyncEngine::class.java.simpleName, "${repository.type}: processRemoteOnlyUpdates(): ${repository.type}: No remote-only created or updated objects")
            return null
        }

        if (syncCancelled.get()) {
            return SyncCancelledError()
        }

        repository.syncLogger.d(SyncEngine::class.java.simpleName, "${repository.type}: processRemoteOnlyUpdates(): ${repository.type}: Fetching ${newOrUpdatedRemoteObjectIds.size} new objects from server")

        for (subset in CollectionUtils.splitBy(newOrUpdatedRemoteObjectIds, repository.objectsBatchSize())) {
            // load json of each object
            val mergedResultObjects = harmonizeTimestamps(repository.fetchObjectsFromServer(subset), idTimestampMapping)

            if (mergedResultObjects.error != null) {
                repository.syncLogger.d(
                    SyncEngine::class.java.simpleName,
                    "${repository.type}: processRemoteOnlyUpdates(): ${repository.type}: Fetch from server aborted, error: ${mergedResultObjects.error}",
                )
                return mergedResultObjects.error
            }
            if (mergedResultObjects.data == null) {
                repository.syncLogger.d(
                    SyncEngine::class.java.simpleName,
                    "${repository.type}: processRemoteOnlyUpdates(): ${repository.type}: Fetch from server aborted, resultObjects were null"
                )
                return UnknownSyncError()
            }
            if (syncCancelled.get()) {
                return SyncCancelledError()
            }

            // Existing backend-to-local mappings are read once per batch, before the write batch
            // starts.
            val backendIdToLocalIdMap = syncEngineStore.getBackendLocalIdMapping(subset)

            syncEngineStore.inBatch(UnitOfWork<Exception> {
                val keyValueList = ArrayList<KeyValuePair>()

                // assign tmp local object ids
                for (resultObject in mergedResultObjects.data) {
                    // for items which were not created locally (only added to the server) we need a new local id
                    val localId = backendIdToLocalIdMap[resultObject.id] ?: if (SyncUtils.isLocalId(resultObject.id) && Repository.Type.fromId(resultObject.id) == repository.type) {
                        resultObject.id
                    } else {
                        generateId(repository.type)
                    }

                    resultObject.json.put("localId", localId)
                    resultObject.snippetJson.put("localId", localId)

                    // The same json and timestamp go in as both the local and the server version,
                    // so the object counts as in sync afterwards.
                    syncEngineStore.setSyncObject(resultObject.id, localId, resultObject.json, resultObject.snippetJson, resultObject.timestamp, resultObject.json, resultObject.timestamp)
                    keyValueList.add(KeyValuePair(resultObject.id, resultObject.timestamp))
                    // On cancel the loop stops, but base pairs for the objects already written are
                    // still saved by the call below.
                    if (syncCancelled.get()) break
                }
                syncEngineStore.setKeyValuePairs(keyValueList)
            })
            if (syncCancelled.get()) {
                return SyncCancelledError()
            }
        }
        return null
    }

    /**
     * Merges objects changed on both sides. The local version, the last known server version (the
     * merge base) and the fresh server version go into a three-way merge using the repository's
     * strategies. The merged json and its patches are uploaded, and the server's answer is stored
     * as both the local and the server version with a new base pair. Objects that fail with
     * ContinueWithObjectError are skipped and stay in conflict for the next sync.
     */
    private fun processRemoteAndLocalUpdates(newOrUpdatedLocalAndRemoteObjectIds: Set<String>, idTimestampMapping: Map<String, String>): SyncError? {
        val syncEngineStore = syncEngineStore ?: return UnknownSyncError()

        if (newOrUpdatedLocalAndRemoteObjectIds.isEmpty()) {
            repository.syncLogger.d(
                SyncEngine::class.java.simpleName,
                "${repository.type}: processRemoteAndLocalUpdates(): ${repository.type}: no local-and-remote created or updated objects",
            )
            return null
        }

        if (syncCancelled.get()) {
            return SyncCancelledError()
        }

        for (subset in CollectionUtils.splitBy(newOrUpdatedLocalAndRemoteObjectIds, repository.objectsBatchSize())) {
            // Stored objects are loaded before the server fetch, so the merge uses the local state
            // as it was when the batch started.
            val storedSyncObjects: Map<String, SyncObject> = syncEngineStore.getSyncObjects(subset)
            repository.syncLogger.d(
                SyncEngine::class.java.simpleName,
                "${repository.type}: processRemoteAndLocalUpdates(): ${repository.type}: loaded SyncObjects: ${java.util.Arrays.toString(storedSyncObjects.keys.toTypedArray())} for IDS ${
                    java.util.Arrays.toString(
                        subset.toTypedArray()
                    )
                }"
            )

            repository.syncLogger.d(
                SyncEngine::class.java.simpleName,
                "${repository.type}: processRemoteAndLocalUpdates(): ${repository.type}: Fetching ${subset.size} updated objects from server",
            )
            val mergedResultObjects = harmonizeTimestamps(repository.fetchObjectsFromServer(subset), idTimestampMapping)

            if (mergedResultObjects.error != null) {
                repository.syncLogger.d(
                    SyncEngine::class.java.simpleName,
                    "${repository.type}: processRemoteAndLocalUpdates(): ${repository.type}: Fetch from server aborted, error: ${mergedResultObjects.error}",
                )
                return mergedResultObjects.error
            }

            if (mergedResultObjects.data == null) {
                repository.syncLogger.d(
                    SyncEngine::class.java.simpleName,
                    "${repository.type}: processRemoteAndLocalUpdates(): ${repository.type}: Fetch from server aborted, resultObjects were null",
                )
                return UnknownSyncError()
            }

            val serverObjectMap =
                mergedResultObjects.data.associateBy { it.id }
            val updatedObjectsList = ArrayList<ResultObject>()

            for (id in subset) {
                val serverObject = serverObjectMap[id]
                // The id list reported a change but the object fetch did not return it, so it is
                // skipped without touching the store.
                if (serverObject == null) {
                    repository.syncLogger.d(
                        SyncEngine::class.java.simpleName,
                        "${repository.type}: processRemoteAndLocalUpdates(): ${repository.type}: serverObject missing, id vanished -> ignoring $id"
                    )
                    continue
                }

                val serverJsonWithTimestamp = JsonWithTimestamp(serverObject.json, serverObject.timestamp)
                val syncObject = storedSyncObjects[id]

                val localJsonWithTimestamp: JsonWithTimestamp? = syncObject?.let {
                    JsonWithTimestamp(it.localJson, it.localTimestamp)
                }
                // The merge base exists only when both the stored server json and its timestamp
                // are present; otherwise null is passed.
                val baseJsonWithTimestamp =
                    if (syncObject?.serverJson != null && syncObject.serverTimestamp != null) {
                        JsonWithTimestamp(syncObject.serverJson, syncObject.serverTimestamp)
                    } else null
                val mergedResult: MergeResult<ObjectNode> =
                    JsonDiffTool.threeWayMerge(
                        localJsonWithTimestamp,
                        baseJsonWithTimestamp,
                        serverJsonWithTimestamp,
                        repository.mergeStrategies()
                    )

                // The stored local id wins. Otherwise the server id is reused when
                // Repository.Type.fromId maps it to this repository type, and a new id is
                // generated when it does not.
                val localId = syncObject?.localId ?: if (Repository.Type.fromId(id) == repository.type) {
                    // an id which has been generated for this repository type
                    id
                } else {
                    generateId(repository.type)
                }

                mergedResult.json.put("id", id)
                mergedResult.json.put("localId", localId)

                // Marking the id as recently updated before the upload protects it for 5 minutes
                // from being read as a server-side delete.
                syncEngineStore.addUpdatedId(id)

                val result = repository.updateObjectOnServer(id, mergedResult.json, mergedResult.patches, mergedResult.timestamp)

                if (result.error != null) {
                    if (result.error !is ContinueWithObjectError) {
                        return result.error
                    } // continue with next object
                } else {
                    // A success without data ends the whole sync with UpdateOnServerFailedError.
                    val resultObject = result.data ?: return UpdateOnServerFailedError()
                    resultObject.json.put("localId", localId)
                    resultObject.snippetJson.put("localId", localId)
                    updatedObjectsList.add(resultObject)
                    if (syncCancelled.get()) {
                        break
                    }
                }
            }

            // All objects uploaded from this batch are saved in one store batch, each with its
            // base pair, after the network loop finishes.
            syncEngineStore.inBatch(UnitOfWork<Exception> {
                    val keyValueList = ArrayList<KeyValuePair>()
                    for (resultObject in updatedObjectsList) {
                        val localId = resultObject.json.path("localId").asText() ?: continue
                        syncEngineStore.setSyncObject(resultObject.id, localId, resultObject.json, resultObject.snippetJson, resultObject.timestamp, resultObject.json, resultObject.timestamp)
                        // Runs after the object is saved, passing true, so media tied to that
                        // parent id is handled in the same batch as the object.
                        syncEngineStore.deleteMediaByParentId(resultObject.id, true)
                        keyValueList.add(KeyValuePair(resultObject.id, resultObject.timestamp))
                    }
                    syncEngineStore.setKeyValuePairs(keyValueList)
                })

            if (syncCancelled.get()) {
                return SyncCancelledError()
            }
        }
        return null
    }

    /**
     * Uploads objects changed only locally. Ids in updatedLocalObjectIds are sent as updates with
     * the full json and an empty patch list; all other ids are created. The server's answer is
     * stored as both the local and the server version with a new base pair, and ids returned for
     * created objects are added to newlyCreatedBackendIds.
     */
    private fun processLocalOnlyUpdates(newLocalObjectIds: Set<String>, updatedLocalObjectIds: Set<String>, newlyCreatedBackendIds: MutableSet<String>): SyncError? {
        val syncEngineStore = syncEngineStore ?: return UnknownSyncError()

        if (newLocalObjectIds.isEmpty() && updatedLocalObjectIds.isEmpty()) {
            repository.syncLogger.d(
                SyncEngine::class.java.simpleName,
                "${repository.type}: processLocalOnlyUpdates(): ${repository.type}: no local-only created or updated objects"
            )
            return null
        }

        if (syncCancelled.get()) {
            return SyncCancelledError()
        }

        repository.syncLogger.d(
            SyncEngine::class.java.simpleName,
            "${repository.type}: processLocalOnlyUpdates(): ${repository.type}: uploading ${java.util.Arrays.toString(newLocalObjectIds.toTypedArray())}, updating ${
                java.util.Arrays.toString(
                    updatedLocalObjectIds.toTypedArray()
                )
            }",
        )

        val localOnlyUpdates = CollectionUtils.union(newLocalObjectIds, updatedLocalObjectIds)

        for (subset in CollectionUtils.splitBy(localOnlyUpdates, repository.objectsBatchSize())) {
            val storedSyncObjects: Map<String, SyncObject> = syncEngineStore.getSyncObjects(subset)
            val updatedObjectsList = ArrayList<ResultObject>()

            for (backendId in subset) {
                // A listed id with no stored object is logged and skipped, and the rest of the
                // batch goes on.
                val storedObject = storedSyncObjects[backendId] ?: run {
                    repository.syncLogger.e(
                        SyncEngine::class.java.simpleName,
                        "${repository.type}: processLocalOnlyUpdates(): ObjectData not found for id: $backendId"
                    )
                    continue
                }
                val localId = storedObject.localId
                val localJsonWithTimestamp: JsonWithTimestamp = JsonWithTimestamp(storedObject.localJson, storedObject.localTimestamp)
                // id and localId are written into the stored local json before upload, so the
                // server receives both.
                localJsonWithTimestamp.json.put("id", backendId)
                localJsonWithTimestamp.json.put("localId", localId)
                var result: SyncData<*>?
                val objectIsNotNewlyCreated = updatedLocalObjectIds.contains(backendId)
                if (objectIsNotNewlyCreated) {
                    // Marking the id as recently updated keeps a lagging server list from deleting
                    // it locally during the next 5 minutes.
                    syncEngineStore.addUpdatedId(backendId)
                    result = repository.updateObjectOnServer(backendId, localJsonWithTimestamp.json, ArrayList(), localJsonWithTimestamp.timestamp)
                } else {
                    result = repository.createObjectOnServer(localJsonWithTimestamp.json, localJsonWithTimestamp.timestamp)
                }
                var resultObject: ResultObject? = result!!.data as ResultObject?

                if (result.error != null) {
                    if (result.error is ContinueWithObjectError) {
                        // With removeObject set, the base pair is removed first. The local object
                        // and its media are deleted only if that removal succeeded. Either way the
                        // loop moves to the next object.
                        if ((result.error as ContinueWithObjectError).removeObject) {
                            val ids = listOf(backendId)
                            if (syncEngineStore.removeValuesForKeys(ids)) {
                                syncEngineStore.deleteObjectsAndRelatedMediaByBackendIds(ids)
                            }
                        }
                        continue // continue with next object
                    }
                    return result.error
                } else {
                    if (resultObject == null) {
                        // A success without data ends the sync with the error that matches the
                        // operation tried.
                        return if (objectIsNotNewlyCreated) {
                            UpdateOnServerFailedError()
                        } else {
                            CreateOnServerFailedError()
                        }
                    }
                    resultObject.json.put("localId", localId)
                    resultObject.snippetJson.put("localId", localId)
                    if (!objectIsNotNewlyCreated) {
                        // The id returned by the server, not the id sent, is awaited in the index.
                        newlyCreatedBackendIds.add(resultObject.id)
                    }
                    updatedObjectsList.add(resultObject)
                }
                if (syncCancelled.get()) {
                    break
                }
            }
            syncEngineStore.inBatch(
                UnitOfWork<Exception> {
                    val keyValueList = ArrayList<KeyValuePair>()
                    for (resultObject in updatedObjectsList) {
                        // The stored object and base pair are keyed by the server's returned id.
                        val localId = resultObject.json.path("localId").asText() ?: continue
                        syncEngineStore.setSyncObject(
                            resultObject.id,
                            localId,
                            resultObject.json,
                            resultObject.snippetJson,
                            resultObject.timestamp,
                            resultObject.json,
                            resultObject.timestamp
                        )
                        syncEngineStore.deleteMediaByParentId(resultObject.id, true)
                        keyValueList.add(KeyValuePair(resultObject.id, resultObject.timestamp))
                    }
                    syncEngineStore.setKeyValuePairs(keyValueList)
                })
            if (syncCancelled.get()) {
                return SyncCancelledError()
            }
        }
        return null
    }

    /**
     * Handles three disjoint sets from syncObjects. Ids deleted on both sides only lose their base
     * pair. Server-deleted ids lose the base pair and, if that worked, the local object, its media
     * and any local deletion mark. Locally deleted ids are deleted on the server one by one.
     */
    private fun processDeletedObjects(deletedLocallyAndRemotelyIds: Set<String>, serverIdsRemoved: Set<String>, localIdsRemoved: Set<String>): SyncError? {
        val syncEngineStore = syncEngineStore ?: return UnknownSyncError()

        if (deletedLocallyAndRemotelyIds.isEmpty() && serverIdsRemoved.isEmpty() && localIdsRemoved.isEmpty()) {
            // Nothing to do, return
            return null
        }
        if (syncCancelled.get()) {
            return SyncCancelledError()
        }
        repository.syncLogger.d(
            SyncEngine::class.java.simpleName,
            "${repository.type}: Deleting ${localIdsRemoved.size} (localIdsRemoved) objects on the server. " +
                    "Deleting ${serverIdsRemoved.size} (serverIdsRemoved) object locally, and clearing ${deletedLocallyAndRemotelyIds.size} (deletedLocallyAndRemotelyIds) ids " +
                    "which were already removed locally and remotely"
        )
        if (deletedLocallyAndRemotelyIds.isNotEmpty()) {
            syncEngineStore.removeValuesForKeys(deletedLocallyAndRemotelyIds.toList())
        }
        if (serverIdsRemoved.isNotEmpty()) {
            val idsToDelete = serverIdsRemoved.toList()
            val success = syncEngineStore.removeValuesForKeys(idsToDelete)
            if (success) {
                syncEngineStore.deleteObjectsAndRelatedMediaByBackendIds(idsToDelete)
                syncEngineStore.removeRecentlyLocalDeletedIds(idsToDelete)
            }
        }
        // Each server delete sends the object's last local json, or null when the store has no
        // deleted copy.
        for (id in localIdsRemoved) {
            val deletedSyncObject = syncEngineStore.getDeletedSyncObject(id)
            val result: SyncData<DeleteResultObject> = repository.deleteObjectOnServer(id, deletedSyncObject?.localJson)
            // A ContinueWithObjectError leaves the deletion mark and base pair in place, so the
            // delete is tried again next sync while the mark is under 90 days old.
            if (result.error != null) {
                if (result.error !is ContinueWithObjectError) {
                    return result.error
                }
            } else {
                syncEngineStore.removeRecentlyLocalDeletedId(id)
                // the server may report a different id for the deleted object
                val ids = listOf(result.data?.id ?: id)
                syncEngineStore.removeValuesForKeys(ids)
                if (syncCancelled.get()) {
                    return SyncCancelledError()
                }
            }
        }
        return null
    }

    /**
     * Keys for integer and string settings, stored under rawValue.
     */
    enum class SyncSettingsKey(val rawValue: String) {
        LAST_COUNT_SERVER_IDS("last_count_server_ids");
    }

    /**
     * Keys for stored ISO-8601 timestamps, written through putTimestamp.
     */
    enum class SyncTimestamp(val rawValue: String) {
        LAST_SYNC_WITH_SERVER("last_sync_with_server"),
        EMPTY_SERVER_IDS_FOUND("empty_server_ids_found");
    }

    companion object {

        /**
         * Upper bound for waitForSolrIndex, checked after each successful fetch.
         */
        private const val SOLR_INDEX_TIMEOUT_MILLIS = 30000

        /**
         * Used as the tag when the repository's logger reports a rejected empty server id list.
         */
        const val LOG_TAG_SYNC_SERVERSTATE_IDS_VANISHED = "sync_serverstate_ids_vanished"

        /**
         * Produces "<type identifier>:<uuid>" from a random UUID. For example, identifier "abc"
         * and uuid "u1" give "abc:u1".
         */
        @JvmStatic
        fun generateId(type: Repository.Type): String {
            return generateId(type, UUID.randomUUID().toString())
        }

        @JvmStatic
        fun generateId(type: Repository.Type, uuid: String): String {
            return "${type.identifier}:${uuid}"
        }

        /**
         * Each object whose id appears in the mapping gets the timestamp from it; other objects
         * keep their own. Null data becomes an empty list, and the error is passed on unchanged.
         */
        private fun harmonizeTimestamps(
            syncData: SyncData<List<ResultObject>>,
            idTimestampMapping: Map<String, String>?
        ): SyncData<List<ResultObject>> {
            val resultObjects = syncData.data?.map { resultObject ->
                idTimestampMapping?.get(resultObject.id)?.let { timestamp ->
                    ResultObject(resultObject.id, resultObject.json, resultObject.snippetJson, timestamp)
                } ?: resultObject
            } ?: emptyList()

            return SyncData(resultObjects, syncData.error)
        }

        /**
         * first holds ids whose new timestamp differs from the base or that are new to the base,
         * ignoring epoch-zero timestamps. second holds base ids absent from the new mapping.
         * Example: base {A: t1, B: t1, C: t1} and new {A: t2, B: t1, D: t3, E: epoch} give first
         * {A, D} and second {C}.
         */
        private fun extractSyncIdsFromIdTimestampList(
            newMapping: Map<String, String>,
            baseMapping: Map<String, String>
        ): Pair<MutableSet<String>, MutableSet<String>> {
            val ids = mutableSetOf<String>()
            val newObjectsNotInBaseMapping = mutableSetOf<String>()

            val defaultDateString = TimestampUtils.iso8601Timestamp(0L)

            baseMapping.forEach { (key, value) ->
                if (newMapping[key] != null) {
                    // A new timestamp at epoch zero never counts as a change, even when it differs
                    // from the base value.
                    if (newMapping[key] != value && newMapping[key] != defaultDateString) {
                        ids.add(key)
                    }
                } else {
                    newObjectsNotInBaseMapping.add(key)
                }
            }

            newMapping.forEach { (key, value) ->
                if (!baseMapping.containsKey(key) && value != defaultDateString) {
                    ids.add(key)
                }
            }

            return Pair.create(ids, newObjectsNotInBaseMapping)
        }
    }
}
