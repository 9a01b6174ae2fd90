/*
 * Keeps the user's blocked ids as IdObject records in the sync engine. block adds an entry locally
 * through syncEngine.create, refreshes the cached ids that isBlocking reads through hasId, and
 * broadcasts the creation; unblock deletes the entry by id. When the engine pushes changes,
 * createObjectOnServer and deleteObjectOnServer call the social block and unblock endpoints and,
 * on success, invalidate the cached data for that user. fetchAllIds pulls the blocked-id list from
 * the server. Local create, update and newItem throw, so callers add entries through block.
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
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils
import java.util.concurrent.TimeUnit

/**
 * Repository for "blocked" objects of a user.
 *
 *
 * The repository makes a bare "is blocking" list available for fast lookups.
 */
internal class SocialBlockingRepository(
    oa: OAX,
    syncLogger: Logger
) : Repository<IdObject>(oa, Type.SOCIAL_BLOCKING, syncLogger) {

    /**
     * Returns `true` if this is "blocking" that object.
     */
    fun isBlocking(identifiable: Identifiable?): Boolean =
        hasId(identifiable?.let { it.getBackendId() })

    /**
     * Blocks an object.
     */
    fun block(identifiable: Identifiable?): BaseRequest<Unit> {
        // A null id or a locally generated id cannot be sent to the server, so a request that
        // fails with NoResultException is returned and nothing is stored.
        val backendId = identifiable?.let { it.getBackendId() }
        if (backendId == null || SyncUtils.isLocalId(backendId)) {
            return RequestFactory.createResultRequest(
                NoResultException("$type, follow($identifiable): Object has no backendId")
            )
        }

        // The record uses the backend id as its id and gets a fresh local id from the engine; the
        // create broadcast carries both ids.
        val localId = SyncEngine.generateId(type)
        val idObject = IdObject.builder()
            .id(backendId)
            .localId(localId)
            .build() as IdObject

        // The lambda yields null when syncEngine.create returns null. transformOptional then turns
        // that null into NoResultException, so the caller sees a failed request rather than an
        // empty success.
        return oa.util().block {
            val timestamp = TimestampUtils.iso8601Timestamp(TimeUnit.SECONDS.toMillis(1L))
            // The same json is passed as both object arguments to create.
            val json = dbJson.asJson(idObject)
            syncEngine.create(null, json, json, timestamp)?.let { objectNode ->
                refreshCachedIds()
                sendCreateBroadcast(localId, backendId)
                // The node returned by the engine is read back into an IdObject only so the null
                // check below can tell success from failure.
                dbJson.fromJson(objectNode, IdObject::class.java)
            }
        }.transformOptional {
            if (it == null) {
                throw NoResultException("$type, block($identifiable): Creating the idObject failed")
            }
        }
    }

    /**
     * Unblocks an object.
     */
    fun unblock(identifiable: Identifiable): BaseRequest<Unit> {
        // Deletion goes by the identifiable's backend id, as block and isBlocking do, falling back
        // to its id; an empty or null result list means nothing was removed and is reported as a
        // failure.
        return deleteByIds(CollectionUtils.wrap(identifiable.backendId ?: identifiable.id)).transformOptional {
            if (it.isNullOrEmpty()) {
                throw NoResultException("$type, unblock($identifiable): Deleting the idObject failed")
            }
        }
    }

    override val objectClass: Class<IdObject> get() {
        return IdObject::class.java
    }

    // not implemented
    override fun create(item: IdObject): BaseRequest<IdObject> {
        syncLogger.e(
            this::class.java.simpleName,
            "${type.identifier}: create() is not available for this repository"
        )

        // create logs before it throws, so the misuse is recorded in the sync log even if the
        // caller catches the exception.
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
        // Unlike create, this blocking variant throws without logging.
        throw UnsupportedOperationException("create() is not available for this repository")
    }

    // not implemented
    override fun updateBlocking(item: IdObject): IdObject {
        throw UnsupportedOperationException("update() is not available for this repository")
    }

    /**
     * Tells the base Repository that local deletes, which come from unblock, take precedence over
     * remote updates for this type.
     */
    override fun prioritizeLocalDeletesOverRemoteUpdates(): Boolean {
        return true
    }

    override fun supportsImages(): Boolean {
        return false
    }

    override fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>
    ): SyncError? {
        // queued objects are not handled in bulk by this repository
        return null
    }

    override fun createObjectOnServer(
        json: ObjectNode,
        timestamp: String
    ): SyncData<ResultObject> {
        // path returns a missing node for an absent field, and asText(null) then yields null; a
        // JSON null also yields null. In either case no server call is made and the engine gets
        // ContinueWithObjectError(false).
        val backendId = json.path("id").asText(null)
            ?: return SyncData<ResultObject>(null, ContinueWithObjectError(false))

        // The server reply body is not used. The ResultObject reuses the backend id as its id and
        // the local json for both object fields. The cached data is invalidated only when the
        // helper produced data.
        return RepositoryHelper.handleResult<ResultObject>(
            this,
            "createObjectOnServer",
            result = oa.communityX().social().block(backendId).syncResult().map {
                ResultObject(backendId, json, json, timestamp)
            }).also { syncData -> syncData.data?.let { invalidateCachedObjects(it.id) } }
    }

    override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String
    ): SyncData<ResultObject> {
        syncLogger.d(
            this::class.java.simpleName,
            "${type.identifier}: updateObjectOnServer was called. Proceed with local json..."
        )

        // The helper handles a disallowed update and, as the log says, the sync proceeds with the
        // local json.
        return RepositoryHelper.handleUpdateObjectNotAllowed(this, id, json)
    }

    override fun deleteObjectOnServer(
        id: String,
        json: ObjectNode?
    ): SyncData<DeleteResultObject> {
        // The server unblock is keyed by the same id the engine passes in. Cached data is
        // invalidated with the id from the result, and only on success.
        return RepositoryHelper.handleDeleteObjectResult(
            this,
            id,
            oa.communityX().social().unblock(id).syncResult()
        ).also { syncData -> syncData.data?.let { invalidateCachedObjects(it.id) } }
    }

    /**
     * There is no per-object endpoint, so the requested ids are wrapped into a success result and
     * the helper builds the records from the ids alone.
     */
    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        return RepositoryHelper.handleFetchObjectsIdListResult(this, Result.success(ids))
    }

    /**
     * Returns the full blocked-id list from the server, which the engine compares against the
     * local entries.
     */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        return RepositoryHelper.handleFetchAllIdsIdListAnswerResult(
            this,
            oa.communityX().synchronization().loadBlockingIds().syncResult()
        )
    }

    /**
     * Returns without any call when userId is null; otherwise the invalidation request runs
     * through sync() before this method returns.
     */
    private fun invalidateCachedObjects(userId: String?) {
        oa.communityX().synchronization().invalidateCachedOoi(userId ?: return)
            .sync()
    }
}
