/*
 * Holds the IDs of blocked social entries as a read-only sync repository. IDs come from the
 * community synchronization blocker endpoint. Objects are built from the requested IDs through the
 * helper, without a further server call. All server create, update and delete paths go to the
 * helper's not-allowed handlers. The local create, update and newItem paths throw
 * UnsupportedOperationException, so entries change only through sync. isBlocker checks whether an
 * item's backend ID is among the stored IDs.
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

internal class SocialBlockersRepository(oa: OAX, syncLogger: Logger) :
    Repository<IdObject>(oa, Repository.Type.SOCIAL_BLOCKERS, syncLogger) {

    /**
     * Entries carry nothing beyond their ID.
     */
    override val objectClass: Class<IdObject> get() = IdObject::class.java

    override fun supportsImages() = false

    internal override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        return RepositoryHelper.handleFetchAllIdsIdListAnswerResult(
            this,
            oa.communityX().synchronization().loadBlockerIds().syncResult()
        )
    }

    internal override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        // No network request is made here: the IDs themselves are wrapped in a successful Result
        // for the helper.
        return RepositoryHelper.handleFetchObjectsIdListResult(this, Result.success(ids))
    }

    /**
     * Returning true lets an empty ID list from the server count as a valid answer for this
     * repository.
     */
    override fun allowEmptyIdListFromServer(): Boolean {
        return true
    }

    /**
     * Returning true tells the base class that local deletes take priority over remote updates for
     * this repository.
     */
    override fun prioritizeLocalDeletesOverRemoteUpdates(): Boolean {
        return true
    }

    internal override fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>,
    ): SyncError? {
        // Queued changes are ignored, and null reports that no sync error happened.
        return null
    }

    internal override fun createObjectOnServer(json: ObjectNode,
                                               timestamp: String): SyncData<ResultObject> {
        // Server-side creation is refused through the shared helper instead of calling the server.
        return RepositoryHelper.handleCreateObjectNotAllowed(this, json)
    }

    internal override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String,
    ): SyncData<ResultObject> {
        // Server-side updates are refused the same way; the patches and timestamp are not used.
        return RepositoryHelper.handleUpdateObjectNotAllowed(this, id, json)
    }

    internal override fun deleteObjectOnServer(id: String,
                                               json: ObjectNode?): SyncData<DeleteResultObject> {
        // Server-side deletion is refused the same way; the json argument is ignored.
        return RepositoryHelper.handleDeleteObjectNotAllowed(this, id)
    }

    fun isBlocker(identifiable: Identifiable?): Boolean {
        // A null identifiable passes a null ID to hasId, so the result depends on how hasId
        // handles null.
        return super.hasId(identifiable?.getBackendId())
    }

    // Disabled methods:

    /**
     * Method is not allowed.
     */
    override fun create(item: IdObject): BaseRequest<IdObject> {
        // The call is logged before throwing. The blocking variants below throw without logging.
        syncLogger.e(
            SocialBlockersRepository::class.java.simpleName,
            "${type.identifier}: create() is not available for this repository",
        )
        throw UnsupportedOperationException("create() is not available for this repository")
    }

    /**
     * Method is not allowed.
     */
    override fun createBlocking(item: IdObject): IdObject {
        // Unlike create, this throws without writing a log entry.
        throw UnsupportedOperationException("create() is not available for this repository")
    }

    /**
     * Method is not allowed.
     */
    override fun newItem(args: Bundle?): IdObject {
        // The call is logged before the exception is thrown.
        syncLogger.e(
            SocialBlockersRepository::class.java.simpleName,
            "${type.identifier}: newItem() is not available for this repository",
        )
        throw UnsupportedOperationException("newItem() is not available for this repository")
    }

    /**
     * Method is not allowed.
     */
    override fun update(item: IdObject): BaseRequest<IdObject> {
        // The call is logged before the exception is thrown.
        syncLogger.e(
            SocialBlockersRepository::class.java.simpleName,
            "${type.identifier}: update() is not available for this repository",
        )
        throw UnsupportedOperationException("update() is not available for this repository")
    }

    /**
     * Method is not allowed.
     */
    override fun updateBlocking(item: IdObject): IdObject {
        // The message names update() rather than updateBlocking(), and nothing is logged.
        throw UnsupportedOperationException("update() is not available for this repository")
    }
}
