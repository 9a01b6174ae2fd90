/*
 * Keeps the set of followed ids in step between the local sync store and the server's follow list.
 * Callers use follow and unfollow, which only change local IdObjects through the sync engine. The
 * engine later calls the create and delete overrides here, and those make the follow and unfollow
 * requests on the server. Each successful server change also clears that id from the community
 * cache. The generic item create and update paths are blocked, so follow and unfollow are the only
 * ways to change this data.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.transformOptional
import com.zendelix.sdk.utils.TimestampUtils

import java.util.concurrent.TimeUnit

/**
 * The [SocialFollowingRepository] keeps the ids the user follows. Following and unfollowing
 * go through the local sync engine, which then follows or unfollows on the server.
 */
class SocialFollowingRepository(
    oa: OAX,
    syncLogger: Logger
) : Repository<IdObject>(oa, Repository.Type.SOCIAL_FOLLOWING, syncLogger) {

    override val objectClass get() = IdObject::class.java

    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        // The server reports only the followed ids, and the helper turns that answer into the id
        // list the engine compares against local data.
        val loadResult = oa.communityX().synchronization()
            .loadFollowingIds()
            .syncResult()
        return RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this, loadResult)
    }

    override fun prioritizeLocalDeletesOverRemoteUpdates(): Boolean {
        return true
    }

    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        // Nothing is fetched here: a followed entry is just its id, so the requested ids are
        // wrapped as a successful result and the helper builds the objects from them.
        return RepositoryHelper.handleFetchObjectsIdListResult(this, Result.success(ids))
    }

    override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        // A json without an "id" field, or with a null one, has no backend id to follow, so the
        // engine gets no data and an error object instead of a request.
        val backendId = json.path("id").asText(null) ?: return SyncData(
            null,
            ContinueWithObjectError(false)
        )

        val followResult = oa.communityX().social()
            .follow(backendId)
            .syncResult()

        // Convert the Result<Unit> into a Result<ResultObject>
        val mappedResult = followResult.map { ResultObject(backendId, json, json, timestamp) }

        return RepositoryHelper.handleResult<ResultObject>(this, "createObjectOnServer", result = mappedResult)
            .also {
                // The cache is cleared only when the helper returned data, so a failed follow
                // leaves the cached entry in place.
                it.data?.run { invalidateCachedObjects(this.id) }
            }
    }

    override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String
    ): SyncData<ResultObject> {
        // Following has nothing to update on the server, so the local json is kept
        syncLogger.d(
            SocialFollowingRepository::class.java.simpleName,
            "${type.identifier}: updateObjectOnServer was called. Proceed with local json..."
        )
        // A null error tells the engine the update succeeded with the json it already has.
        return SyncData(ResultObject(id, json, json, timestamp), null)
    }

    /**
     * This repository keeps no queued work of its own and reports no error for any queue tag or
     * key.
     */
    override fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>
    ): SyncError? = null

    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        val unfollowResult = oa.communityX().social()
            .unfollow(id)
            .syncResult()

        // As in createObjectOnServer, the cached entry is cleared only when the unfollow produced
        // data.
        val unfollowed = RepositoryHelper.handleDeleteObjectResult(this, id, unfollowResult)
            .also {
                it.data?.run { invalidateCachedObjects(this.id) }
            }

        return unfollowed
    }

    private fun invalidateCachedObjects(id: String) {
        oa.communityX().synchronization().invalidateCachedOoi(id).sync()
    }

    override fun supportsImages() = false

    // region Public methods

    /**
     * Returns `true` if the backend id of the given identifiable is among the followed ids.
     */
    fun isFollowing(identifiable: Identifiable?): Boolean {
        return super.hasId(identifiable?.backendId)
    }

    /**
     * Follows the identifiable by creating a local IdObject for its backend id.
     */
    fun follow(identifiable: Identifiable?): BaseRequest<Unit> {
        // A missing backend id fails the returned request rather than throwing, so callers always
        // get a request back.
        val id = identifiable?.backendId ?: return RequestFactory.createResultRequest(
            NoResultException("${type}, follow($identifiable): Object has no backendId")
        )

        // A local id has never reached the server, so it cannot be followed there and is rejected
        // with the same error.
        if (SyncUtils.isLocalId(id)) {
            return RequestFactory.createResultRequest(
                NoResultException("${type}, follow($identifiable): Object has no backendId")
            )
        }

        // The stored IdObject carries the backend id as its id and a newly generated local id
        // beside it.
        val localId = SyncEngine.generateId(type)

        val idObject = IdObject.builder()
            .id(id)
            .localId(localId)
            .build() as IdObject

        return oa.util().block {
            val timestamp = TimestampUtils.iso8601Timestamp(TimeUnit.SECONDS.toMillis(1))

            val json = dbJson.asJson(idObject)

            // The engine stores the object locally and returns the stored json, or null if the
            // create failed.
            val newJson: ObjectNode? = syncEngine.create(
                null,
                json,
                json,
                timestamp
            )

            if (newJson != null) {
                // Cached ids are refreshed and a create broadcast with both ids is sent only after
                // a successful local create.
                refreshCachedIds()
                sendCreateBroadcast(localId, id)

                dbJson.fromJson(newJson, IdObject::class.java)
            } else {
                null
            }
        }.transformOptional {
            // The request's value is narrowed to Unit: a null stored object fails the request with
            // NoResultException.
            if (it != null) {
                Unit
            } else {
                throw NoResultException("${type}, follow($identifiable): Creating the idObject failed")
            }
        }
    }

    /**
     * Unfollows the identifiable by deleting the local IdObject with its backend id.
     */
    fun unfollow(identifiable: Identifiable): BaseRequest<Unit> {
        // The delete uses the identifiable's backend id, as follow and isFollowing do, falling back to its id.
        return deleteByIds(listOf(identifiable.backendId ?: identifiable.id))
            .transformOptional {
                // A null or empty list of deleted ids means nothing was removed, and that is
                // reported as a failure.
                if (it.isNullOrEmpty()) {
                    throw NoResultException("${type}, unfollow($identifiable): Deleting the idObject failed")
                }

                Unit
            }
    }

    // endregion

    override fun newItem(args: Bundle?): IdObject {
        // The generic item paths are all blocked. Following has to go through follow, so that a
        // backend id is present and the broadcast is sent.
        syncLogger.e(
            SocialFollowingRepository::class.java.simpleName,
            "${type.identifier}: newItem() is not available for this repository"
        )
        throw UnsupportedOperationException("newItem() is not available for this repository")
    }

    override fun create(item: IdObject): BaseRequest<IdObject> {
        syncLogger.e(
            SocialFollowingRepository::class.java.simpleName,
            "${type.identifier}: create() is not available for this repository"
        )
        throw UnsupportedOperationException("create() is not available for this repository")
    }

    /**
     * The blocking variants throw without logging first.
     */
    override fun createBlocking(item: IdObject): IdObject {
        throw UnsupportedOperationException("create() is not available for this repository")
    }

    override fun update(item: IdObject): BaseRequest<IdObject> {
        syncLogger.e(
            SocialFollowingRepository::class.java.simpleName,
            "${type.identifier}: update() is not available for this repository"
        )
        throw UnsupportedOperationException("update() is not available for this repository")
    }

    override fun updateBlocking(item: IdObject): IdObject {
        throw UnsupportedOperationException("update() is not available for this repository")
    }
}
