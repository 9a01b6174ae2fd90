/*
 * Keeps baskets, which are ordered lists of object ids, in the local sync store and moves them to
 * and from the server. Five system baskets get fixed local ids from BasketId and are recreated on
 * lazy init and on every reset. The server overrides treat them specially: empty ones and the
 * recently viewed one are never uploaded, and none can be deleted remotely. Utils.updateItems
 * returns a new Basket with edited items, which updateItems stores through tryUpdate. A cache of
 * item ids per basket, rebuilt by refreshCachedIds after local creates and updates, answers the
 * containment queries.
 */
package com.zendelix.sdk.api.sync

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import app.resids.StringResources
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.diff.MergeStrategy
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.chain
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils.iso8601Timestamp
import com.zendelix.sdk.utils.extensions.safeBuilder
import kotlin.jvm.JvmStatic

/**
 * Stores Basket objects under Repository.Type.BASKETS; the base class drives sync through the
 * create, update, delete and fetch overrides below.
 */
class BasketsRepository(
    oa: OAX,
    syncLogger: Logger
) : Repository<Basket>(oa, Repository.Type.BASKETS, syncLogger) {

    companion object {
        /**
         * Enforced only in Utils.updateItems, and only for the recently viewed basket.
         */
        val MAXIMUM_COUNT_RECENTLY_VIEWED_ITEMS = 30

        /**
         * Used both for the filter below and for the local broadcast in sendUpdateBroadcast.
         * Because the intent goes through LocalBroadcastManager, receivers must register there
         * with this filter.
         */
        private const val ACTION_UPDATED_RECENTLY_BASKET = "com.zendelix.sdk.api.sync.basketa.ACTION_UPDATED_RECENTLY_BASKET"

        /**
         * Category id given to every basket built by newItem.
         */
        const val DEFAULT_CATEGORY_ID = "4600"
        /**
         * Bundle key read by newItem; only createDefaultBasket sets it, with a Serializable
         * BasketId, so its presence marks a system basket.
         */
        private const val ARG_BASKET_ID = "basket_id"
        const val ARG_TITLE = "title"

        /**
         * Picks one of 18 fixed colours, uniformly and independently on each call.
         */
        private fun randomBasketColor(): String {
            val bgColorList = listOf(
                "#E6D4D6", "#E6D4DE", "#E6D4E3", "#E0D4E6", "#DBD4E6", "#D6D4E6",
                "#D4D6E6", "#D1DEE6", "#D4E3E6", "#D4E6E0", "#D4E6D9", "#D4E6D6",
                "#D6E6D4", "#DEE6D4", "#E3E6D4", "#E6E0D4", "#E6DBD1", "#E6D6D4",
            )
            return bgColorList.random()
        }

        /**
         * Lets Java callers get the filter that matches the recently viewed broadcast without
         * going through the companion.
         */
        @JvmStatic
        fun createRecentlyViewBasketUpdateIntentFilter(): IntentFilter {
            return IntentFilter(ACTION_UPDATED_RECENTLY_BASKET)
        }
    }

    /**
     * Ids of the system baskets created by [recreateDefaultBaskets].
     *
     * [localId] is the local id that belongs to [rawValue].
     */
    enum class BasketId(val rawValue: String) {
        /**
         * The rawValue becomes the basket id in newItem and the uploaded title in
         * createObjectOnServer.
         */
        DEFAULT("default"),
        PLANNED("planned"),
        DONE("done"),
        MY_MAP("mymap"),
        RECENTLY_VIEWED("recently_viewed");

        /**
         * Recomputed through SyncEngine.generateId on every access; asBasketId compares ids
         * against this value.
         */
        val localId: String get() = SyncEngine.generateId(Repository.Type.BASKETS, rawValue)

        companion object {
            @JvmStatic fun allLocalIds(): List<String> = values().map { it.localId }

            // Returns null for a null id and for any id that is not one of the five system local
            // ids. The sync overrides use this to tell system baskets apart.
            @JvmStatic fun asBasketId(id: String?): BasketId? {
                return values().firstOrNull { it.localId == id }
            }
        }
    }

    /**
     * Stateless helpers. They only read the basket passed in and return a new instance.
     */
    object Utils {

        /**
         * Add, remove, toggle or set a list of object ids (local or remote) to a basket.
         *
         * @param context A Context object for the mapping of local to remote (or vice versa) ids.
         * @param basket The basket to modify. This basket will not be modified, but a new basket instance is returned.
         * @param basketOp How to apply [ooiIds] to the basket.
         * @param ooiIds Object ids (remote or local) to add/remove
         */
        @JvmStatic
        fun updateItems(context: Context, basket: Basket, basketOp: BasketOp, vararg ooiIds: String): Basket {
            // A SET with no ids empties the basket. Any other op with no ids returns the very same
            // instance. For example, ADD with an empty vararg gives back the input basket.
            if (basketOp == BasketOp.SET || ooiIds.isNotEmpty()) {
                val basketBuilder = basket.newBuilder()
                // The basket's current item ids, mapped to backend ids where possible
                val itemIds = RepositoryManager.instance(context).mapLocalIdsToBackendIds(CollectionUtils.asIdList(basketBuilder.items))
                    .entries.mapTo(LinkedHashSet<String>()) { it.value ?: it.key }
                // Normalising the stored items first means they can be compared by equality with
                // ooiIdsToUpdate below, which are mapped the same way.
                basketBuilder.items(itemIds.map { IdObject.builder().id(it).build() as IdObject })
                // In the non-SET branch this copy is edited in place and becomes newItems.
                val currentItems = basketBuilder.items.toMutableList()
                // The ids to add or remove to/from the basket's items
                val ooiIdsToUpdate = RepositoryManager.instance(context).mapLocalIdsToBackendIds(ooiIds.toList())
                    .entries.mapTo(LinkedHashSet<String>()) { it.value ?: it.key }
                // The new items for the basket
                var newItems: MutableList<IdObject> = if (basketOp == BasketOp.SET) {
                    // SET replaces the whole list with the mapped ids. An id equal to the basket's
                    // own id or backend id is dropped, so a basket never lists itself.
                    ooiIdsToUpdate.mapNotNull {
                        when (it) {
                            basket.id, basket.backendId -> null
                            else -> IdObject.builder().id(it).build() as IdObject
                        }
                    }.toMutableList()
                } else {
                    // ADD, REMOVE and TOGGLE edit the current items one id at a time, in the order
                    // of ooiIdsToUpdate. They skip the basket's own ids, as SET does.
                    currentItems.also { items ->
                        for (ooiId in ooiIdsToUpdate) {
                            if (ooiId == basket.id || ooiId == basket.backendId) continue
                            val item = IdObject.builder().id(ooiId).build() as IdObject
                            when (basketOp) {
                                BasketOp.ADD -> {
                                    // An ADD of an item that is already present moves it to the
                                    // front instead of duplicating it. Example: [A, B, C] plus C
                                    // gives [C, A, B].
                                    if (items.indexOf(item).let { it != -1 }) {
                                        items.removeAt(items.indexOf(item))
                                    }
                                    items.add(0, item)
                                }

                                // Removing an id that is not in the list changes nothing.
                                BasketOp.REMOVE -> {
                                    items.remove(item)
                                }

                                // TOGGLE puts a missing id at the front and removes a present one.
                                // Toggling A on [A, B] gives [B], and toggling it again gives [A,
                                // B].
                                BasketOp.TOGGLE -> {
                                    if (!items.contains(item)) {
                                        items.add(0, item)
                                    } else {
                                        items.remove(item)
                                    }
                                }

                                else -> {
                                    // noop
                                }
                            }
                        }
                    }
                }

                // When the recently viewed basket holds more than
                // MAXIMUM_COUNT_RECENTLY_VIEWED_ITEMS items, the surplus is dropped from the
                // end. For example, 32 items keep the first 30, so the two last entries go.
                if (basket.id == BasketId.RECENTLY_VIEWED.localId && newItems.size > MAXIMUM_COUNT_RECENTLY_VIEWED_ITEMS) {
                    // Only keep a maximum number of items
                    newItems = newItems.take(MAXIMUM_COUNT_RECENTLY_VIEWED_ITEMS).toMutableList()
                }

                // Built from newBuilder, so the caller's basket keeps its old items.
                return basketBuilder.items(newItems).build()
            } else {
                return basket
            }
        }

        /**
         * SET ignores the current items; ADD, REMOVE and TOGGLE work on them.
         */
        enum class BasketOp { ADD, REMOVE, TOGGLE, SET }
    }

    // Optimization: cache the contents of the baskets that we have on device
    private var cachedBasketItemIds: Map<String, Set<String>>? = null

    /**
     * newItem gives the basket the fixed ids of basketId. createBlocking then stores it with an
     * epoch timestamp and sends no create broadcast. Finally the local object is marked SYNCED.
     */
    private fun createDefaultBasket(title: String, basketId: BasketId) {
        val basketBundle = Bundle().also { bundle ->
            bundle.putString(ARG_TITLE, title)
            bundle.putSerializable(ARG_BASKET_ID, basketId)
        }

        // Runs only when createBlocking returned a basket, that is, when the basket was syncable
        // and the sync engine returned JSON.
        createBlocking(newItem(basketBundle))?.let { basket ->
            syncEngine.updateSyncObjectState(basketId.localId, SyncObject.State.SYNCED)
        }
    }

    /**
     * Titles come from localized string resources. They are replaced by rawValue when a system
     * basket is uploaded.
     */
    private fun recreateDefaultBaskets() {
        createDefaultBasket(oa.context.getString(StringResources.BASKET_DEFAULT), BasketId.DEFAULT)
        createDefaultBasket(oa.context.getString(StringResources.BASKET_PLANNED), BasketId.PLANNED)
        createDefaultBasket(oa.context.getString(StringResources.BASKET_DONE), BasketId.DONE)
        createDefaultBasket(oa.context.getString(StringResources.BASKET_MY_MAP), BasketId.MY_MAP)
        createDefaultBasket(oa.context.getString(StringResources.BASKET_RECENTLY_VIEWED), BasketId.RECENTLY_VIEWED)
    }

    override val objectClass: Class<Basket> get() = Basket::class.java

    /**
     * The base initialisation runs before the system baskets are created.
     */
    override fun lazyInit() {
        super.lazyInit()
        recreateDefaultBaskets()
    }

    /**
     * After the base reset the system baskets are recreated and each id is announced separately.
     * The recently viewed id goes out as ACTION_UPDATED_RECENTLY_BASKET through the override
     * below.
     */
    override fun reset() {
        super.reset()
        recreateDefaultBaskets()
        sendUpdateBroadcast(BasketId.DEFAULT.localId)
        sendUpdateBroadcast(BasketId.PLANNED.localId)
        sendUpdateBroadcast(BasketId.DONE.localId)
        sendUpdateBroadcast(BasketId.MY_MAP.localId)
        sendUpdateBroadcast(BasketId.RECENTLY_VIEWED.localId)
    }

    /**
     * Same sequence as reset, on top of the base safeReset.
     */
    override fun safeReset() {
        super.safeReset()
        recreateDefaultBaskets()
        sendUpdateBroadcast(BasketId.DEFAULT.localId)
        sendUpdateBroadcast(BasketId.PLANNED.localId)
        sendUpdateBroadcast(BasketId.DONE.localId)
        sendUpdateBroadcast(BasketId.MY_MAP.localId)
        sendUpdateBroadcast(BasketId.RECENTLY_VIEWED.localId)
    }

    override fun sendUpdateBroadcast(vararg ids: String?) {
        // Calls without ids pass straight through to the base class.
        if (ids.isEmpty()) {
            super.sendUpdateBroadcast(*ids)
            return
        }

        // The set drops duplicate ids but keeps their order.
        val mutableIds = ids.toMutableSet()
        // Both ids get removed, so the recently viewed basket is never part of the general broadcast
        if (mutableIds.remove(BasketId.RECENTLY_VIEWED.localId) or mutableIds.remove(BasketId.RECENTLY_VIEWED.rawValue)) {
            LocalBroadcastManager.getInstance(oa.context)
                .sendBroadcast(Intent(ACTION_UPDATED_RECENTLY_BASKET))
        }

        super.sendUpdateBroadcast(*mutableIds.toTypedArray())
    }

    /**
     * Serialises callers of this method. cachedBasketItemIds itself is only assigned in the async
     * callback below.
     */
    @Synchronized
    override fun refreshCachedIds() {
        super.refreshCachedIds()

        oa.util().block {
            val manager = RepositoryManager.instance(oa.context)
            // Each loaded snippet JSON is converted to a BasketSnippet, and conversions that yield
            // null are skipped.
            syncEngine.loadSnippetsJsonsByLocalIds(null, false)
                .mapNotNull { ObjectMappers.getSharedValidatingMapper().convertValue(it.json, BasketSnippet::class.java) }
                .associateBy({ it.id }, {
                    // Each basket's set holds its raw item ids plus their backend and local
                    // counterparts, so a lookup matches either form. Example: item L1 mapped to R1
                    // gives {L1, R1}. The backend-to-local values are lists, so they are
                    // flattened.
                    val itemIds = CollectionUtils.asIdSet(it.items)
                    itemIds + manager.mapLocalIdsToBackendIds(itemIds).values.filterNotNull() +
                            manager.mapBackendIdsToLocalIds(itemIds).values.filterNotNull().flatten()
                })
        }.async {
            cachedBasketItemIds = it
        }
    }

    /**
     * Check if [ooiId] is contained in any of the baskets that we have locally.
     *
     * @return a Set of all [Basket.id] that contain [ooiId].
     */
    fun getContainingBaskets(ooiId: String): MutableSet<String> {
        // Returns an empty set while the cache is still null. The result is always a new mutable
        // set, so callers may change it.
        return cachedBasketItemIds?.filter { it.value?.contains(ooiId) ?: false }
            ?.mapNotNull { it.key }
            ?.toMutableSet()
            ?: mutableSetOf()
    }

    /**
     * Is [ooiId] contained in basket [basketId]?
     */
    fun isContainedIn(basketId: String, ooiId: String): Boolean {
        // basketId must be in the same form as the cache keys, which are the snippet ids.
        return getContainingBaskets(ooiId).contains(basketId)
    }

    /**
     * Is [ooiId] contained in any basket (except baskets whose id is given in [except])?
     */
    fun isContainedInAny(ooiId: String, vararg except: String): Boolean {
        // except entries are removed from the fresh set returned by getContainingBaskets, never
        // from the cache.
        return getContainingBaskets(ooiId)
            .apply {
                if (except.isNotEmpty()) {
                    removeAll(except)
                }
            }
            .isNotEmpty()
    }

    @JvmOverloads
    fun loadBasketSnippets(query: BasketsRepositoryQuery, cachingOptions: CachingOptions? = null): PageableRequest<BasketSnippet> {
        // The pager asks the second lambda for a page of ids and the first for the snippets of
        // those ids. The same caching options apply to both steps.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { ids -> oa.contents().loadBasketSnippets(ids, cachingOptions) },
            { start, count -> loadIds(query.newBlockQuery(start, count), cachingOptions) }
        )
    }

    @JvmOverloads
    fun loadBaskets(query: BasketsRepositoryQuery, cachingOptions: CachingOptions? = null): PageableRequest<Basket> {
        // Same paging as loadBasketSnippets, but loads full Basket objects.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { ids -> oa.contents().loadBaskets(ids, cachingOptions) },
            { start, count -> loadIds(query.newBlockQuery(start, count), cachingOptions) }
        )
    }

    /**
     * Sets merge strategies for three fields: images and items merge as id-object arrays, and
     * labels as a set.
     */
    override fun mergeStrategies(): Map<String, MergeStrategy> {
        return mapOf(
            "images" to MergeStrategy.ID_OBJECT_ARRAY_MERGE,
            "items" to MergeStrategy.ID_OBJECT_ARRAY_MERGE,
            "labels" to MergeStrategy.SET_MERGE
        )
    }

    /**
     * Rejects unsyncable baskets, returns the early result of checkObjectBelongsToUser when there
     * is one, and skips empty system baskets and the recently viewed basket. It then uploads the
     * basket with backend item ids and without its local ids.
     */
    override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        val localBasket = dbJson.fromJson(json, Basket::class.java)
        if (localBasket == null || !SyncUtils.isSyncable(localBasket)) {
            syncLogger?.e(BasketsRepository::class.java.simpleName, "${type.identifier}: createObjectOnServer(id=${localBasket?.getLocalId()}): basket is not syncable: $json")
            return SyncData(null, ContinueWithObjectError(false))
        }

        val alreadySynced = RepositoryHelper.checkObjectBelongsToUser(this, localBasket)
        if (alreadySynced != null) return alreadySynced

        val basketId = BasketId.asBasketId(localBasket.getLocalId())

        // A system basket is only created on the server once it has items. Until then this returns
        // the error result and nothing is uploaded.
        if (basketId != null && localBasket.items.isEmpty()) {
            syncLogger?.e(BasketsRepository::class.java.simpleName, "${type.identifier}: createObjectOnServer(): skipping empty System-Basket (id=$basketId )")
            return SyncData(null, ContinueWithObjectError(false))
        }

        // Only the recently viewed basket is still caught here, because empty system baskets
        // already returned above. It is never uploaded, whatever it holds.
        if (basketId == BasketId.RECENTLY_VIEWED) {
            syncLogger?.e(BasketsRepository::class.java.simpleName, "${type.identifier}: createObjectOnServer(): skipping recentlyViewed-Basket (id=$basketId )")
            return SyncData(null, ContinueWithObjectError(false))
        }

        val imageUploadHelper = Repository.ImageUploadHelper.createBlocking(oa.context, localBasket)

        // Resolve ooi ids
        val itemLocalIds = CollectionUtils.asIdList(localBasket.items).filterNotNull()
        // A null result ends the upload with the same error result as an unsyncable basket.
        val mapResult = RepositoryManager.instance(oa.context).mapLocalIdsToBackendIdsOrFail(itemLocalIds)
        if (mapResult == null) {
            return SyncData(null, ContinueWithObjectError(false))
        }

        // The local id moves into meta.externalInfo. id and localId are cleared, and the items
        // hold the mapped backend ids.
        val uploadBasketBuilder = localBasket.newBuilder()
            .id(null)
            .clearLocalId()
            .items(CollectionUtils.asIdObjectList(mapResult))
            .images(imageUploadHelper.uploadImages)
            .primaryImage(imageUploadHelper.uploadPrimaryImage)
            .meta(
                localBasket.meta
                    .safeBuilder()
                    .externalInfo(IdObject.builder().id(localBasket.getLocalId()).build() as IdObject)
                    .build()
            )
        if (basketId != null) {
            // System baskets are uploaded with rawValue as their title, not the localized title.
            uploadBasketBuilder.title(basketId.rawValue)
        }
        val uploadBasket = uploadBasketBuilder.build()
        val uploadBasketJson = SyncUtils.asUploadJson(uploadBasket)

        // The `!!` throws NullPointerException if asUploadJson returned null.
        return oa.communityX().synchronization().createBasket(uploadBasketJson!!)
            .syncResult()
            .let { RepositoryHelper.handleCreateObjectResult(this, imageUploadHelper, it) }
    }

    /**
     * Unlike createObjectOnServer, this keeps the id, has no ownership or system-basket checks,
     * and clears meta.externalInfo before uploading.
     */
    override fun updateObjectOnServer(id: String, json: ObjectNode, patches: List<SyncPatch>, timestamp: String): SyncData<ResultObject> {
        val localBasket = dbJson.fromJson(json, Basket::class.java)
        if (localBasket == null || !SyncUtils.isSyncable(localBasket)) {
            val errorMessage = "${type.identifier}: updateObjectOnServer(id=$id): basket is not valid. Basket is not syncable"
            syncLogger?.e(BasketsRepository::class.java.simpleName, "$errorMessage: $json")
            return SyncData(null, ContinueWithObjectError(false, errorMessage))
        }

        val imageUploadHelper = Repository.ImageUploadHelper.createBlocking(oa.context, localBasket)

        val itemLocalIds = CollectionUtils.asIdList(localBasket.items).filterNotNull()
        val mapResult = RepositoryManager.instance(oa.context).mapLocalIdsToBackendIdsOrFail(itemLocalIds)
        // As on create, a failed mapping of item ids stops the upload.
        if (mapResult == null) {
            return SyncData(null, ContinueWithObjectError(false))
        }

        val uploadBasketBuilder = localBasket.newBuilder()
            .images(imageUploadHelper.uploadImages)
            .clearLocalId()
            .items(CollectionUtils.asIdObjectList(mapResult))
            .meta(localBasket.meta.safeBuilder().externalInfo(null).build())
            .primaryImage(imageUploadHelper.uploadPrimaryImage)
        val uploadBasket = uploadBasketBuilder.build()
        val uploadBasketJson = SyncUtils.asUploadJson(uploadBasket)

        // The `!!` throws if asUploadJson returned null.
        return oa.communityX().synchronization().updateBasket(id, uploadBasketJson!!)
            .syncResult()
            .let { RepositoryHelper.handleUpdateObjectResult(this, id, imageUploadHelper, it) }
    }

    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        // Deleting any of the five system local ids is refused with an error result, and nothing
        // is sent to the server.
        val basketId = BasketId.asBasketId(id)
        if (basketId != null) {
            syncLogger?.e(BasketsRepository::class.java.simpleName, "deleteObjectOnServer(): fatal, trying to delete system basket $id")
            return SyncData(null, ContinueWithObjectError(false))
        }

        return oa.communityX().synchronization().deleteBasket(id)
            .syncResult()
            .let { RepositoryHelper.handleDeleteObjectResult(this, id, it) }
    }

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        return oa.communityX().synchronization().loadBaskets(ids)
            .syncResult()
            .let { RepositoryHelper.handleFetchObjectsOoiListResult(this, it) }
    }

    /**
     * The returned result is built from syncResult before any relabelling, so the relabelling
     * below does not change it.
     */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        val syncResult = oa.communityX().synchronization().loadBasketIds()
            .syncResult()
        val result = RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this, syncResult)

        if (syncResult.isSuccess) {
            // Relabel local baskets that the server reports under a new id
            syncResult.getOrNull()?.contents?.forEach { item ->
                item.name?.let { oldId ->
                    syncLogger?.d(BasketsRepository::class.java.simpleName, "${type.identifier}: Relabelling basketId from $oldId to ${item.id}")
                    // For each returned item that has a name, the local sync object stored under
                    // that name is given item.id.
                    syncEngine.updateSyncObjectId(oldId, item.id)
                }
            }
        }

        return result
    }

    /**
     * "*" passes through the override; it is not a recently viewed id, so only the general
     * broadcast is sent.
     */
    override fun syncDidFinish(pid: Int, syncTrigger: SyncTrigger, syncError: SyncError?) {
        if (syncError == null) {
            // Notify listeners of our changes
            sendUpdateBroadcast("*")
        }
        super.syncDidFinish(pid, syncTrigger, syncError)
    }

    // Actual basket operations

    /** @see updateItems */
    fun updateItems(basketId: String, basketOp: Utils.BasketOp, vararg objectIds: String): BaseRequest<Basket> {
        // Applies Utils.updateItems to the loaded basket and stores the result through tryUpdate,
        // all inside the chained request.
        return oa.contents().loadBasket(basketId).chain {
            tryUpdate(Utils.updateItems(oa.context, it, basketOp, *objectIds))
        }
    }

    override fun createBlocking(item: Basket): Basket? {
        // Unsyncable baskets are neither stored nor broadcast.
        if (!SyncUtils.isSyncable(item)) return null

        // createdAt and lastModifiedAt get the same instant.
        val now = iso8601Timestamp()

        val basketBuilder = item.newBuilder().meta(
            item.meta.safeBuilder()
                .timestamp(
                    item.meta?.timestamp.safeBuilder()
                        .createdAt(now)
                        .lastModifiedAt(now)
                        .build()
                )
                .build()
        )

        val basket = basketBuilder.build()
        val basketId = BasketId.asBasketId(basket.getLocalId())
        val json = syncEngine.create(
            null,
            dbJson.asJson(basket),
            dbJson.asSnippetJson(basket),
            // Default baskets get the timestamp of the Unix epoch
            if (basketId != null) iso8601Timestamp(0L) else now
        )

        // Only baskets that are not system baskets trigger the create broadcast and a cache
        // refresh. System baskets rely on reset, or on later updates, to announce themselves.
        return json?.let { dbJson.fromJson(it, Basket::class.java) }
            .also {
                if (it != null && basketId == null) {
                    // Don't send if this was the creation of a default basket
                    sendCreateBroadcast(it.getLocalId(), it.backendId)
                    refreshCachedIds()
                }
            }
    }

    override fun newItem(args: Bundle?): Basket {
        // A missing title leaves the title null.
        val title = args?.getString(ARG_TITLE, null)
        // The safe cast yields null when the key is absent or holds another type, and that selects
        // the generated-id branch.
        val basketId = (args?.getSerializable(ARG_BASKET_ID) as? BasketId)

        // Randomly use a limited number of prepared colors.
        val basketBuilder = Basket.builder()
            .title(title)
            .backgroundColor(randomBasketColor())
            .category(
                Category.builder()
                    .id(DEFAULT_CATEGORY_ID)
                    .title("")
                    .ooiType(OoiType.BASKET)
                    .build()
            )
            .run {
                // System baskets get rawValue as id and the derived localId. Any other basket gets
                // one newly generated id used for both.
                if (basketId != null) {
                    syncLogger?.d(BasketsRepository::class.java.simpleName, "Setting id and localId of basket to $basketId")
                    id(basketId.rawValue).localId(basketId.localId)
                } else {
                    val newId = SyncEngine.generateId(this@BasketsRepository.type)
                    id(newId).localId(newId)
                }
            }

        return basketBuilder.build()
    }

    override fun updateBlocking(item: Basket): Basket? {
        // Baskets without a local id or that are not syncable are not updated and give null.
        val localId = item.getLocalId()
        if (localId == null) return null
        if (!SyncUtils.isSyncable(item)) return null

        // Only lastModifiedAt is renewed; createdAt keeps its stored value.
        val now = iso8601Timestamp()

        val basketBuilder = item.newBuilder().meta(
            item.meta.safeBuilder()
                .timestamp(
                    item.meta?.timestamp.safeBuilder()
                        .lastModifiedAt(now)
                        .build()
                )
                .build()
        )

        val basket = basketBuilder.build()
        val json = syncEngine.update(
            localId,
            dbJson.asJson(basket),
            dbJson.asSnippetJson(basket)
        )
        if (basket.getLocalId() == BasketId.RECENTLY_VIEWED.localId) {
            // A "recently viewed" basket is marked as synced right after a local update
            syncEngine.updateSyncObjectState(localId, SyncObject.State.SYNCED)
        }

        // The broadcast carries both ids. For the recently viewed basket the override turns it
        // into ACTION_UPDATED_RECENTLY_BASKET.
        return json?.let { dbJson.fromJson(it, Basket::class.java) }
            .also {
                if (it != null) {
                    sendUpdateBroadcast(it.getLocalId(), it.backendId)
                    refreshCachedIds()
                }
            }
    }

    /**
     * Returns null for every tag and ignores the objects.
     */
    override fun handleQueue(syncOrder: SyncEngineQueueStore.Tag, key: String, objects: List<ObjectNode>): SyncError? {
        // No-op for baskets
        return null
    }
}
