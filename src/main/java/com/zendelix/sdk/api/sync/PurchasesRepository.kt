/*
 * Provides a read-only repository of detailed purchased items that the sync engine can read but
 * not write. Sync reads go through the community synchronization API: first the full list of
 * purchase IDs, then the objects for chosen IDs, each resolved synchronously and passed to
 * RepositoryHelper. Every write path is refused. Server-side writes go to the helper's not-allowed
 * handlers, and each client-side create, update, delete or newItem call logs an error and then
 * throws. The two public loaders return pageable requests that take a block of IDs from the query
 * and then load snippets or full objects for those IDs.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Registers with the base Repository as Type.PURCHASES holding OoiDetailed, and type.identifier
 * prefixes every error log below.
 */
class PurchasesRepository(
    oa: OAX,
    syncLogger: Logger
) :
    Repository<OoiDetailed>(oa, Repository.Type.PURCHASES, syncLogger) {

    /**
     * Builds only category suggestions, from the sync engine, the ID response and the query.
     */
    override fun generateSuggestions(response: IdListResponse, repositoryQuery: RepositoryQuery): List<FilterSuggestion> =
        FilterSuggestionGenerator.generateCategorySuggestions(syncEngine, response, repositoryQuery)

    /**
     * Blocks on loadPurchaseIds through syncResult(), and the helper turns the answer into this
     * repository's result.
     */
    override fun fetchAllIds() =
        RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this, oa.communityX().synchronization().loadPurchaseIds().syncResult())

    /**
     * Uses the general loadOois call with the given IDs; purchases have no separate object
     * endpoint here.
     */
    override fun fetchObjectsFromServer(ids: List<String>) =
        RepositoryHelper.handleFetchObjectsOoiListResult(this, oa.communityX().synchronization().loadOois(ids).syncResult())

    /**
     * Reports OoiDetailed as the class of the items this repository holds.
     */
    override val objectClass: Class<OoiDetailed> get() =
        OoiDetailed::class.java

    /**
     * Ignores the tag, key and objects and reports no SyncError.
     */
    override fun handleQueue(syncOrder: SyncEngineQueueStore.Tag, key: String, objects: List<ObjectNode>): SyncError? =
        null // No queue for this repository, it doesn't support creating items

    /**
     * Passes the JSON to the helper's create-not-allowed handler; the timestamp is not used.
     */
    override fun createObjectOnServer(json: ObjectNode, timestamp: String) =
        RepositoryHelper.handleCreateObjectNotAllowed(this, json)

    /**
     * Passes only the ID to the helper; the JSON, which may be null, is dropped.
     */
    override fun deleteObjectOnServer(id: String, json: ObjectNode?) =
        RepositoryHelper.handleDeleteObjectNotAllowed(this, id)

    /**
     * Passes the ID and JSON to the helper; the patches and timestamp are not used.
     */
    override fun updateObjectOnServer(id: String, json: ObjectNode, patches: List<SyncPatch>, timestamp: String) =
        RepositoryHelper.handleUpdateObjectNotAllowed(this, id, json)

    /**
     * Each unsupported operation from here to deleteByIds logs first and then throws, so the error
     * is recorded even if the caller swallows the exception.
     */
    override fun create(item: OoiDetailed): BaseRequest<OoiDetailed> {
        syncLogger.e(PurchasesRepository::class.java.simpleName, "${type.identifier}: create() is not available for this repository")
        // UnsupportedOperationException is unchecked, so Java callers are not forced to catch it.
        throw UnsupportedOperationException("create() is not available for this repository")
    }

    override fun createBlocking(item: OoiDetailed): OoiDetailed {
        syncLogger.e(PurchasesRepository::class.java.simpleName, "${type.identifier}: createBlocking() is not available for this repository")
        throw UnsupportedOperationException("createBlocking() is not available for this repository")
    }

    /**
     * No blank item can be made, whatever the Bundle holds, including null.
     */
    override fun newItem(args: Bundle?): OoiDetailed {
        syncLogger.e(PurchasesRepository::class.java.simpleName, "${type.identifier}: newItem() is not available for this repository")
        throw UnsupportedOperationException("newItem() is not available for this repository")
    }

    override fun update(item: OoiDetailed): BaseRequest<OoiDetailed> {
        syncLogger.e(PurchasesRepository::class.java.simpleName, "${type.identifier}: update() is not available for this repository")
        throw UnsupportedOperationException("update() is not available for this repository")
    }

    override fun updateBlocking(item: OoiDetailed): OoiDetailed {
        syncLogger.e(PurchasesRepository::class.java.simpleName, "${type.identifier}: updateBlocking() is not available for this repository")
        throw UnsupportedOperationException("update() is not available for this repository")
    }

    /**
     * Refuses deletion even for a null item, before looking at it.
     */
    override fun delete(item: OoiDetailed?): BaseRequest<OoiDetailed> {
        syncLogger.e(PurchasesRepository::class.java.simpleName, "${type.identifier}: delete() is not available for this repository")
        throw UnsupportedOperationException("delete() is not available for this repository")
    }

    /**
     * Refuses bulk deletion even for an empty collection.
     */
    override fun deleteByIds(ids: Collection<String>): BaseRequest<List<String>> {
        syncLogger.e(PurchasesRepository::class.java.simpleName, "${type.identifier}: deleteByIds() is not available for this repository")
        throw UnsupportedOperationException("deleteByIds() is not available for this repository")
    }

    /**
     * Reports that items here have no image support.
     */
    override fun supportsImages(): Boolean = false

    /**
     * Loads snippets for the given query.
     *
     * @param query The query to load the snippets for.
     * @param cachingOptions Optional [CachingOptions] for each request.
     * @return A request to load the snippets.
     */
    @JvmOverloads
    fun loadOoiSnippets(query: PurchasesRepositoryQuery, cachingOptions: CachingOptions? = null): PageableRequest<OoiSnippet> =
        RequestFactory.createChainedPagerRequest(query.mCount,
            { ids -> oa.contents().loadOoiSnippets(ids, cachingOptions) },
            { startIndex, count -> loadIds(query.newBlockQuery(startIndex, count), cachingOptions) },
        )

    /**
     * Loads objects for the given query.
     *
     * @param query The query to load the objects for.
     * @param cachingOptions Optional [CachingOptions] for each request.
     * @return A request to load the objects.
     */
    @JvmOverloads
    fun loadOois(query: PurchasesRepositoryQuery, cachingOptions: CachingOptions? = null): PageableRequest<OoiDetailed> =
        RequestFactory.createChainedPagerRequest(query.mCount,
            { ids -> oa.contents().loadOois(ids, cachingOptions) },
            { startIndex, count -> loadIds(query.newBlockQuery(startIndex, count), cachingOptions) },
        )
}
