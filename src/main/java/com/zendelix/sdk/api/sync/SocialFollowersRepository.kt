/*
 * Exposes the user's follower ids for lookups: fetchAllIds loads them with loadFollowerIds and
 * isFollower checks them through hasId. Local create, update, newItem and their blocking forms
 * throw UnsupportedOperationException. Server-side create and update go to the not-allowed
 * helpers, and handleQueue does nothing. The one change sent to the server is a delete, which
 * calls removeFollower and then invalidates the cached data for the removed user.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.Identifiable

/**
 * Repository for followers of a user.
 *
 *
 * The repository makes a bare list of ids available for fast lookups.
 */
internal class SocialFollowersRepository(
    oa: OAX,
    syncLogger: Logger
) : Repository<IdObject>(oa, Type.SOCIAL_FOLLOWERS, syncLogger) {

    /**
     * Returns `true` if this is a follower.
     */
    fun isFollower(identifiable: Identifiable?): Boolean =
        hasId(identifiable?.let { it.getBackendId() })

    override val objectClass: Class<IdObject> get() {
        return IdObject::class.java
    }

    // not implemented
    override fun create(item: IdObject): BaseRequest<IdObject> {
        syncLogger.e(
            this::class.java.simpleName,
            "${type.identifier}: create() is not available for this repository"
        )

        // The exception is thrown after logging, so the call is recorded even if the caller
        // catches it.
        throw UnsupportedOperationException("create() is not available for this repository")
    }

    // not implemented
    override fun update(item: IdObject): BaseRequest<IdObject> {
        syncLogger.e(
            this::class.java.simpleName,
            "${type.identifier}: update() is not available for this repository"
        )

        throw UnsupportedOperationException("update() is not available for this repository")
    }

    // not implemented
    override fun newItem(args: Bundle?): IdObject {
        syncLogger.e(
            this::class.java.simpleName,
            "${type.identifier}: newItem() is not available for this repository"
        )

        throw UnsupportedOperationException("newItem() is not available for this repository")
    }

    // not implemented
    override fun createBlocking(item: IdObject): IdObject {
        // The blocking variants throw without logging, unlike create and update.
        throw UnsupportedOperationException("create() is not available for this repository")
    }

    // not implemented
    override fun updateBlocking(item: IdObject): IdObject {
        throw UnsupportedOperationException("update() is not available for this repository")
    }

    /**
     * Lets a local delete, which removes a follower, take precedence over remote updates for the
     * same id.
     */
    override fun prioritizeLocalDeletesOverRemoteUpdates(): Boolean {
        return true
    }

    override fun allowEmptyIdListFromServer(): Boolean {
        return true // an empty follower list is valid
    }

    override fun supportsImages(): Boolean {
        return false
    }

    override fun createObjectOnServer(
        json: ObjectNode,
        timestamp: String
    ): SyncData<ResultObject> {
        // Followers cannot be created from this side, so a create reaching the server path is
        // handed to the not-allowed helper with its json.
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

    override fun deleteObjectOnServer(
        id: String,
        json: ObjectNode?
    ): SyncData<DeleteResultObject> {
        // The removal uses community().social().removeFollower, while the id list comes from
        // communityX().synchronization(). Cached data is invalidated only when the helper returns
        // data.
        return RepositoryHelper.handleDeleteObjectResult(
            this,
            id,
            oa.community().social().removeFollower(id).syncResult()
        ).also { syncData -> syncData.data?.let { invalidateCachedObjects(it.id) } }
    }

    /**
     * The sync engine gets no error back, so any queued objects for this type are left to the
     * per-object paths.
     */
    override fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>
    ): SyncError? {
        // queued objects are not handled in bulk by this repository
        return null
    }

    /**
     * The ids are handed back as a success result, so the records are built from the ids alone
     * without any server call.
     */
    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        return RepositoryHelper.handleFetchObjectsIdListResult(this, Result.success(ids))
    }

    /**
     * An empty result here is accepted because allowEmptyIdListFromServer returns true.
     */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        return RepositoryHelper.handleFetchAllIdsIdListAnswerResult(
            this,
            oa.communityX().synchronization().loadFollowerIds().syncResult()
        )
    }

    /**
     * A null userId skips the call; otherwise the invalidation completes through sync() before
     * this method returns.
     */
    private fun invalidateCachedObjects(userId: String?) {
        oa.communityX().synchronization().invalidateCachedOoi(userId ?: return)
            .sync()
    }
}
