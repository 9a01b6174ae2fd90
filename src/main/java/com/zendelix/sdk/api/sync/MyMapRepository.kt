/*
 * Keeps the "my map" list of detailed OOIs and turns away every generic create, update and delete
 * path, so the list only changes through addOoi and removeOoi, which go straight to the sync
 * engine. For server sync, it asks for timestamps only for the backend IDs of the items in the
 * MY_MAP basket. It fetches objects by ID through the communityX synchronization API. Paged loads
 * pair a block ID query with content loading. loadCachedIds stores the plain database ID set in
 * cachedBackendIds, and the two count methods use that set's size.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.engine.UnknownSyncError
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import com.zendelix.sdk.transformOptional
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils

class MyMapRepository(
    oa: OAX,
    syncLogger: Logger
) : Repository<OoiDetailed>(oa, Repository.Type.MY_MAP, syncLogger) {

    /**
     * Snapshot of the local database IDs taken in loadCachedIds before any mapped IDs are added.
     * It stays null until that method runs, and its size is used as the item count.
     */
    private var cachedBackendIds: Set<String>? = null

    /**
     * fetchAllIds asks only for the backend IDs of basket items, so an empty basket gives an empty
     * request list and an empty answer must be accepted.
     */
    override fun allowEmptyIdListFromServer() = true

    override fun supportsImages() = false

    @JvmOverloads
    fun loadOois(
        query: MyMapRepositoryQuery,
        cachingOptions: CachingOptions? = null
    ): PageableRequest<OoiDetailed> {
        // Pages over query.mCount items. For each page, a block query with that offset and limit
        // loads the IDs, and those IDs are passed to contents().loadOois with the same caching
        // options.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { ids: List<String> -> oa.contents().loadOois(ids, cachingOptions) },
            { offset: Int, limit: Int ->
                val blockQuery = query.newBlockQuery(offset, limit)
                loadIds(blockQuery, cachingOptions)
            }
        )
    }

    @JvmOverloads
    fun loadOoiSnippets(
        query: MyMapRepositoryQuery,
        cachingOptions: CachingOptions? = null
    ): PageableRequest<OoiSnippet> {
        // Same paging chain as loadOois, but it resolves the IDs to snippets instead of detailed
        // objects.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { ids: List<String> ->
                oa.contents().loadOoiSnippets(ids, cachingOptions)
            },
            { offset: Int, limit: Int ->
                val blockQuery = query.newBlockQuery(offset, limit)
                loadIds(blockQuery, cachingOptions)
            }
        )
    }

    /**
     * Every generic entry point from here to deleteByIds logs an error and throws
     * UnsupportedOperationException, so callers must use addOoi and removeOoi instead.
     */
    override fun newItem(args: Bundle?): OoiDetailed {
        syncLogger.e(
            MyMapRepository::class.java.simpleName,
            "${type.identifier}: newItem() is not available for this repository"
        )
        throw UnsupportedOperationException("newItem() is not available for this repository")
    }

    override fun create(item: OoiDetailed): BaseRequest<OoiDetailed> {
        syncLogger.e(
            MyMapRepository::class.java.simpleName,
            "${type.identifier}: create() is not available for this repository"
        )
        throw UnsupportedOperationException("create() is not available for this repository")
    }

    override fun createBlocking(item: OoiDetailed): OoiDetailed {
        syncLogger.e(
            MyMapRepository::class.java.simpleName,
            "${type.identifier}: createBlocking() is not available for this repository"
        )
        throw UnsupportedOperationException("create() is not available for this repository")
    }

    override fun update(item: OoiDetailed): BaseRequest<OoiDetailed> {
        syncLogger.e(
            MyMapRepository::class.java.simpleName,
            "${type.identifier}: update() is not available for this repository"
        )
        throw UnsupportedOperationException("update() is not available for this repository")
    }

    override fun updateBlocking(item: OoiDetailed): OoiDetailed {
        syncLogger.e(
            MyMapRepository::class.java.simpleName,
            "${type.identifier}: updateBlocking() is not available for this repository"
        )
        throw UnsupportedOperationException("update() is not available for this repository")
    }

    override fun delete(item: OoiDetailed?): BaseRequest<OoiDetailed> {
        syncLogger.e(
            MyMapRepository::class.java.simpleName,
            "${type.identifier}: delete() is not available for this repository"
        )
        throw UnsupportedOperationException("delete() is not available for this repository")
    }

    override fun deleteByIds(ids: Collection<String>): BaseRequest<List<String>> {
        syncLogger.e(
            MyMapRepository::class.java.simpleName,
            "${type.identifier}: deleteByIds() is not available for this repository"
        )
        throw UnsupportedOperationException("deleteByIds() is not available for this repository")
    }

    /**
     * Pushes from the sync engine are handed to RepositoryHelper's not-allowed handlers instead of
     * calling the server; update and delete below do the same.
     */
    override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        return RepositoryHelper.handleCreateObjectNotAllowed(this, json)
    }

    override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String
    ): SyncData<ResultObject> {
        return RepositoryHelper.handleUpdateObjectNotAllowed(this, id, json)
    }

    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        return RepositoryHelper.handleDeleteObjectNotAllowed(this, id)
    }

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        // The loaded OOI list is converted into the sync engine's result objects by
        // handleFetchObjectsOoiListResult.
        return oa.communityX()
            .synchronization()
            .loadOois(ids)
            .syncResult()
            .run { RepositoryHelper.handleFetchObjectsOoiListResult(this@MyMapRepository, this) }
    }

    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        // The MY_MAP basket is loaded synchronously through the baskets repository. If it cannot
        // be loaded, the method returns SyncData with no data and an UnknownSyncError.
        val syncBasket = RepositoryManager.instance(oa.context)
            .baskets
            .load(BasketsRepository.BasketId.MY_MAP.localId)
            .sync()
            ?: return SyncData(null, UnknownSyncError())

        // Only the backend IDs of the basket items are requested from the server
        val backendIds = RepositoryManager.instance(oa.context)
            .mapLocalIdsToBackendIds(CollectionUtils.asIdList(syncBasket.items))
            .values
            .filterNotNull()

        // Example: basket items [L1, L2], where only L1 maps to backend ID B1, leads to a
        // timestamp request for [B1] alone, because unmapped items are dropped by filterNotNull.
        return oa.communityX()
            .synchronization()
            .loadTimestamps(backendIds)
            .syncResult()
            .run { RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this@MyMapRepository, this) }
    }

    override fun syncDidFinish(pid: Int, syncTrigger: SyncTrigger, syncError: SyncError?) {
        // After a successful sync, clean up the unsynced objects of this repository.
        syncError ?: run {
            // Runs only when the sync finished without error. Added, updated and local-only IDs
            // together form the candidate list.
            val unsyncedObjectIds = syncEngine.unsyncedObjectIds()
            val unsyncedBackendIds =
                (unsyncedObjectIds.added + unsyncedObjectIds.updated + unsyncedObjectIds.localOnly).toMutableList()

            // Select the IDs that are mapped to local IDs
            val excludedBackendIds = syncEngine.mapBackendIdsToLocalIds(unsyncedBackendIds)
                .filterValues { it != null }
                .keys

            // Example: unsynced [A, B, C] where only A maps to a local ID deletes B and C together
            // with their media. If none of the candidates maps to a local ID, nothing is deleted.
            if (excludedBackendIds.isNotEmpty()) {
                // Filter the unsynced backend IDs
                syncEngine.deleteObjectsAndRelatedMedia(unsyncedBackendIds - excludedBackendIds)
            }
        }

        // The base class is notified in every case, after any cleanup.
        super.syncDidFinish(pid, syncTrigger, syncError)
    }

    /**
     * Adds the given [OoiDetailed] to "my map" by creating it in the sync engine.
     */
    fun addOoi(ooi: OoiDetailed?): BaseRequest<Unit> {
        // The block's created object is thrown away by transform, so callers only get completion
        // or failure.
        return oa.util().block {
            // The creation timestamp is built from 0L, not from the current time.
            val timestamp = TimestampUtils.iso8601Timestamp(0L)

            val ooiJson = dbJson.asJson(ooi)
            val ooiSnippetJson = dbJson.asSnippetJson(ooi)

            // localId is set to JSON null in both the full and the snippet JSON, so no local ID
            // from the passed object is carried into the new record.
            ooiJson.put("localId", null as String?)
            ooiSnippetJson.put("localId", null as String?)

            // If the engine returns null, the cached IDs are not refreshed and no broadcast is
            // sent.
            syncEngine.create(null, ooiJson, ooiSnippetJson, timestamp)?.let {
                // Refreshed before the broadcast so that counts read by listeners include the new
                // entry.
                refreshCachedIds()
                dbJson.fromJson(it, OoiDetailed::class.java).also { created ->
                    sendUpdateBroadcast(created.getLocalId(), created.backendId)
                }
            }
        }.transform { }
    }

    /**
     * Removes the given [OoiDetailed] from "my map".
     */
    fun removeOoi(ooi: OoiDetailed): BaseRequest<Unit> {
        return oa.util().block {
            // A local ID of another repository may be mapped to an ID of this repository,
            // which has to be deleted as well.
            val idsToDelete = mutableListOf(ooi.id)
            // A local ID that belongs to another repository type may have an ID of this repository
            // mapped to it; that mapped ID is queued for deletion too.
            if (SyncUtils.isLocalId(ooi.id) && Repository.Type.fromId(ooi.id) != type) {
                syncEngine.mapBackendIdToLocalId(ooi.id)?.let {
                    idsToDelete.add(it)
                }
            }

            // Uses the inherited blocking delete, since the deleteByIds override in this class
            // throws.
            deleteByIdsBlocking(idsToDelete)
        }.transformOptional { deletedIds ->
            if (deletedIds.isNullOrEmpty()) {
                // A null or empty result is turned into a NoResultException, so removing an OOI
                // that is not stored counts as a failure.
                throw NoResultException("removeOoi: removeRequest returned empty/null result")
            }
        }
    }

    override fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>
    ): SyncError? {
        // Returns no error for every queue tag and does nothing with the objects.
        return null
    }

    override val objectClass: Class<OoiDetailed> get() = OoiDetailed::class.java

    /**
     * Example: the database holds {L1}, L1 maps to B1, and B1 maps back to [L1, L7]. The method
     * returns {L1, B1, L7}, while cachedBackendIds keeps only {L1}.
     */
    override fun loadCachedIds(): Set<String> {
        // Getting all the IDs from the local database
        val allIds = super.loadCachedIds().toMutableSet()
        cachedBackendIds = allIds.toSet()

        // Adding the backend IDs the local IDs point to
        val backendIds = RepositoryManager.instance(oa.context).mapLocalIdsToBackendIds(allIds)
        allIds.addAll(backendIds.filterValues { it != null }.values)

        // Adding the local IDs the backend IDs point to
        val localIds = RepositoryManager.instance(oa.context).mapBackendIdsToLocalIds(allIds)
        // The backend-to-local mapping gives a list per key, so the non-null lists are flattened
        // before they are added.
        allIds.addAll(localIds.filterValues { it != null }.values.flatten())

        return allIds
    }

    /**
     * The snapshot size is used only when in-memory ID caching is on, the caller allows cache
     * access and a snapshot exists. Otherwise the IDs are refreshed first.
     */
    override fun getCount(allowCacheAccess: Boolean): Int {
        val cachedCount = cachedBackendIds?.size
        return if (shouldCacheIdsInMemory() && allowCacheAccess && cachedCount != null) {
            cachedCount
        } else {
            refreshCachedIds()
            // If the refresh still leaves no snapshot, the count falls back to the number of
            // backend IDs in the sync engine.
            cachedBackendIds?.size ?: syncEngine.loadBackendIds().size
        }
    }

    override fun getCountRequest(allowCacheAccess: Boolean): BaseRequest<Int> {
        val cachedCount = cachedBackendIds?.size
        // A usable cached count is answered at once as a ready result, without running a block.
        return if (shouldCacheIdsInMemory() && allowCacheAccess && cachedCount != null) {
            RequestFactory.createResultRequest(cachedCount)
        } else {
            oa.util().block { getCount(allowCacheAccess) }
        }
    }

    override fun generateSuggestions(response: IdListResponse, repositoryQuery: RepositoryQuery): List<FilterSuggestion> {
        // Only category suggestions are produced, built from the sync engine, the ID response and
        // the query.
        return FilterSuggestionGenerator.generateCategorySuggestions(syncEngine, response, repositoryQuery)
    }
}
