/*
 * Keeps the user's starred baskets in step with the server through the sync engine. In the
 * server-facing overrides, a create stars a basket id, a delete unstars it, and an update never
 * calls the server. The public star(BasketSnippet) loads the full basket and passes it to
 * star(Basket). That method writes a local record whose id is the backend id, then refreshes
 * cached ids and broadcasts. unstar deletes by the snippet's id and fails when nothing was
 * deleted. The paged loads first ask the query for a block of starred ids and then fetch snippets
 * or full baskets for those ids. The generic create, update and newItem entry points throw.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.transformOptional
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils
import java.util.concurrent.TimeUnit

/**
 * Repository handling [Basket]s the user has 'starred'. Baskets cannot be created,
 * updated or built through this repository; use [star] and [unstar] instead.
 */
internal class StarredBasketsRepository(
    oa: OAX,
    syncLogger: Logger
) : Repository<Basket>(oa, Repository.Type.STARRED_BASKETS, syncLogger) {

    /**
     * Returning true makes an empty starred-id list from the server an accepted answer rather than
     * an error.
     */
    override fun allowEmptyIdListFromServer(): Boolean {
        return true
    }

    override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        // A json with no text "id" never reaches the server; it yields no result plus
        // ContinueWithObjectError(false).
        val id = json.path("id").asText(null) ?: return SyncData(null, ContinueWithObjectError(false))

        // Starring needs only the id, so the json body is not sent. The returned ResultObject
        // pairs the id with the given json and a snippet json built by reading that json as a
        // Basket.
        val result = oa.communityX().synchronization()
            .starBasket(id)
            .syncResult()

        return RepositoryHelper.handleResult(
            repository = this, "createObjectOnServer", result = result.map { _ ->
                ResultObject(
                    id,
                    json,
                    dbJson.asSnippetJson(dbJson.fromJson(json, Basket::class.java)),
                    timestamp = timestamp
                )
            }
        )
    }

    override fun deleteObjectOnServer(
        id: String,
        json: ObjectNode?
    ): SyncData<DeleteResultObject> {
        // Deleting a local record unstars the basket on the server; the json argument is not used,
        // and the result is mapped to Unit because only success or failure is passed on.
        val result = oa.communityX().synchronization()
            .unstarBasket(id)
            .syncResult()

        return RepositoryHelper.handleDeleteObjectResult(
            repository = this, id = id, result.map { Unit }
        )
    }

    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        // The server's list of starred basket ids is what the engine compares local records
        // against.
        return RepositoryHelper.handleFetchAllIdsIdListAnswerResult(
            repository = this,
            result = oa.communityX().synchronization()
                .loadStarredBasketIds()
                .syncResult()
        )
    }

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        // Full baskets are loaded for exactly the ids the engine asks for.
        val result = oa.communityX().synchronization()
            .loadBaskets(ids)
            .syncResult()

        return RepositoryHelper.handleFetchObjectsOoiListResult(this, result)
    }

    override val objectClass get() = Basket::class.java

    override fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>
    ): SyncError? {
        return null // Queue is not used by this Repository
    }

    /**
     * Checks whether a basket is 'starred' or not.
     */
    fun isStarred(basketSnippet: BasketSnippet?) = hasId(basketSnippet?.backendId)

    /**
     * Loads 'starred' basket snippets in blocks.
     */
    @JvmOverloads
    fun loadBasketSnippets(
        query: StarredBasketsRepositoryQuery,
        cachingOptions: CachingOptions? = null
    ): PageableRequest<BasketSnippet> {
        // The second lambda turns an offset and count into a block query and loads that block of
        // starred ids. The first lambda then loads snippets for those ids, so each page costs an
        // id request plus a content request.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { oa.contents().loadBasketSnippets(it, cachingOptions) },
            { offset, count -> loadIds(query.newBlockQuery(offset, count), cachingOptions) }
        )
    }

    /**
     * Loads 'starred' basket items in blocks.
     */
    @JvmOverloads
    fun loadBaskets(
        query: StarredBasketsRepositoryQuery,
        cachingOptions: CachingOptions? = null
    ): PageableRequest<Basket> {
        // Same paging as loadBasketSnippets, but the second step loads full Basket objects instead
        // of snippets.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { oa.contents().loadBaskets(it, cachingOptions) },
            { offset, count -> loadIds(query.newBlockQuery(offset, count), cachingOptions) }
        )
    }

    /**
     * A pending local unstar takes precedence over a server-side change to the same basket.
     */
    override fun prioritizeLocalDeletesOverRemoteUpdates(): Boolean {
        return true
    }

    /**
     * 'Stars' the basket. The OAX Basket backend id is read from the backendId attribute
     * of the given BasketSnippet object. It also checks whether the basketSnippet is valid,
     * so the user is able to star the basket.
     */
    fun star(basketSnippet: BasketSnippet?): BaseRequest<Unit> {
        if (basketSnippet == null) {
            return RequestFactory.createResultRequest(ApiException("star() failed: basketSnippet is null"))
        }

        val basketId = basketSnippet.backendId

        // Local ids are refused because starring later calls the server with this id; invalid
        // snippets are refused before any request is made.
        if (basketId == null || SyncUtils.isLocalId(basketId) || !basketSnippet.isValid) {
            return RequestFactory.createResultRequest(ApiException("star() failed: basketSnippet has no backendId or is not valid"))
        }

        // The full basket is loaded so that star(Basket) can store its complete json; a null load
        // result becomes a failed request naming the snippet's id.
        return oa.contents().loadBasket(basketId).chainOptional {
            if (it == null) {
                return@chainOptional RequestFactory.createResultRequest<Unit>(error = ApiException("star() failed: error loading basket ${basketSnippet.id}"))
            }

            return@chainOptional star(it)
        }
    }

    /**
     * Starred records carry no images for the engine to handle.
     */
    override fun supportsImages() = false

    /**
     * 'Unstars' the basket. If no id was deleted, the request fails with a
     * [com.zendelix.sdk.api.NoResultException].
     */
    fun unstar(basketSnippet: BasketSnippet?): BaseRequest<Unit> {
        if (basketSnippet == null) {
            return RequestFactory.createResultRequest(ApiException("unstar() failed: basketSnippet is null"))
        }

        // The snippet's id, not its backendId, is wrapped in a one-element list. A null or empty
        // list of deleted ids throws NoResultException; otherwise the request completes with Unit.
        return deleteByIds(CollectionUtils.wrap(basketSnippet.id)).transformOptional {
            if (it.isNullOrEmpty()) {
                throw NoResultException("$type, unstar(${basketSnippet.id}): Deleting the basket failed")
            }

            return@transformOptional
        }
    }

    override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String
    ): SyncData<ResultObject> {
        // Nothing is sent to the server. The local json is returned as both full and snippet json
        // with no error, so local changes stay as they are.
        syncLogger.d(
            StarredBasketsRepository::class.java.simpleName, "${type.identifier}: updateObjectOnServer was called. Proceed with local json..."
        )

        return SyncData(
            ResultObject(
                id,
                json,
                json,
                timestamp = timestamp
            ),
            null
        )
    }

    /*===========================================================================================*
     * Deactivated methods
     *===========================================================================================*/

    override fun create(item: Basket): BaseRequest<Basket> {
        // Baskets enter this repository only through star, so generic creation logs an error and
        // throws.
        syncLogger.e(StarredBasketsRepository::class.java.simpleName, "${type.identifier}: create() is not available for this repository")
        throw UnsupportedOperationException("create() is not available for this repository")
    }

    override fun createBlocking(item: Basket): Basket {
        throw UnsupportedOperationException("create() is not available for this repository")
    }

    override fun newItem(args: Bundle?): Basket {
        syncLogger.e(StarredBasketsRepository::class.java.simpleName, "${type.identifier}: newItem() is not available for this repository")
        throw UnsupportedOperationException("newItem() is not available for this repository")
    }

    /**
     * Updates are refused the same way as create, since a starred record has nothing the user can
     * edit here.
     */
    override fun update(item: Basket): BaseRequest<Basket> {
        syncLogger.e(StarredBasketsRepository::class.java.simpleName, "${type.identifier}: update() is not available for this repository")
        throw UnsupportedOperationException("update() is not available for this repository")
    }

    override fun updateBlocking(item: Basket): Basket {
        throw UnsupportedOperationException("update() is not available for this repository")
    }

    /**
     * 'Stars' the basket. The OAX Basket backend id is read from the backendId attribute
     * of the given Basket object. It also checks whether the basket is valid, so the user
     * is able to star the basket.
     */
    fun star(basket: Basket): BaseRequest<Unit> {
        val basketId = basket.backendId

        if (basketId == null || SyncUtils.isLocalId(basketId) || !basket.isValid) {
            return RequestFactory.createResultRequest(ApiException("star() failed: basket has no backendId or is not valid"))
        }

        // The record gets a freshly generated local id, while its id is the backend id.
        // createObjectOnServer later reads that "id" from the json to star the basket.
        val localId = SyncEngine.generateId(type)

        val basketToInsert = basket.newBuilder()
            .id(basketId)
            .localId(localId)
            .build()

        return oa.util().block {
            val timestampForOfflineOperation = TimestampUtils.iso8601Timestamp(TimeUnit.SECONDS.toMillis(1))

            var result: Basket? = null
            // The basket's full json and snippet json are handed to the engine as an offline
            // create; a null return means nothing was stored.
            val insertedJson = syncEngine.create(
                null,
                dbJson.asJson(basketToInsert),
                dbJson.asSnippetJson(basketToInsert),
                timestampForOfflineOperation
            )

            // Only after a successful insert are the cached ids refreshed and a broadcast sent
            // carrying both the local and backend ids.
            if (insertedJson != null) {
                refreshCachedIds()
                sendCreateBroadcast(localId, basketId)
                result = dbJson.fromJson(insertedJson, Basket::class.java)
            }

            result
        }.transformOptional {
            // A null result throws NoResultException; otherwise the request completes with Unit.
            if (it == null) {
                throw NoResultException("$type, start($basketId): Creating the basket failed")
            }

            return@transformOptional
        }
    }
}
