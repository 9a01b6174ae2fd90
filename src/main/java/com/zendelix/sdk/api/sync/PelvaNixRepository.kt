/*
 * Keeps a read-only, synced list of followed users and their last known locations. fetchAllIds
 * loads the following list, caches it and reports each user id with the current time as
 * lastModifiedAt. fetchObjectsFromServer then joins that cache with last-location messages to
 * build the stored objects, so it depends on fetchAllIds having succeeded first. Local create,
 * update, delete and newItem throw, and the server-side counterparts hand off to
 * RepositoryHelper's not-allowed handlers. Follow and unfollow requests are written as FIFO queue
 * entries tagged BEFORE, and handleQueue later replays them against the server by their queue key.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.CommunityUserApiException
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.NetworkError
import com.zendelix.sdk.api.sync.engine.QueueFailedContinueSyncError
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.engine.UnknownSyncError
import com.zendelix.sdk.api.sync.engine.asSyncError
import com.zendelix.sdk.api.sync.query.PelvaNixRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.pelvanix.Buddy
import com.zendelix.sdk.objects.pelvanix.PelvaNix
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.sdk.utils.TimestampUtils
import resources.R

/**
 * Repository implementation for Buddy Beacons.
 */
class PelvaNixRepository(oa: OAX, syncLogger: Logger) :
    Repository<PelvaNix>(oa, Repository.Type.BUDDY_BEACON, syncLogger) {

    // Following list from the last successful fetchAllIds() call, used by fetchObjectsFromServer()
    private var cachedBuddies: List<Buddy>? = null

    /**
     * Converts each stored JSON into a PelvaNix with the shared validating mapper; mapNotNull
     * drops entries whose conversion yields null, so the result can be shorter than the input.
     */
    private fun from(objects: List<SyncDatabaseObject>): List<PelvaNix> {
        val mapper = ObjectMappers.getSharedValidatingMapper()
        return objects.mapNotNull { dbo -> mapper.convertValue(dbo.json, PelvaNix::class.java) }
    }

    private fun loadBuddyBeaconsByBackendIds(backendIds: List<String>): BaseRequest<List<PelvaNix>> {
        // The database read runs inside oa.util().block, so it happens only when the returned
        // request is executed.
        return oa.util().block { from(syncEngine.loadJsonsByBackendIds(backendIds, false)) }
    }

    /**
     * Same as the backend-id variant but keyed by local ids; loadBuddyBeacons chooses between the
     * two from query.mUseBackendIds.
     */
    private fun loadBuddyBeaconsByLocalIds(localIds: List<String>): BaseRequest<List<PelvaNix>> {
        return oa.util().block { from(syncEngine.loadJsonsByLocalIds(localIds, false)) }
    }

    /**
     * @suppress
     */
    override fun allowEmptyIdListFromServer(): Boolean {
        // Answers true unconditionally, so a following list with no users is passed on as an empty
        // id list.
        return true
    }

    /**
     * @suppress
     */
    override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        // Objects of this type are never created on the server; the helper builds the SyncData
        // that reports this.
        return RepositoryHelper.handleCreateObjectNotAllowed(this, json)
    }

    override fun create(item: PelvaNix): BaseRequest<PelvaNix> {
        // The misuse is logged to the sync logger before the exception is thrown.
        syncLogger.e(this.tag, "${type.identifier}: create() is not available for this repository")
        throw UnsupportedOperationException("create() is not available for this repository")
    }

    override fun createBlocking(item: PelvaNix): PelvaNix {
        // The exception is expected because create() will also throw
        throw UnsupportedOperationException("create() is not available for this repository")
    }

    override fun delete(item: PelvaNix?): BaseRequest<PelvaNix> {
        syncLogger.e(this.tag, "${type.identifier}: delete() is not available for this repository")
        throw UnsupportedOperationException("delete() is not available for this repository")
    }

    override fun deleteBlocking(item: PelvaNix?): PelvaNix {
        // The exception is expected because delete() will also throw
        throw UnsupportedOperationException("delete() is not available for this repository")
    }

    override fun deleteByIds(ids: Collection<String>): BaseRequest<List<String>> {
        syncLogger.e(
            this.tag, "${type.identifier}: deleteByIds() is not available for this repository"
        )
        throw UnsupportedOperationException(
            "deleteByIds() is not available for this repository"
        )
    }

    override fun deleteByIdsBlocking(ids: Collection<String>): List<String> {
        // The exception is expected because deleteByIds() will also throw
        throw UnsupportedOperationException("deleteByIds() is not available for this repository")
    }

    /**
     * @suppress
     */
    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        // No server-side delete exists for this type; the helper builds the resulting SyncData for
        // the given id.
        return RepositoryHelper.handleDeleteObjectNotAllowed(this, id)
    }

    /**
     * @suppress
     */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        // Blocks until the following list arrives. Each followed user becomes an IdObject stamped
        // with the current time, so the stamp changes on every call rather than following any
        // server-side change.
        val result = oa.pelvaNix().fetchFollowingList().syncResult()
        val syncIdsResult = RepositoryHelper.handleFetchAllIdsResult(
            this, result.map { userIdsInFollowingList ->
                userIdsInFollowingList.map { user ->
                    IdObject.builder()
                        .id(user.id)
                        .set("lastModifiedAt", TimestampUtils.iso8601Timestamp())
                        .build() as IdObject
                }
            }
        )
        // Caching only on success means a failed fetch leaves the earlier list, or null, in place
        // for fetchObjectsFromServer.
        if (result.isSuccess) {
            cachedBuddies = result.getOrNull()
        }
        return syncIdsResult
    }

    /**
     * @suppress
     */
    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        // Reading the field once into a local lets the null check smart-cast and keeps this call
        // on one consistent list.
        val buddies = cachedBuddies
        if (buddies == null) {
            val message =
                "${type.identifier}: Wrong call order: fetchAllIds() was not called or delivered an invalid result"
            syncLogger.e(this.tag, message)
            // Returns an error without calling the server, because no buddy data can be built
            // without the following list.
            return SyncData(errorCode = ContinueWithObjectError(false, message))
        }

        // Requests last locations for exactly the requested ids in one blocking call.
        val result = oa.pelvaNix().fetchLastLocations(ids).syncResult()

        return if (result.isSuccess) {
            val pelvaNixMessages = result.getOrNull()

            // Objects are built only for cached buddies whose id is in ids. For example, if ids is
            // [a, b, c] and the cache holds a and c, the data holds two results and b yields
            // nothing.
            val resultObjects = buddies
                .filter { ids.contains(it.id) }
                .map { buddy ->
                    // Fall back to a message that only carries the buddy if the server returned none
                    val message = pelvaNixMessages?.find { it.buddy?.id == buddy.id }
                        ?: PelvaNixMessage.builder().buddy(buddy).build()

                    // The buddy id becomes the PelvaNix id, so each stored object stays tied to
                    // the same user across fetches.
                    val pelvaNix = PelvaNix.builder()
                        .message(message)
                        .id(buddy.id)
                        .build()

                    // json!! throws if dbJson cannot serialize the object; the same node serves as
                    // both full and snippet JSON.
                    val json = dbJson.asJson(pelvaNix)

                    // When the message carries no date, as with the fallback built above, the
                    // timestamp becomes the literal "missing_timestamp".
                    ResultObject(
                        id = buddy.id,
                        json = json!!,
                        snippetJson = json,
                        timestamp = pelvaNix.message.messageDateTime
                            ?: "missing_timestamp"
                    )
                }

            syncLogger.d(
                this.tag,
                "${type.identifier}: fetchObjectsFromServer(): loaded ${resultObjects.size} ids (ids = ${
                    ids.toTypedArray().contentToString()
                })"
            )
            SyncData(data = resultObjects)
        } else {
            // Errors are classified in order. An API exception is mapped through asSyncError, any
            // other failure while offline becomes NetworkError, and the rest become
            // UnknownSyncError. For example, a timeout with no network yields NetworkError
            // carrying the exception message.
            val error = when {
                result.exceptionOrNull() is CommunityUserApiException -> {
                    (result.exceptionOrNull() as CommunityUserApiException).asSyncError()
                }
                !ConnectivityHelper.isNetworkAvailable(oa.context) -> {
                    NetworkError(result.exceptionOrNull()?.message)
                }
                else -> {
                    UnknownSyncError(result.exceptionOrNull()?.message)
                }
            }
            syncLogger.e(this.tag, "${type.identifier}: fetchObjectsFromServer(): error $error")
            SyncData(errorCode = error)
        }
    }

    /**
     * Follows the user that contains the given share link.
     *
     * The call might be queued and executed later.
     *
     * @param shareLink a share link
     */
    fun followUsingShareLink(shareLink: String): BaseRequest<Unit> =
        followUsingShareLinks(CollectionUtils.wrap(shareLink))

    /**
     * Follows the users that contain the given share links.
     *
     * The call might be queued and executed later.
     *
     * @param shareLinks share links
     */
    fun followUsingShareLinks(shareLinks: List<String>): BaseRequest<Unit> {
        // The body runs when the request executes, and the exception thrown below surfaces through
        // the request.
        return oa.util().block {
            val jacksonMapper = ObjectMappers.getSharedValidatingMapper()

            // Null or empty links are dropped. Each remaining link becomes one queue entry under
            // QUEUE_KEY_SHARE_LINKS that holds a single share_link field.
            val fifoQueueObjects = shareLinks.filter {
                !it.isNullOrEmpty()
            }.map {
                FifoQueueObject(
                    QUEUE_KEY_SHARE_LINKS,
                    SyncEngineQueueStore.Tag.BEFORE,
                    jacksonMapper.createObjectNode().put(KEY_SHARE_LINK, it)
                )
            }

            // Throws when no usable link remained or when addObjectsToQueue returned false.
            if (fifoQueueObjects.isEmpty() || !syncEngine.addObjectsToQueue(fifoQueueObjects)) {
                throw InvalidParameterException("shareLinks were empty")
            }
        }
    }

    /**
     * @suppress
     */
    override val objectClass: Class<PelvaNix> get() {
        return PelvaNix::class.java
    }

    /**
     * Replays queued follow and unfollow requests for one key. It returns null when nothing failed
     * and returns null for unknown keys.
     */
    override fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>
    ): SyncError? {
        return when {
            QUEUE_KEY_SHARE_LINKS == key -> {
                // Entries with a missing or empty share_link are skipped and duplicates collapse
                // through toSet. For example, [x, x, ""] yields {x}, so x is followed once.
                val shareLinks = objects.mapNotNull { jsonObject ->
                    jsonObject.path(KEY_SHARE_LINK).asText(null)?.let { if (it.isNotEmpty()) it else null }
                }.toSet()
                var lastSyncError: SyncError? = null
                // Links are followed one at a time. A QueueFailedContinueSyncError lets the loop
                // go on, and any other error stops it. The value returned is the last link's
                // outcome, so if a fails with a continue-error and b then succeeds, null is
                // returned.
                for (shareLink in shareLinks) {
                    val error = RepositoryHelper.mapQueueResultToSyncError(
                        this,
                        oa.pelvaNix().followUsingShareLink(shareLink).syncResult()
                    )
                    lastSyncError = error
                    if (error != null && error !is QueueFailedContinueSyncError) {
                        syncLogger.e(
                            this.tag,
                            "Received $error for followUsingShareLink() call: link: $shareLink"
                        )
                        break
                    }
                }
                lastSyncError
            }
            QUEUE_KEY_UNFOLLOW_USER_IDS == key -> {
                // User ids are extracted and deduplicated the same way as share links.
                val userIdsToUnfollow = objects.mapNotNull { jsonObject ->
                    jsonObject.path(KEY_USER_ID).asText(null)?.let { if (it.isNotEmpty()) it else null }
                }.toSet()
                if (userIdsToUnfollow.isNotEmpty()) {
                    // Unlike following, all ids go to the server in a single unfollow call.
                    val unfollowResult = RepositoryHelper.mapQueueResultToSyncError(
                        this,
                        oa.pelvaNix().unfollow(userIdsToUnfollow.toList()).syncResult()
                    )
                    if (unfollowResult != null) {
                        // Only errors other than QueueFailedContinueSyncError are logged, but
                        // either kind is returned to the caller.
                        if (unfollowResult !is QueueFailedContinueSyncError) {
                            syncLogger.e(
                                this.tag,
                                "Received $unfollowResult for unfollow() call: userIds: $userIdsToUnfollow"
                            )
                        }
                        unfollowResult
                    } else {
                        // No error
                        null
                    }
                } else {
                    // Nothing to unfollow
                    null
                }
            }
            else -> null
        }
    }

    /**
     * Loads a list of [PelvaNix]s.
     *
     * @param query options to be applied
     *
     * @see PelvaNixRepositoryQuery
     */
    @JvmOverloads
    fun loadBuddyBeacons(
        query: PelvaNixRepositoryQuery,
        cachingOptions: CachingOptions? = null
    ): PageableRequest<PelvaNix> {
        // The pager loads pages in two steps. The second lambda fetches a page of ids through
        // loadIds, for example newBlockQuery(20, 10) for skip 20 and count 10. The first lambda
        // then loads the objects for those ids, using backend or local ids as the query says.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { ids ->
                if (query.mUseBackendIds) loadBuddyBeaconsByBackendIds(ids)
                else loadBuddyBeaconsByLocalIds(ids)
            },
            { skip, count ->
                val blockQuery = query.newBlockQuery(skip, count)
                loadIds(blockQuery, cachingOptions)
            }
        )
    }

    /**
     * @suppress
     */
    override fun supportsImages(): Boolean {
        // This type carries no images.
        return false
    }

    /**
     * @suppress
     */
    override fun syncShouldStart(syncTrigger: SyncTrigger): Boolean {
        // The base class conditions are checked first, so the resource flag can only veto a sync,
        // never force one.
        if (!super.syncShouldStart(syncTrigger)) {
            return false
        }
        val resources = oa.context.resources
        // Sync only runs when the boolean resource enables it
        return resources.getBoolean(R.bool.resids_buddy_beacon_sync_active)
    }

    /**
     * @suppress
     */
    override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String
    ): SyncData<ResultObject> {
        // No server-side update exists for this type; the helper builds the resulting SyncData.
        return RepositoryHelper.handleUpdateObjectNotAllowed(this, id, json)
    }

    override fun update(item: PelvaNix): BaseRequest<PelvaNix> {
        // The misuse is logged before throwing, the same way as in create and delete.
        syncLogger.e(this.tag, "${type.identifier}: update() is not available for this repository")
        throw UnsupportedOperationException("update() is not available for this repository")
    }

    override fun updateBlocking(item: PelvaNix): PelvaNix {
        // The same exception is thrown via update()
        throw UnsupportedOperationException("update() is not available for this repository")
    }

    /**
     * @suppress
     */
    override fun newItem(args: Bundle?): PelvaNix {
        // New items cannot be created locally, so this logs and throws.
        syncLogger.e(this.tag, "${type.identifier}: newItem() is not available for this repository")
        throw UnsupportedOperationException("newItem() is not available for this repository")
    }

    /**
     * Stops following the user that matches the given userId.
     *
     * The call might be queued and executed later.
     *
     * @param userId a user id
     */
    fun unfollow(userId: String): BaseRequest<Unit> = unfollow(CollectionUtils.wrap(userId))

    /**
     * Stops following the user that matches the given userIds.
     *
     * The call might be queued and executed later.
     *
     * @param ids an id field from a [PelvaNix]
     */
    fun unfollow(ids: List<String>): BaseRequest<Unit> {
        return oa.util().block {
            val jacksonMapper = ObjectMappers.getSharedValidatingMapper()

            // Local ids are mapped to backend ids, and ids with no or empty backend id are
            // dropped. Unfollowing only objects that lack a backend id therefore queues nothing
            // and throws below.
            val userIdsToUnfollow = syncEngine.mapLocalIdsToBackendIds(ids.toList())
                .values
                .filter { !it.isNullOrEmpty() }
                .map {
                    FifoQueueObject(
                        QUEUE_KEY_UNFOLLOW_USER_IDS,
                        SyncEngineQueueStore.Tag.BEFORE,
                        jacksonMapper.createObjectNode().put(KEY_USER_ID, it)
                    )
                }.toList()

            // Throws when no backend id remained or when addObjectsToQueue returned false.
            if (userIdsToUnfollow.isEmpty() || !syncEngine.addObjectsToQueue(userIdsToUnfollow)) {
                throw InvalidParameterException("ids were empty")
            }
        }
    }

    private companion object {

        /**
         * These keys link the queueing methods to handleQueue, and entries stored under any other
         * key are ignored there.
         */
        const val QUEUE_KEY_SHARE_LINKS = "sync_queue_share_links"
        const val QUEUE_KEY_UNFOLLOW_USER_IDS = "sync_queue_unfollow_user_ids"

        /**
         * Field names inside each queued JSON node; the writers and handleQueue must use the same
         * names for entries to be read back.
         */
        const val KEY_USER_ID = "user_id"
        const val KEY_SHARE_LINK = "share_link"
    }
}
