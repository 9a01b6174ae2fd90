/*
 * Keeps a small set of backend ids in a StringSet setting, and that set decides which content of
 * other authors this repository syncs; only edits are allowed. prepareEdit adds an id to the set,
 * requests a sync for this type and blocks until it ends or times out. It then maps the id to a
 * local one, loads the object and keeps it only with UPDATE permission; each failure removes the
 * id from the set again. fetchAllIds asks the server only about the cached ids. Every create path
 * throws or returns an error, and syncing depends on the foreignContentSyncEnabled resource flag.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.chain
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.extensions.requestSyncWithCallback
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import app.resids.ResourceIds

/**
 * Base repository that caches a list of user-specified IDs and can sync them to the server.
 *
 * Provide a synchronized two-way download of the ids with the server, and only edit-updates
 * for the local content
 *
 * @param T                  The detailed ooi type.
 * @param oa                 The sdk.
 * @param type               The [Repository.Type].
 * @param idCacheSettingsKey The setting the cached ids are stored in.
 * @param syncLogger         The logger for sync messages.
 */
abstract class ForeignContentRepository<T : OoiDetailed>(
    oa: OAX,
    type: Repository.Type,
    private val idCacheSettingsKey: RepositoryManager.StringSetSyncSetting,
    syncLogger: Logger,
) : Repository<T>(oa, type, syncLogger) {
    /**
     * Upper bound on cached ids. insertIntoIdCache removes entries from the front of the set until
     * the size is back at this value, and subclasses may override it.
     */
    internal open val maxItemCacheCount: Int = 5

    /**
     * Runs as a blocking request. It caches the id, syncs this type, maps the backend id to a
     * local one, loads that object, and passes it on only if it may be updated.
     */
    fun prepareEdit(ooiId: String): BaseRequest<T?> {
        return oa.util().block {
            // With foreign content sync switched off in resources, nothing is cached or synced.
            if (!oa.context.resources.getBoolean(ResourceIds.foreignContentSyncEnabled))
                return@block null

            val backendId = insertIntoIdCache(ooiId) ?: return@block null
            val repoManager = RepositoryManager.instance(oa.context)
            val countDownLatch = CountDownLatch(1)
            // The latch lets this block wait for the callback of the sync it starts here.
            repoManager.requestSyncWithCallback(type = type) { countDownLatch.countDown() }

            return@block try {
                // Waits at most 25000 ms. The result of await is not checked, so after a timeout
                // the mapping below still runs, and a null local id removes the id from the cache.
                countDownLatch.await(25000L, TimeUnit.MILLISECONDS)
                val localId = syncEngine.mapBackendIdToLocalId(backendId)
                if (localId == null) {
                    // The id might not be valid, remove it from the cache again
                    val cacheKey = (repoManager.get(idCacheSettingsKey) ?: mutableSetOf<String>()).apply { remove(backendId) }
                    repoManager.set(idCacheSettingsKey, cacheKey)
                }
                localId
            } catch (e: InterruptedException) {
                e.printStackTrace()
                Thread.currentThread().interrupt()
                null
            }
        }.chain {
            load(it)
        }.transform { objectDetailed ->
            val hasUpdatePermission = objectDetailed.meta?.permissions?.contains(Permission.UPDATE) == true
            if (hasUpdatePermission)
                return@transform objectDetailed

            // Not editable, remove the id from the id cache:
            val repoManager = RepositoryManager.instance(oa.context)
            val cacheKey = (repoManager.get(idCacheSettingsKey) ?: mutableSetOf<String>()).apply { remove(objectDetailed.backendId) }
            repoManager.set(idCacheSettingsKey, cacheKey)
            return@transform null
        }
    }

    /**
     * Turns the id into a backend id and moves it to the newest end of the cached set. A local id
     * must map to exactly one backend id; otherwise the method returns null and leaves the cache
     * unchanged.
     */
    private fun insertIntoIdCache(ooiId: String): String? {
        val repoManager = RepositoryManager.instance(oa.context)
        val backendId = if (SyncUtils.isLocalId(ooiId)) {
            // We'll need the backend ids for the cache
            repoManager
                .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(ooiId))
                ?.takeIf { it.size == 1 }
                ?.get(0)
                ?: return null
        } else {
            ooiId
        }

        // toMutableSet gives an insertion-ordered copy, and remove followed by add puts the id
        // last. Example with a limit of 5: adding f to [a,b,c,d,e] gives six entries, the iterator
        // removes a, and [b,c,d,e,f] is stored. Re-adding c instead gives [a,b,d,e,c] with no
        // trimming.
        val cacheKey = (repoManager.get(idCacheSettingsKey) ?: mutableSetOf<String>()).toMutableSet().apply {
            remove(backendId)
            add(backendId)
            if (this.size > maxItemCacheCount) {
                run stop@{
                    iterator().run {
                        while (this.hasNext() && this@apply.size > maxItemCacheCount) {
                            this.next()
                            this.remove()
                        }
                    }
                }
            }
        }
        repoManager.set(idCacheSettingsKey, cacheKey)
        return backendId
    }

    /**
     * Sync runs only when both the resource flag and the base class allow it.
     */
    override fun syncShouldStart(syncTrigger: SyncTrigger): Boolean {
        return oa.context.resources.getBoolean(ResourceIds.foreignContentSyncEnabled) && super.syncShouldStart(syncTrigger)
    }

    /**
     * Items whose id belongs to another Repository.Type are refused with null instead of being
     * updated.
     */
    override fun update(item: T): BaseRequest<T>? {
        return if (Type.fromId(item.id) != type) null else super.update(item)
    }

    /**
     * Queued entries are never handled here, and no error is reported for them.
     */
    override fun handleQueue(syncOrder: SyncEngineQueueStore.Tag, key: String, objects: List<ObjectNode>): SyncError? {
        return null
    }

    /**
     * The id list comes from the cache alone, and the cache may be empty.
     */
    override fun allowEmptyIdListFromServer(): Boolean {
        return true
    }

    /**
     * Builds the id list only from the cache and asks the server for the timestamps of those ids.
     * RepositoryHelper turns that answer into the result.
     */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        val repoManager = RepositoryManager.instance(oa.context)
        val cacheKey = (repoManager.get(idCacheSettingsKey) ?: mutableSetOf<String>()).toList()
        return RepositoryHelper.handleFetchAllIdsIdListAnswerResult(
            this,
            oa.communityX()
                .synchronization()
                .loadTimestamps(cacheKey)
                .syncResult()
        )
    }

    /**
     * Creation is refused. create and newItem log the message and then throw, while createBlocking
     * throws without logging.
     */
    override fun create(item: T): BaseRequest<T> {
        val message = type.identifier + ": This repository is for editing content of other authors. To create new content use the proper Repository"
        syncLogger.e(javaClass.simpleName, message)
        throw UnsupportedOperationException("This repository is for editing content of other authors. To create new content use the proper Repository")
    }

    override fun createBlocking(item: T): T? {
        throw UnsupportedOperationException("This repository is for editing content of other authors. To create new content use the proper Repository")
    }

    override fun newItem(args: Bundle?): T {
        val message = type.identifier + ": This repository is for editing content of other authors. To create new content use the proper Repository"
        syncLogger.e(javaClass.simpleName, message)
        throw UnsupportedOperationException("This repository is for editing content of other authors. To create new content use the proper Repository")
    }

    /**
     * Creates nothing. It logs, caches the object's id so that fetchAllIds includes it, and
     * returns SyncData with no result and a ContinueWithObjectError.
     */
    override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        val message = type.identifier + ": createObjectOnServer() must not be called for this Repository"
        syncLogger.e(javaClass.simpleName, message)

        // Put the id of the json into the id cache
        json.path("id").asText(null)?.let {
            insertIntoIdCache(it)
        }
        return SyncData(
            null, ContinueWithObjectError(
                false,
                message = message
            )
        )
    }
}
