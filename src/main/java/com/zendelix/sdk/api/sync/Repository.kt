package com.zendelix.sdk.api.sync

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.PatternMatcher
import android.os.Process
import androidx.core.util.Pair
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.diff.MergeStrategy
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.chain
import com.zendelix.sdk.logging.LogcatLogger
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.SearchIdListAnswer
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.gozo.R
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Base class for the repositories that store objects locally and sync them with the server.
 *
 * Create, update and delete requests are executed locally; the changes are sent to the server by [sync].
 */
public abstract class Repository<T : Identifiable>
    public constructor(
        @get:JvmName("getOA")
        public val oa: OAX,
        public val type: Type,
        public val syncLogger: Logger = LogcatLogger()
    ) {

    /**
     * Enumeration of all properties that a [Repository] can have as its type
     *
     * @property identifier the prefix of ids of this type, e.g. `tours` in `tours:1234`
     */
    public enum class Type(public val identifier: String) {
        BASKETS("baskets"),
        FOREIGN_BASKETS("foreign_baskets"),
        BUDDY_BEACON("buddy_beacon"),
        CHALLENGES("challenges"),
        COMMENTS("comments"),
        CONDITIONS("conditions"),
        FOREIGN_CONDITIONS("foreign_conditions"),
        DOCUMENTS("documents"),
        FACILITIES("facilities"),
        FOREIGN_FACILITIES("foreign_facilities"),
        IMAGES("images"),
        FOREIGN_IMAGES("foreign_images"),
        MOCK("mock"),
        MY_MAP("my_map"),
        OFFLINE("offline"),
        OFFLINE_MAPS("offline_maps"),
        PLANS("plans"),
        FOREIGN_PLANS("foreign_plans"),
        POIS("pois"),
        FOREIGN_POIS("foreign_pois"),
        GASTRONOMIES("gastros"),
        FOREIGN_GASTRONOMIES("foreign_gastros"),
        PURCHASES("purchases"),
        SOCIAL_BLOCKERS("social_blockers"),
        SOCIAL_BLOCKING("social_blocking"),
        SOCIAL_FOLLOWERS("social_followers"),
        SOCIAL_FOLLOWING("social_following"),
        STARRED_BASKETS("starred_baskets"),
        TASKS("tasks"),
        FOREIGN_TASKS("foreign_tasks"),
        ROUTES("tours"),
        FOREIGN_ROUTES("foreign_tours"),
        TRACKS("tracks"),
        FOREIGN_TRACKS("foreign_tracks"),
        USER_PROFILE("userprofile"),
        SOCIAL_GROUPS("social_groups"),
        TEAM_ACTIVITIES("team_activities");

        public companion object {
            /**
             * Returns the repository type for the given id.
             *
             * @param id a string like `tours:1234`
             */
            @JvmStatic
            public fun fromId(id: String?): Type? {
                // Only the part before the first colon is used, e.g. "tours:1234" gives "tours";
                // an id with no colon is compared as a whole.
                val identifier = id?.split(":")?.firstOrNull()
                return fromIdentifier(identifier)
            }

            /**
             * Returns the repository type for the given repository identifier.
             *
             * @param identifier a string like `tours`
             */
            @JvmStatic
            public fun fromIdentifier(identifier: String?): Type? {
                // Returns null for an unknown or null identifier.
                return values().firstOrNull { it.identifier == identifier }
            }
        }
    }

    public val syncEngine = SyncEngine(oa.context, this)

    internal val tag: String
        get() = javaClass.simpleName

    internal val dbJson = DbJson()

    /**
     * The cached backend IDs of this repository.
     */
    private var cachedIds: Set<String>? = null

    /**
     * The trigger of the sync that was started last.
     */
    @get:Synchronized
    public var syncTrigger: SyncTrigger = SyncTrigger.AUTOMATIC
        private set

    /**
     * Returns a new instance of a [T] suitable for [create].
     */
    public abstract fun newItem(args: Bundle?): T

    /**
     * The class of the item controlled by this repository.
     */
    public abstract val objectClass: Class<T>

    /**
     * Creates a new [item] locally. The item will be synced to the server at the next sync call.
     *
     * @param item the newly created item to sync
     *
     * @return a request for the created item or `null` if the item is not syncable
     */
    public open fun create(item: T): BaseRequest<T>? {
        var updatedItem = item
        // A fresh local id is assigned only when the item has none, so an existing local id is
        // kept.
        updatedItem = setLocalIdIfMissing(updatedItem, SyncEngine.generateId(type))

        // The syncable check runs after the local id is set, because syncability may depend on the
        // id.
        return if (!isSyncable(updatedItem)) {
            null
        } else oa.util().block { createBlocking(updatedItem) ?: throw NoResultException("createBlocking() stored nothing") }
    }

    /**
     * See [create].
     * This is the same method, but it is synchronous and, more importantly, it blocks the thread it was called from until it finishes.
     *
     * @param item the newly created item to sync
     */
    public abstract fun createBlocking(item: T): T?

    /**
     * Checks whether an item is syncable.
     */
    public open fun isSyncable(item: T?): Boolean {
        return SyncUtils.isSyncable(item)
    }

    /**
     * Updates an [item] locally. The item will be synced to the server at the next sync call.
     *
     * @param item the item to sync
     *
     * @return a request for the updated item or `null` if the item is not syncable
     */
    public open fun update(item: T): BaseRequest<T>? {
        return if (!isSyncable(item)) null else oa.util().block { updateBlocking(item) ?: throw NoResultException("updateBlocking() stored nothing") }
    }

    /**
     * See [update].
     * This is the same method, but it is synchronous and, more importantly, it blocks the thread it was called from until it finishes.
     *
     * @param item the item to sync
     *
     * @return the updated item
     */
    public abstract fun updateBlocking(item: T): T?

    /**
     * Similar to [update] but will try to map the item id to a local id via the [SyncEngine].
     *
     * @param item the item to sync
     */
    public open fun tryUpdate(item: T): BaseRequest<T> {
        // Check if the item id is a local id (has local id prefix)
        if (Type.fromId(item.id) == type) {
            return update(item) ?: RequestFactory.createResultRequest(NoResultException("update(item) returned null request for " + item.id + " "))
        }

        return oa.util().block { findMatchingLocalIdBlocking(item.id) ?: throw NoResultException("No local id for ${item.id}") }.chain { localId ->
            update(setLocalIdIfMissing(item, localId)) ?: RequestFactory.createResultRequest(NoResultException("update() returned null request for id $localId"))
        }
    }

    /**
     * Deletes the object behind [item] and its related media from the db.
     *
     * @param item item to delete
     *
     * @return a request for the deleted item or `null` if the item is unknown to this repository
     */
    public open fun delete(item: T?): BaseRequest<T>? {
        // Items that this repository does not know return null instead of a request, so no
        // blocking work is started for them.
        return item?.takeIf { hasId(it.id) }?.let {
            oa.util().block { deleteBlocking(item) ?: throw NoResultException("deleteBlocking() removed nothing") }
        }
    }

    /**
     * Synchronous version of [delete].
     */
    public open fun deleteBlocking(item: T?): T? {
        return item?.takeIf { hasId(it.id) }?.let {
            // The item is returned only when at least one local id was deleted; otherwise the
            // result is null.
            deleteByIdsBlocking(listOf(item.id)).firstOrNull()?.let { item }
        }
    }

    /**
     * Deletes the objects with the given ids locally.
     *
     * @param ids the local or backend IDs of the objects that should be deleted
     *
     * @return the local IDs of the objects that were deleted
     */
    public open fun deleteByIds(ids: Collection<String>): BaseRequest<List<String>> {
        // An empty input yields an empty result right away, without resolving ids or starting
        // work.
        if (ids.isEmpty()) {
            return RequestFactory.createResultRequest(emptyList())
        }

        return oa.util().block { deleteByIdsBlocking(ids) }
    }

    /**
     * Synchronous version of [deleteByIds].
     */
    public open fun deleteByIdsBlocking(ids: Collection<String>): List<String> {
        val localIds = findMatchingLocalIdsBlocking(ids)
        val wasDeleted = syncEngine.deleteObjectsAndRelatedMedia(localIds)

        var deletedIds = emptyList<String>()
        // Cached ids are refreshed only when something was really deleted, which keeps getCount
        // and hasId consistent with the store.
        if (wasDeleted) {
            refreshCachedIds()

            // Both local and backend ids are broadcast, so listeners that know an object by either
            // id are notified.
            val broadcastIds = localIds.toMutableSet().apply {
                addAll(syncEngine.mapLocalIdsToBackendIds(localIds).values.filterNotNull())
            }
            sendDeleteBroadcast(*broadcastIds.toTypedArray())
            // An empty list is returned when nothing was deleted, even if some ids resolved.
            deletedIds = localIds
        }

        return deletedIds
    }

    /**
     * Restores previously deleted items
     *
     * @param ids the local or backend IDs of the objects that should be restored
     *
     * @return the local IDs of the objects that were restored
     */
    public fun restoreByIds(ids: Collection<String>): BaseRequest<List<String>> {
        return oa.util().block {
            val localIds = findMatchingLocalIdsBlocking(ids)
            val wasRestored = syncEngine.restoreObjects(localIds)

            return@block if (wasRestored) {
                refreshCachedIds()

                val restoredIds = localIds.toMutableSet().apply {
                    addAll(syncEngine.mapLocalIdsToBackendIds(localIds).values.filterNotNull())
                }
                sendUpdateBroadcast(*restoredIds.toTypedArray())
                localIds
            } else {
                emptyList()
            }
        }
    }

    /**
     * Loads the items with the given [id].
     *
     * @param id the item id to filter
     */
    public open fun load(id: String?): BaseRequest<T> {
        // A null id produces a failed request instead of a null request, so callers always get a
        // request back.
        if (id == null) {
            return RequestFactory.createResultRequest(NoResultException("id must not be null"))
        }

        return oa.util().block { findMatchingLocalIdBlocking(id) ?: throw NoResultException("No local id for $id") }.chain { localId ->
            oa.contents().loadOoi(localId).transform { ooiDetailed ->
                @Suppress("UNCHECKED_CAST")
                ooiDetailed as T
            }
        }
    }

    /**
     * Loads the item ids matching the given [repositoryQuery].
     *
     * @param repositoryQuery the query to match
     */
    @JvmOverloads
    public fun loadIds(repositoryQuery: RepositoryQuery, cachingOptions: CachingOptions? = null): BaseRequest<IdListResponse> {
        return if (repositoryQuery.mUseBackendIds) {
            loadBackendIds(repositoryQuery, cachingOptions)
        } else {
            loadLocalIds(repositoryQuery, cachingOptions)
        }
    }

    private fun loadBackendIds(query: RepositoryQuery, cachingOptions: CachingOptions? = null): BaseRequest<IdListResponse> {
        return oa.util().block {
            // Depending on the caching options this may sync before querying, so the query can see
            // fresh server data.
            SyncUtils.evaluateCachingOptionsAndSync(oa.context, this, cachingOptions)
            val idListResponse = syncEngine.queryLocalIds(query)

            val localIds = idListResponse.ids
            // Only objects that already have a backend id are returned; ids not yet synced map to
            // null and are dropped.
            val backendIds = syncEngine.mapLocalIdsToBackendIds(localIds!!).values.filterNotNull()

            val idsDiff = localIds.size - backendIds.size
            val missingBackendIds = idListResponse.totalCount - idsDiff

            SearchIdListAnswer.builder()
                .contents(CollectionUtils.asIdObjectList(backendIds))
                .numFound(missingBackendIds)
                .startIndex(idListResponse.startIndex)
                .apply {
                    idListResponse.contextData?.forEach { (key, value) ->
                        set(key, value)
                    }
                }
                .build()
        }
    }

    /**
     * Loads the local item ids matching the given [repositoryQuery].
     *
     * @param repositoryQuery the query to match
     */
    public fun loadLocalIds(repositoryQuery: RepositoryQuery): BaseRequest<IdListResponse> {
        return loadLocalIds(repositoryQuery, null)
    }

    /**
     * Loads the local item ids matching the given [repositoryQuery].
     *
     * @param repositoryQuery the query to match
     */
    public fun loadLocalIds(repositoryQuery: RepositoryQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        return oa.util().block {
            SyncUtils.evaluateCachingOptionsAndSync(oa.context, this, cachingOptions)
            syncEngine.queryLocalIds(repositoryQuery)
        }
    }

    /**
     * @return whether an empty id list from the server is allowed, `false` by default
     */
    internal open fun allowEmptyIdListFromServer(): Boolean {
        return false
    }

    /**
     * Generates filter suggestions for the given [response].
     *
     * @return the suggestions, `null` by default
     */
    internal open fun generateSuggestions(
        response: IdListResponse,
        repositoryQuery: RepositoryQuery
    ): List<FilterSuggestion>? {
        return null
    }

    /**
     * Fetches the given [ids] from the server.
     *
     * @param ids ids to fetch
     *
     * @return an object containing all results or an error
     */
    internal abstract fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>>

    /**
     * Fetches all backend IDs from the server.
     *
     * @return an object with all results or an error
     */
    internal abstract fun fetchAllIds(): SyncData<List<ResultIdObject>>

    /**
     * Creates the given [json] object on the server.
     *
     * @param json the json with object that should be created
     * @param timestamp the timestamp of the change
     *
     * @return an object with all results or an error
     */
    internal abstract fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject>

    /**
     * Deletes the object with the given [id] on the server.
     *
     * @param id the backend id of the object to delete
     * @param json optional payload
     *
     * @return an object with all results or an error
     */
    internal abstract fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject>

    /**
     * Updates the given [json] object on the server.
     *
     * @param id the backend id of the object to update
     * @param json the json with object that should be updated
     * @param patches calculated diff
     * @param timestamp the timestamp of the change
     *
     * @return an object with all results or an error
     */
    internal abstract fun updateObjectOnServer(
        id: String, json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String
    ): SyncData<ResultObject>

    /**
     * Handles the queued elements with the given [key].
     *
     * @param syncOrder the sync order of the queued elements
     * @param key key of the handled elements
     * @param objects the queued elements
     *
     * @return SyncError or null if the sync call was successful
     */
    internal abstract fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>
    ): SyncError?

    @JvmOverloads
    public open fun getCount(allowCacheAccess: Boolean = true): Int {
        return if (shouldCacheIdsInMemory()) {
            // The argument is inverted: allowCacheAccess = false forces the cache to reload.
            getCachedIds(!allowCacheAccess).size
        } else syncEngine.loadBackendIds().size
    }

    @JvmOverloads
    public open fun getCountRequest(allowCacheAccess: Boolean = true): BaseRequest<Int> {
        val cache = cachedIds
        val size = cache?.size

        // The cached size is returned directly only when caching is on, cache access is allowed
        // and the cache is loaded; in every other case the count is computed in a blocking
        // request.
        return if (!shouldCacheIdsInMemory() || !allowCacheAccess || size == null) {
            oa.util().block { getCount(allowCacheAccess) }
        } else {
            RequestFactory.createResultRequest(size)
        }
    }

    /**
     * @return JSON list of the ids of the given result objects
     */
    public fun convertIdList(resultObjects: List<ResultIdObject>): String {
        return "[${resultObjects.joinToString { it.id }}]"
    }

    /**
     * Check whether the given id locally exists, using the cache if allowed.
     *
     * @param id id to search for
     *
     * @return true if found, otherwise false
     */
    public fun hasId(id: String?): Boolean {
        return hasId(id, true)
    }

    /**
     * Check whether the given id locally exists
     *
     * @param id id to search for
     * @param allowCacheAccess allows cache access
     *
     * @return true if found, otherwise false
     */
    public fun hasId(id: String?, allowCacheAccess: Boolean): Boolean {
        if (id == null) {
            return false
        }

        // Ids with this repository's prefix are local ids and count as present without any lookup.
        if (Type.fromId(id) == type) {
            return true
        }

        return if (shouldCacheIdsInMemory()) {
            // allowCacheAccess = false forces the cache to reload before the check.
            getCachedIds(!allowCacheAccess).contains(id)
        } else syncEngine.containsBackendId(id)
    }

    /**
     * Cached version of the ids in this repository.
     *
     * @param forceCacheUpdate set to `true` to reload the cache
     *
     * @return ids in this repository
     */
    @Synchronized
    private fun getCachedIds(forceCacheUpdate: Boolean): Set<String> {
        // The cache is reloaded only when caching is enabled and it is either empty or a reload is
        // forced.
        if (shouldCacheIdsInMemory() && (cachedIds == null || forceCacheUpdate)) {
            cachedIds = loadCachedIds()
        }

        // A copy is returned, so callers cannot see later cache replacements; with caching
        // disabled this is an empty set.
        return cachedIds?.toSet().orEmpty()
    }

    /**
     * @return true if the cached Ids of this repository should be held in a in memory cache
     */
    public open fun shouldCacheIdsInMemory(): Boolean {
        return true
    }

    /**
     * Loads cached ids from repository-backing data source
     *
     * @return a collection of cached ids
     */
    public open fun loadCachedIds(): Set<String> {
        return syncEngine.loadBackendIds().toSet()
    }

    /**
     * @return merge strategies / rules id : Strategy
     */
    @SuppressWarnings("WeakerAccess")
    internal open fun mergeStrategies(): Map<String, MergeStrategy> {
        return emptyMap()
    }

    /**
     * Returns whether a sync should start. Depends on the configured bool resources and on whether the user can log in automatically.
     */
    @SuppressWarnings("WeakerAccess")
    internal open fun syncShouldStart(syncTrigger: SyncTrigger): Boolean {
        // When a logon organization is required and none is set, the sync does not start, whatever
        // sync__enabled says.
        if (oa.context.resources.getBoolean(R.bool.cms_logon_organization__enabled)) {
            val activeLogonOrganization = RepositoryManager.instance(oa.context)
                .get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION)
            if (activeLogonOrganization.isNullOrBlank()) {
                return false
            }
        }

        return if (oa.context.resources.getBoolean(R.bool.sync__enabled)) {
            // Both the feature switch and a successful auto login are required.
            oa.communityX().user().canAutoLogin().syncResult().isSuccess
        } else false
    }

    /**
     * May be overwritten to do further repository-specific init
     */
    @SuppressWarnings("WeakerAccess")
    public open fun lazyInit() {
        syncEngine.lazyInit()
    }

    /**
     * Called when syncing was started.
     * May be overwritten to do further repository-specific work
     */
    @SuppressWarnings("WeakerAccess")
    internal open fun syncDidStart(pid: Int, syncTrigger: SyncTrigger) {
        syncLogger.d(javaClass.simpleName, "Syncing of Repository " + type.name + " started.")
        this.syncTrigger = syncTrigger
    }

    /**
     * Called when syncing ended.
     * May be overwritten to do further repository-specific work
     */
    @SuppressWarnings("WeakerAccess")
    internal open fun syncDidFinish(pid: Int, syncTrigger: SyncTrigger, syncError: SyncError?) {
        // Cached ids are refreshed only after a sync that succeeded.
        if (syncError == null && shouldCacheIdsInMemory()) {
            refreshCachedIds()
        }

        // If sync was triggered by this process delete any unused media and compact the DB
        if (pid == Process.myPid()) {
            syncEngine.deleteUnusedMediaAndBlobs()
            syncEngine.compactDb()
            sendSyncDidFinishBroadcast(syncTrigger, syncError)
        }

        if (syncError == null) {
            // "*" is sent as the id, so listeners registered for the repository as a whole are
            // told that anything may have changed.
            sendUpdateBroadcast("*")
            syncLogger.d(javaClass.simpleName, "Syncing of Repository " + type.name + " finished.")
        } else {
            syncLogger.d(javaClass.simpleName, "Syncing of Repository " + type.name + " finished with with error " + syncError + ".")
        }
    }

    /**
     * @return whether local deletes take precedence over remote updates, `false` by default
     */
    @SuppressWarnings("WeakerAccess")
    internal open fun prioritizeLocalDeletesOverRemoteUpdates(): Boolean {
        return false
    }

    /**
     * @return Size of batch to process at once while syncing
     */
    @SuppressWarnings("WeakerAccess")
    internal open fun objectsBatchSize(): Int {
        return DEFAULT_BATCH_SIZE
    }

    /**
     * Refreshes the cached ids if [shouldCacheIdsInMemory] returns true.
     */
    @Synchronized
    public open fun refreshCachedIds() {
        getCachedIds(true)
    }

    /**
     * Resets the repository: cancels a running sync, resets the sync engine and clears the cached ids.
     */
    public open fun reset() {
        cancelSync()
        syncEngine.reset()
        // Clearing the cache forces a reload on the next access, after the engine reset.
        cachedIds = null
    }

    /**
     * Like [reset], but uses the safe reset of the sync engine.
     */
    public open fun safeReset() {
        cancelSync()
        syncEngine.safeReset()
        cachedIds = null
    }

    /**
     * Sync local changes with the server
     *
     * @param syncTrigger type of the sync
     * @param syncImages true if images should be synced after the repository sync otherwise false
     */
    public fun sync(syncTrigger: SyncTrigger, syncImages: Boolean): SyncError? {
        return syncEngine.sync(syncTrigger, syncImages)
    }

    /**
     * Cancels a currently running sync.
     */
    public fun cancelSync() {
        syncEngine.cancelSync()
    }

    /**
     * @return the timestamp of the last sync with the server
     */
    public fun lastSyncTimestamp(): String? {
        return syncEngine.getTimestamp(SyncEngine.SyncTimestamp.LAST_SYNC_WITH_SERVER)
    }

    /**
     * Runs a query against the underlying sync store.
     */
    public fun rawQuery(query: SyncEngineObjectStoreQuery): List<SyncEngineObjectStoreQueryResult> {
        return syncEngine.query(query)
    }

    /**
     * Factory methods for [IntentFilter].
     */
    public object Broadcast {

        /**
         * @param type repository type
         * @return intent filter for the sync finished broadcast of the given type
         */
        internal fun createIntentFilterSyncDidFinish(type: Type): IntentFilter {
            val uri = createSyncFinishedUriFor(type)

            // The filter matches on action, scheme and authority only; the URI puts the repository
            // identifier in the authority.
            val intentFilter = IntentFilter(ACTION_SYNC_FINISHED)
            intentFilter.addDataScheme(uri.scheme)
            intentFilter.addDataAuthority(uri.authority, null)
            return intentFilter
        }

        /**
         * @param type repository type
         * @return intent filter for any update done to the content
         */
        @JvmStatic
        public fun createUpdateIntentFilterFor(type: Type, id: String?): IntentFilter {
            val uri = createObjectUriFor(type, id)

            val action = String.format(Locale.ENGLISH, ACTION_UPDATED, type.identifier)
            val intentFilter = IntentFilter(action)
            intentFilter.addDataScheme(uri.scheme)
            intentFilter.addDataAuthority(uri.authority, null)

            if (id != null && id != "*" && uri.path != null) {
                intentFilter.addDataPath(uri.path!!, PatternMatcher.PATTERN_LITERAL)
                intentFilter.addDataPath("/*", PatternMatcher.PATTERN_LITERAL)
            }

            return intentFilter
        }

        /**
         * @param type repository type
         * @return intent for update a object of the given type
         */
        public fun createUpdateIntentFor(type: Type, id: String?): Intent {
            val action = String.format(Locale.ENGLISH, ACTION_UPDATED, type.identifier)
            val uri = createObjectUriFor(type, id)
            val intent = Intent(action)
            intent.data = uri

            return intent
        }

        /**
         * @param exclude repository types to leave out
         * @param parentId id of the object to listen to
         * @return intent filters for any update done to the content of all other repository types
         */
        @JvmStatic
        public fun createUpdateIntentFilterForAllRepositories(exclude: List<Type> = emptyList(), parentId: String = "*"): Collection<IntentFilter> {
            val defaultIntentFilters: MutableList<IntentFilter> = ArrayList()

            for (type in Type.values().filter { !exclude.contains(it) }) {
                defaultIntentFilters.add(createUpdateIntentFilterFor(type, parentId))
            }

            return defaultIntentFilters
        }

        /**
         * @param type repository type
         * @return intent filter for object creations of the given type
         */
        @JvmStatic
        public fun createCreateIntentFilterFor(type: Type, id: String?): IntentFilter {
            val uri = createObjectUriFor(type, id)

            val action = String.format(Locale.ENGLISH, ACTION_CREATED, type.identifier)
            val intentFilter = IntentFilter(action)
            intentFilter.addDataScheme(uri.scheme)
            intentFilter.addDataAuthority(uri.authority, null)

            if (id != null && id != "*" && uri.path != null) {
                intentFilter.addDataPath(uri.path!!, PatternMatcher.PATTERN_LITERAL)
                intentFilter.addDataPath("/*", PatternMatcher.PATTERN_LITERAL)
            }

            return intentFilter
        }

        /**
         * @param type repository type
         * @return intent for create a object of the given type
         */
        public fun createCreateIntentFor(type: Type, id: String?): Intent {
            val action = String.format(Locale.ENGLISH, ACTION_CREATED, type.identifier)
            val uri = createObjectUriFor(type, id)
            val intent = Intent(action)
            intent.data = uri

            return intent
        }

        /**
         * @param type repository type
         * @return intent filter for object delete of the given type
         */
        @JvmStatic
        public fun createDeleteIntentFilterFor(type: Type, id: String?): IntentFilter {
            val uri = createObjectUriFor(type, id)

            val action = String.format(Locale.ENGLISH, ACTION_DELETED, type.identifier)
            val intentFilter = IntentFilter(action)
            intentFilter.addDataScheme(uri.scheme)
            intentFilter.addDataAuthority(uri.authority, null)

            if (id != null && id != "*" && uri.path != null) {
                intentFilter.addDataPath(uri.path!!, PatternMatcher.PATTERN_LITERAL)
                intentFilter.addDataPath("/*", PatternMatcher.PATTERN_LITERAL)
            }

            return intentFilter
        }

        /**
         * @param type repository type
         * @return intent for delete a object of the given type
         */
        public fun createDeleteIntentFor(type: Type, id: String?): Intent {
            val action = String.format(Locale.ENGLISH, ACTION_DELETED, type.identifier)
            val uri = createObjectUriFor(type, id)
            val intent = Intent(action)
            intent.data = uri

            return intent
        }

        /**
         * @return repository types whose repository does not support images
         */
        @JvmStatic
        public fun nonOoiRepositories(context: Context): List<Type> {
            return Type.values().filterNot {
                val repository = RepositoryManager.instance(context).getRepositoryByType(it)
                // Types whose repository cannot be found are also counted as non-ooi repositories.
                repository?.supportsImages() ?: false
            }
        }

        internal fun createSyncFinishedUriFor(type: Type): Uri {
            return try {
                // The identifier is URL-encoded before it goes into the authority; if encoding
                // fails, it is used unencoded.
                val path = String.format(Locale.ENGLISH, REPOSITORY_URI, URLEncoder.encode(type.identifier, StandardCharsets.UTF_8.name()))
                Uri.parse(path)
            } catch (ignore: UnsupportedEncodingException) {
                ignore.printStackTrace()
                val path = String.format(Locale.ENGLISH, REPOSITORY_URI, type.identifier)
                Uri.parse(path)
            }
        }

        private fun createObjectUriFor(type: Type, id: String?): Uri {
            return try {
                // The id is URL-encoded, so characters such as ':' in "tours:1234" do not break
                // the path of the URI.
                val path = String.format(Locale.ENGLISH, OBJECT_URI, type.identifier, URLEncoder.encode(id ?: "", StandardCharsets.UTF_8.name()))
                Uri.parse(path)
            } catch (ignore: UnsupportedEncodingException) {
                ignore.printStackTrace()
                val path = String.format(Locale.ENGLISH, OBJECT_URI, type.identifier, id)
                Uri.parse(path)
            }
        }
    }

    /**
     * Checks whether this repository handles [OoiDetailed] objects and thus supports images.
     *
     * @return true if [OoiDetailed] images are supported, otherwise false
     */
    public open fun supportsImages(): Boolean {
        return OoiDetailed::class.java.isAssignableFrom(objectClass)
    }

    /**
     * Replaces the images of the item.
     * Only has an effect if [supportsImages] returns `true` and the item is an [OoiDetailed].
     *
     * @param item the object holding the images that need to be modified
     * @param images the new images
     */
    public fun setImages(item: T, images: List<Image>): T {
        if (!supportsImages()) return item

        if (item is OoiDetailed) {
            @Suppress("UNCHECKED_CAST")
            return item.newBuilder().images(images).build() as T
        }

        type.identifier
        return item
    }

    /**
     * Returns the images for the item or an empty list if either the item is no [OoiDetailed] or this repository does not support images.
     *
     * @return a list with all images
     */
    public fun getImages(item: T): List<Image> {
        if (!supportsImages()) return emptyList()

        if (item is OoiDetailed) {
            return item.images
        }

        type.identifier
        return emptyList()
    }

    /**
     * Stores a blob related to the object with the given id.
     * The data stream is closed if the blob was stored.
     *
     * @param ooiId id of the existing object
     * @param key key for the blob
     * @param metadata metadata of the blob
     * @param data the blob data
     *
     * @return `true` if the blob was stored, otherwise `false`
     */
    public fun createBlob(
        ooiId: String,
        key: String,
        metadata: ObjectNode,
        data: InputStream
    ): BaseRequest<Boolean> {
        return oa.util().block {
            // An id that cannot be resolved gives false without touching the stream.
            val localId = findMatchingLocalIdBlocking(ooiId) ?: return@block false

            try {
                syncEngine.createBlob(localId, key, localId, metadata, data)
                    .also {
                        // The stream is closed only when storing succeeded; on failure the caller
                        // still owns it.
                        if (it) data.close()
                    }
            } catch (e: IOException) {
                e.printStackTrace()
                false
            }
        }
    }

    /**
     * Loads a blob related to the object with the given id.
     *
     * @param parentId id of the existing object
     * @param key key of the blob to get
     */
    @SuppressWarnings("WeakerAccess")
    public fun getBlob(parentId: String, key: String): BaseRequest<SyncBlob?> {
        return oa.util().block {
            val localId = findMatchingLocalIdBlocking(parentId) ?: return@block null
            syncEngine.getBlob(localId, key)
        }
    }

    /**
     * Removes deleted images from the objects of this repository that contain them.
     *
     * @param deletedImageIds a map containing the local ids and the backend ids to be checked
     *
     * @return `true` if images were removed from objects or `false` if not
     */
    @SuppressWarnings("WeakerAccess")
    public fun notifyDeletedImages(deletedImageIds: Map<String, String>): Boolean {
        if (!supportsImages()) {
            return false
        }
        // Both local and backend ids are matched, because an object may refer to an image by
        // either id.
        val allImageIds: Set<String> = deletedImageIds.keys + deletedImageIds.values
        val itemObjects = findObjectsContainingImages(allImageIds, objectClass)
            .mapNotNull { it }
            .map { item ->
                setImages(item, removeImages(getImages(item), allImageIds))
            }

        if (itemObjects.isEmpty()) {
            return false
        }

        // All updates run in one batch of the sync engine.
        syncEngine.inBatch {
            for (itemObject in itemObjects) {
                updateBlocking(itemObject)
            }
        }
        return true
    }

    /**
     * Replaces the given updated images in the objects of this repository that contain them.
     *
     * @param updatedImages a list of updated [Image] objects
     *
     * @return `true` if images were replaced in objects or `false` if not
     */
    public fun notifyUpdatedImages(updatedImages: List<Image>): Boolean {
        if (!supportsImages()) {
            return false
        }
        val itemObjects = findObjectsContainingImages(updatedImages, objectClass)
            .mapNotNull { it }
            .map { item ->
                setImages(item, replaceImages(getImages(item), updatedImages))
            }

        if (itemObjects.isEmpty()) {
            return false
        }

        syncEngine.inBatch {
            for (itemObject in itemObjects) {
                updateBlocking(itemObject)
            }
        }
        return true
    }

    private fun removeImages(
        currentImages: List<Image>,
        deletedIds: Set<String>
    ): List<Image> {
        return currentImages.filter { image ->
            !deletedIds.contains(image.id)
        }
    }

    private fun replaceImages(currentImages: List<Image>, updatedImages: List<Image>): List<Image> {
        return currentImages.map { image ->
            val updatedImage = updatedImages.firstOrNull { updatedImage ->
                image.id == updatedImage.getLocalId()
                    || image.id == updatedImage.getBackendId()
            }

            if (updatedImage != null) {
                val builder = updatedImage.newBuilder()
                    .relations(image.relations)
                    .clearLocalId()
                builder.build()
            } else image
        }
    }

    private fun findObjectsContainingImages(
        updatedImages: List<Image>,
        objectClass: Class<T>
    ): List<T> {
        val ids: MutableSet<String> = LinkedHashSet()
        for (updatedImage in updatedImages) {
            val localId = updatedImage.getLocalId()
            // An image may be referenced by its local id, its backend id, or both.
            if (localId != null) ids.add(localId)

            val backendId = updatedImage.getBackendId()
            if (backendId != null && backendId != localId) {
                ids.add(backendId)
            }
        }

        return findObjectsContainingImages(ids, objectClass)
    }

    private fun findObjectsContainingImages(
        imageIds: Set<String>,
        objectClass: Class<T>
    ): List<T> {
        return findObjectsContainingImages(imageIds)
            .mapNotNull {
                dbJson.fromJson(it.json, objectClass, true)
            }
    }

    private fun findObjectsContainingImages(imageIds: Set<String>): List<SyncDatabaseObject> {
        val localIds = findObjectIdsContainingImages(imageIds)
        return if (localIds.isEmpty()) emptyList() else syncEngine.loadJsonsByLocalIds(
            localIds,
            false
        )
    }

    private fun findObjectIdsContainingImages(imageIds: Set<String>): List<String> {
        if (imageIds.isEmpty()) {
            return emptyList()
        }

        val objectsResult = syncEngine.query(
            SyncEngineObjectStoreQuery.builder()
                .anyContainedInStringProperties(mapOf("json.images" to Pair("id", imageIds)))
                .build()
        )
        if (objectsResult.isEmpty()) return emptyList()

        val objectIds = ArrayList<String>()
        for (result in objectsResult) {
            result.getString("localId")?.let { objectIds.add(it) }
        }

        return objectIds
    }

    /**
     * Sends a Create broadcast to notify all listeners of this change.
     *
     * @param ids ids changed
     */
    @SuppressWarnings("WeakerAccess")
    public open fun sendCreateBroadcast(vararg ids: String?) {
        if (ids.isEmpty()) {
            return
        }

        // Duplicate ids are removed, so each id is broadcast once.
        ids
            .toSet()
            .forEach {
                LocalBroadcastManager.getInstance(oa.context)
                    .sendBroadcast(Broadcast.createCreateIntentFor(type, it))
            }
    }

    /**
     * Sends an Update broadcast to notify all listeners of this change. Called with "*" after a successful sync.
     *
     * @param ids ids changed
     */
    @SuppressWarnings("WeakerAccess")
    public open fun sendUpdateBroadcast(vararg ids: String?) {
        if (ids.isEmpty()) {
            return
        }

        ids
            .toSet()
            .forEach {
                LocalBroadcastManager.getInstance(oa.context)
                    .sendBroadcast(Broadcast.createUpdateIntentFor(type, it))
            }
    }

    /**
     * Sends a Delete broadcast to notify all listeners of this change.
     *
     * @param ids ids changed
     */
    @SuppressWarnings("WeakerAccess")
    public open fun sendDeleteBroadcast(vararg ids: String?) {
        if (ids.isEmpty()) {
            return
        }

        ids
            .toSet()
            .forEach {
                LocalBroadcastManager.getInstance(oa.context)
                    .sendBroadcast(Broadcast.createDeleteIntentFor(type, it))
            }
    }

    /**
     * Sends out internal broadcast signaling that sync finished.
     */
    private fun sendSyncDidFinishBroadcast(syncTrigger: SyncTrigger, syncError: SyncError?) {
        val intent = Intent(ACTION_SYNC_FINISHED)
        // NEW_TASK is set on the sync finished intent, and setPackage restricts delivery to this
        // app's own package.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        intent.data = Broadcast.createSyncFinishedUriFor(type)
        intent.setPackage(oa.context.packageName)

        intent.putExtra(EXTRA_PID, Process.myPid())
        syncTrigger.putTo(intent, EXTRA_SYNC_TRIGGER)
        if (syncError != null) {
            // The error extra is present only when the sync failed; receivers can treat its
            // absence as success.
            intent.putExtra(EXTRA_SYNC_ERROR, syncError.asJsonString())
        }

        oa.context.sendBroadcast(intent)
    }

    /**
     * @return the ids of the objects with local changes that were not synced yet
     */
    public fun unsyncedObjectIds(): SyncEngine.UnsyncedObjectIds {
        return syncEngine.unsyncedObjectIds()
    }

    public fun setLocalIdIfMissing(item: T, localId: String): T {
        if (item is IdObject) {
            val oldLocalId: String? = item.getLocalId()
            // A blank local id counts as missing and is replaced.
            if (oldLocalId.isNullOrBlank()) {
                @Suppress("UNCHECKED_CAST")
                val newItem = item.newBuilder().localId(localId).build() as T
                return newItem
            }
        } else {
            type.identifier
        }

        return item
    }

    /**
     * Each id is resolved in one of three ways: an id with this repository's prefix is already a
     * local id; a backend id is mapped through this sync engine; a local id of another repository
     * is first mapped to its backend id via the RepositoryManager and then to this repository's
     * local id. Ids that resolve to nothing are dropped, so the result can be shorter than the
     * input.
     */
    public fun findMatchingLocalIdsBlocking(ids: Collection<String>): List<String> {
        return ids.mapNotNull { id ->
            if (Type.fromId(id) == type) {
                id
            } else if (!SyncUtils.isLocalId(id)) {
                syncEngine.mapBackendIdToLocalId(id)
            } else {
                val backendIds = RepositoryManager.instance(oa.context).mapLocalIdsToBackendIdsOrFail(listOf(id))
                // Only an unambiguous single mapping is accepted; any other result drops this id.
                if (backendIds != null && backendIds.size == 1) {
                    syncEngine.mapBackendIdToLocalId(backendIds[0])
                } else null
            }
        }
    }

    public fun findMatchingLocalIdBlocking(id: String): String? {
        return findMatchingLocalIdsBlocking(listOf(id)).firstOrNull()
    }

    public companion object {

        private const val EXTRA_PID = "pid"
        private const val EXTRA_SYNC_TRIGGER = "sync_trigger"
        private const val EXTRA_SYNC_ERROR = "sync_error"

        /**
         * Action name that is used when a repository finished syncing. The URI data contains the repository identifier.
         */
        private const val ACTION_SYNC_FINISHED = "com.zendelix.sdk.api.sync.ACTION_SYNC_FINISHED"

        /**
         * Action name that is used when an object has been updated. Contains data in the form of [OBJECT_URI].
         */
        public const val ACTION_UPDATED = "com.zendelix.sdk.api.sync.%s.ACTION_UPDATED"

        /**
         * Action name that is used when an object has been created. Contains data in the form of [OBJECT_URI].
         */
        public const val ACTION_CREATED = "com.zendelix.sdk.api.sync.%s.ACTION_CREATED"

        /**
         * Action name that is used when an object has been deleted. Contains data in the form of [OBJECT_URI].
         */
        public const val ACTION_DELETED = "com.zendelix.sdk.api.sync.%s.ACTION_DELETED"

        /**
         * Data URI used with [ACTION_UPDATED], [ACTION_CREATED] and [ACTION_DELETED] to identify the objects.
         *
         * The first `%s` will be replaced with the identifier, the second with the object's id.
         */
        public const val OBJECT_URI: String = "%s://object/%s"

        /**
         * Data URI used with [ACTION_SYNC_FINISHED] to identify the repository.
         *
         * `%s` will be replaced with the identifier.
         */
        private const val REPOSITORY_URI: String = "repository://%s"

        /**
         * Number of objects handled per batch during a sync, unless objectsBatchSize is
         * overridden.
         */
        private const val DEFAULT_BATCH_SIZE = 50
    }

    internal class ImageUploadHelper private constructor(context: Context, item: OoiDetailed) {

        private val mContext = context
        private val primaryImage: IdObject?
        private val separatedImages: kotlin.Pair<Map<Int, Image>, Map<Int, Image>>
        private val hasLocalPrimaryImage: Boolean

        private fun separateLocalAndBackendImages(images: List<Image>): kotlin.Pair<Map<Int, Image>, Map<Int, Image>> {
            val uploadImages: MutableMap<Int, Image> = LinkedHashMap()
            val downloadImages: MutableMap<Int, Image> = LinkedHashMap()

            var index = 0
            val count = images.size
            while (index < count) {
                val image = images[index]

                val localId = image.getLocalId()
                var backendId = image.getBackendId()

                // This is not a downloaded image but one created locally
                if (localId != null) {
                    // A backend id equal to the local id is treated as no backend id, so the
                    // images repository is asked for the mapped backend id instead.
                    if (backendId == null || backendId == localId) {
                        backendId = RepositoryManager.instance(mContext).images.syncEngine.mapLocalIdToBackendId(localId)
                    }

                    // There is no id generated by the backend, so this image was not synced yet
                    // or it's a local id
                    if (backendId == null || SyncUtils.isLocalId(backendId) || backendId == localId) {
                        // Images without a usable backend id are kept at their original index so
                        // createResultImages can reinsert them at the same position.
                        uploadImages[index] = image
                        ++index
                        continue
                    }
                }

                // Clear the external info of the meta
                val meta = image.meta?.newBuilder() ?: Meta.builder()
                // The local id is cleared and the backend id set, so the entry refers only to the
                // server object.
                val downloadImage = image.newBuilder().clearLocalId()
                    .id(backendId)
                    .meta(meta.externalInfo(null).build())
                    .build()
                downloadImages[index] = downloadImage

                ++index
            }

            // Note: localId is not cleared here!
            return kotlin.Pair(uploadImages, downloadImages)
        }

        /**
         * Inserts the local images at their former positions into the images of the uploaded item.
         */
        fun createResultImages(uploadedItem: OoiDetailed): List<Image> {
            val downloadImages = uploadedItem.images
            val images = ArrayList(downloadImages)
            for ((key, value) in separatedImages.first) {
                // Local images go back at the index they held in the original list, in ascending
                // order because the map keeps insertion order; coerceIn clamps to the end when the
                // uploaded item has fewer images, e.g. key 5 into a list of 2 appends at index 2.
                images.add(key.coerceIn(0, images.size), value)
            }
            return images
        }

        val uploadImages: List<Image> get() {
            // The second map holds the images that already have a backend id, with the local id
            // cleared and the meta's external info removed.
            return ArrayList(separatedImages.second.values)
        }

        /**
         * The local primary image should always override the downloaded one.
         */
        fun createResultPrimaryImage(uploadedItem: OoiDetailed): IdObject? {
            // A primary image that is still local always wins over the server's primary image,
            // because the server cannot know about it yet.
            return if (hasLocalPrimaryImage) primaryImage else uploadedItem.primaryImage
        }

        val uploadPrimaryImage: IdObject? get() {
            // A local primary image is never uploaded as a reference here, so null is returned for
            // it.
            return if (hasLocalPrimaryImage) null else primaryImage
        }

        companion object {

            @JvmStatic
            fun createBlocking(context: Context, item: OoiDetailed): ImageUploadHelper {
                return ImageUploadHelper(context, item)
            }
        }

        init {
            val primaryImage = item.primaryImage
            // The primary image counts as local when it has no backend id or its backend id is
            // itself a local id.
            var hasLocalPrimaryImage = primaryImage?.run {
                this.getBackendId() == null || SyncUtils.isLocalId(this.getBackendId())
            } ?: false

            this.primaryImage = if (primaryImage == null || !hasLocalPrimaryImage) {
                hasLocalPrimaryImage = false
                primaryImage
            } else {
                // Even a local primary image may have been synced meanwhile; if the images
                // repository maps it to a real backend id, that id replaces it and it is no longer
                // treated as local.
                val id = RepositoryManager.instance(mContext).images.syncEngine.mapLocalIdToBackendId(primaryImage.id)
                if (id == null || SyncUtils.isLocalId(id) || id == primaryImage.id) {
                    primaryImage
                } else {
                    // The primary image already has a backend id
                    hasLocalPrimaryImage = false
                    primaryImage.newBuilder().clearLocalId().id(id).build() as IdObject
                }
            }

            val images = item.images
            separatedImages = separateLocalAndBackendImages(images)
            this.hasLocalPrimaryImage = hasLocalPrimaryImage
        }
    }
}
