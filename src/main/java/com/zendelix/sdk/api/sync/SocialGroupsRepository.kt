/*
 * Connects social groups to the sync engine, in both directions. Local create and update calls
 * stamp timestamps and hand the full JSON and snippet JSON to the engine. The server-side
 * overrides turn stored JSON back into a SocialGroup, prepare images through ImageUploadHelper,
 * call the community synchronization endpoints and let RepositoryHelper interpret each answer. The
 * membership methods (join, leave, accept, reject, request, invite) make no server call
 * themselves: they map local ids to backend ids, queue a FIFO payload keyed by the action's raw
 * value and request a sync. handleQueue later replays those payloads. Paged loading chains an id
 * query with a content fetch.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.ApiException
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
import com.zendelix.sdk.api.sync.query.SocialGroupsRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.GroupState
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder
import java.io.IOException

class SocialGroupsRepository(oa: OAX, syncLogger: Logger) :
    Repository<SocialGroup>(oa, Repository.Type.SOCIAL_GROUPS, syncLogger) {

    override val objectClass: Class<SocialGroup>
        get() = SocialGroup::class.java

    /**
     * Builds a new, unsaved group with an id generated for this repository type, private state and
     * an empty activity list. The title comes from the ARG_TITLE entry; a null bundle or a missing
     * key gives a null title. Nothing is stored until createBlocking is called.
     */
    override fun newItem(args: Bundle?): SocialGroup {
        val title = args?.getString(ARG_TITLE)
        return SocialGroup.builder()
            .id(SyncEngine.generateId(type))
            .groupState(GroupState.PRIVATE)
            .activities(emptyList())
            .title(title)
            .build()
    }

    /**
     * Returns null without touching the store when the item is not syncable, or when the engine
     * returns nothing. On success it returns the group as the engine stored it, read back from the
     * returned JSON.
     */
    override fun createBlocking(item: SocialGroup): SocialGroup? {
        if (!SyncUtils.isSyncable(item)) {
            return null
        }

        // One timestamp is used for createdAt, for lastModifiedAt and as the engine's timestamp
        // argument, so all three match exactly.
        val now = TimestampUtils.iso8601Timestamp()
        // Only the two timestamp fields are set here; the rest of the item, its meta and its
        // timestamp object are carried over through their builders.
        val objectWithTimestamps = item.run {
            newBuilder()
                .meta(item.meta.safeBuilder()
                    .timestamp(meta?.timestamp.safeBuilder()
                        .createdAt(now)
                        .lastModifiedAt(now)
                        .build())
                    .build())
                .build()
        }

        // The first argument is null, and the full JSON plus the snippet JSON are stored together.
        // A null result ends the chain, so no cache refresh and no broadcast happen on failure.
        return syncEngine.create(
            null,
            dbJson.asJson(objectWithTimestamps),
            dbJson.asSnippetJson(objectWithTimestamps),
            now
        )?.let { dbJson.fromJson(it, SocialGroup::class.java) }?.also {
            // Cached ids are refreshed before the create broadcast goes out, and only after the
            // engine has accepted the object.
            refreshCachedIds()
            sendCreateBroadcast(it.getLocalId(), it.backendId)
        }
    }

    override fun updateBlocking(item: SocialGroup): SocialGroup? {
        // An item that has no local id has never been stored, so there is nothing to update and
        // null is returned.
        val localId = item.getLocalId() ?: return null

        if (!SyncUtils.isSyncable(item)) {
            return null
        }

        // Only lastModifiedAt is replaced; createdAt and the other meta fields pass through
        // unchanged.
        val objectWithModifiedTimestamps = item.run {
            newBuilder()
                .meta(meta.safeBuilder()
                    .timestamp(meta?.timestamp.safeBuilder()
                        .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                        .build()
                    ).build()
                ).build()
        }

        // Unlike create, a successful update sends only an update broadcast and does not refresh
        // the cached id list.
        return syncEngine.update(
            localId,
            dbJson.asJson(objectWithModifiedTimestamps),
            dbJson.asSnippetJson(objectWithModifiedTimestamps)
        )?.let { dbJson.fromJson(it, SocialGroup::class.java) }?.also {
            sendUpdateBroadcast(it.getLocalId(), it.backendId)
        }
    }

    /**
     * Maps JSON field names of the serialized group to the strategy the diff layer uses when it
     * combines changes. images is merged as an array of id objects and the other listed
     * collections as sets. Fields not listed here fall back to whatever the diff layer does by
     * default, so a key must match the JSON name exactly to have any effect.
     */
    override fun mergeStrategies(): Map<String, MergeStrategy> {
        return mapOf(
            "activities" to MergeStrategy.SET_MERGE,
            "images" to MergeStrategy.ID_OBJECT_ARRAY_MERGE,
            "labels" to MergeStrategy.SET_MERGE,
            "participants" to MergeStrategy.SET_MERGE,
            "regions" to MergeStrategy.SET_MERGE,
        )
    }

    override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String
    ): SyncData<ResultObject> {
        // JSON that cannot be read as a group, or a group that is not syncable, is logged and
        // reported as a ContinueWithObjectError(false) with no result, instead of throwing.
        val socialGroup = dbJson.fromJson(json, SocialGroup::class.java)
        if (socialGroup == null || !SyncUtils.isSyncable(socialGroup)) {
            syncLogger.e(SocialGroupsRepository::class.java.simpleName, "updateObjectOnServer(id=$id): socialGroup is not valid: $json")
            return SyncData(null, ContinueWithObjectError(false))
        }

        // The image helper supplies the upload values for the primary image and the image list. It
        // is also passed to the result handler together with the server answer.
        val imageHelper = ImageUploadHelper.createBlocking(oa.context, socialGroup)

        // The upload copy drops the local id and clears externalInfo. The backend id travels
        // separately as the id argument of updateSocialGroup.
        val dataSocialGroup = socialGroup
            .newBuilder()
            .clearLocalId()
            .primaryImage(imageHelper.uploadPrimaryImage)
            .images(imageHelper.uploadImages)
            .meta(socialGroup.meta.safeBuilder()
                .externalInfo(null)
                .build())
            .build()

        val answer = oa.communityX()
            .synchronization()
            .updateSocialGroup(id, SyncUtils.asUploadJson(dataSocialGroup))
            .syncResult()

        // Success, failure and image bookkeeping for this update are all decided by
        // RepositoryHelper from the server answer.
        return RepositoryHelper.handleUpdateObjectResult(
            this,
            id,
            imageHelper,
            answer
        )
    }

    override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        val socialGroup = dbJson.fromJson(json, SocialGroup::class.java)
        if (socialGroup == null || !SyncUtils.isSyncable(socialGroup)) {
            syncLogger.e(SocialGroupsRepository::class.java.simpleName, "createObjectOnServer(): socialGroup is not valid: $json")
            return SyncData(null, ContinueWithObjectError(false))
        }

        // A non-null result means the object must not be created for the current user; that result
        // is returned as is and nothing is uploaded.
        RepositoryHelper.checkObjectBelongsToUser(this, socialGroup)?.let { return it }

        val imageHelper = ImageUploadHelper.createBlocking(oa.context, socialGroup)

        // The id is cleared and the local id moves into meta.externalInfo as an IdObject, while
        // update clears externalInfo. Example: a group stored locally under local id L goes up
        // with no id and externalInfo.id = L.
        val dataSocialGroup = socialGroup
            .newBuilder()
            .id(null)
            .clearLocalId()
            .primaryImage(imageHelper.uploadPrimaryImage)
            .images(imageHelper.uploadImages)
            .meta(socialGroup.meta.safeBuilder()
                .externalInfo(IdObject.builder()
                    .id(socialGroup.getLocalId())
                    .build() as IdObject)
                .build())
            .build()

        val answer = oa.communityX()
            .synchronization()
            .createSocialGroup(SyncUtils.asUploadJson(dataSocialGroup))
            .syncResult()

        // RepositoryHelper reads the create answer, including whatever ties the new backend object
        // to the local one.
        return RepositoryHelper.handleCreateObjectResult(this, imageHelper, answer)
    }

    /**
     * Deletion sends only the backend id to the server; RepositoryHelper turns the answer into a
     * delete result for that id.
     */
    override fun deleteObjectOnServer(
        id: String,
        json: ObjectNode?
    ): SyncData<DeleteResultObject> {
        val answer = oa.communityX()
            .synchronization()
            .deleteSocialGroup(id)
            .syncResult()

        return RepositoryHelper.handleDeleteObjectResult(this, id, answer)
    }

    /**
     * Loads the list of all social group ids known to the server for the sync engine to compare
     * against the local store.
     */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        val answer = oa.communityX()
            .synchronization()
            .loadSocialGroupIds()
            .syncResult()

        return RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this, answer)
    }

    /**
     * Loads the full server objects for the given backend ids and converts the list answer into
     * sync results.
     */
    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        val answer = oa.communityX()
            .synchronization()
            .loadSocialGroups(ids)
            .syncResult()

        return RepositoryHelper.handleFetchObjectsOoiListResult(this, answer)
    }

    /**
     * Replays the membership payloads queued by the methods below. The key is the action's raw
     * value, and each branch sends its objects in list order. The first answer that maps to a
     * SyncError is returned at once, so later objects in that batch are not sent in this call. All
     * successful calls, REMOVE, and keys that ParticipantAction.from does not recognise return
     * null.
     */
    override fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>
    ): SyncError? {
        when (ParticipantAction.from(key)) {
            ParticipantAction.ACCEPT -> {
                for (obj in objects) {
                    // Every payload queued in this class stores group_id as the backend id in text
                    // form, so textValue gives the id that accept expects.
                    val data = obj[SOCIAL_GROUP_ID].textValue()
                    val answer = oa.communityX()
                        .synchronization()
                        .acceptInvitationToSocialGroup(data!!)
                        .syncResult()
                    RepositoryHelper.mapQueueResultToSyncError(this, answer)?.let { return it }
                }
            }
            ParticipantAction.INVITE -> {
                for (obj in objects) {
                    val socialGroupId = obj[SOCIAL_GROUP_ID].textValue()
                    val participantIdsAsJson = obj[PARTICIPANT_ID]
                    // invite stores participant_id as a JSON array. An entry whose value is not an
                    // array is skipped without a server call and without an error.
                    if (participantIdsAsJson.isArray) {
                        // Converts the array into a list of strings. If the conversion throws an
                        // IOException, the stack trace is printed and only this entry is skipped.
                        val participantIds: List<String>? = try {
                            ObjectMapper()
                                .readerFor(object : TypeReference<List<String>>() {})
                                .readValue(participantIdsAsJson)
                        } catch (e: IOException) {
                            e.printStackTrace()
                            continue
                        }
                        // An empty or null list makes no invite call, so an invite with zero
                        // participants has no effect.
                        if (!participantIds.isNullOrEmpty()) {
                            val answer = oa.communityX()
                                .synchronization()
                                .inviteToSocialGroup(socialGroupId!!, participantIds)
                                .syncResult()
                            RepositoryHelper.mapQueueResultToSyncError(this, answer)?.let { return it }
                        }
                    }
                }
            }
            ParticipantAction.JOIN -> {
                for (obj in objects) {
                    val data = obj[SOCIAL_GROUP_ID].textValue()
                    val answer = oa.communityX()
                        .synchronization()
                        .joinSocialGroup(data!!)
                        .syncResult()
                    RepositoryHelper.mapQueueResultToSyncError(this, answer)?.let { return it }
                }
            }
            ParticipantAction.LEAVE -> {
                for (obj in objects) {
                    val data = obj[SOCIAL_GROUP_ID].textValue()
                    val answer = oa.communityX()
                        .synchronization()
                        .leaveSocialGroup(data!!)
                        .syncResult()
                    RepositoryHelper.mapQueueResultToSyncError(this, answer)?.let { return it }
                }
            }
            ParticipantAction.REJECT -> {
                for (obj in objects) {
                    val data = obj[SOCIAL_GROUP_ID].textValue()
                    val answer = oa.communityX()
                        .synchronization()
                        .rejectInvitationToSocialGroup(data!!)
                        .syncResult()
                    RepositoryHelper.mapQueueResultToSyncError(this, answer)?.let { return it }
                }
            }
            ParticipantAction.REQUEST -> {
                for (obj in objects) {
                    val data = obj[SOCIAL_GROUP_ID].textValue()
                    val answer = oa.communityX()
                        .synchronization()
                        .requestAccessToSocialGroup(data!!)
                        .syncResult()
                    RepositoryHelper.mapQueueResultToSyncError(this, answer)?.let { return it }
                }
            }
            // REMOVE is recognised as a key, but nothing is sent and the whole batch is treated as
            // handled without error.
            ParticipantAction.REMOVE -> {
                return null
            }
            null -> {}
        }

        return null
    }

    /**
     * Returns a pager that first loads a block of ids through loadIds, using the query rebuilt for
     * the requested limit and offset. It then loads the full groups for those ids from contents.
     * query.mCount is the first argument of the chained pager, and cachingOptions applies to both
     * steps.
     */
    @JvmOverloads
    fun loadSocialGroups(
        query: SocialGroupsRepositoryQuery,
        cachingOptions: CachingOptions? = null,
    ): PageableRequest<SocialGroup> {
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { ids ->
                oa.contents().loadSocialGroups(
                    ids,
                    cachingOptions
                )
            },
            { limit, offset ->
                loadIds(
                    query.newBlockQuery(
                        limit,
                        offset,
                    ),
                    cachingOptions
                )
            }
        )
    }

    /**
     * Same chaining as loadSocialGroups, but the second step loads snippets instead of full
     * groups.
     */
    @JvmOverloads
    fun loadSocialGroupSnippets(
        query: SocialGroupsRepositoryQuery,
        cachingOptions: CachingOptions? = null,
    ): PageableRequest<SocialGroupSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { ids ->
                oa.contents().loadSocialGroupSnippets(
                    ids,
                    cachingOptions
                )
            },
            { limit, offset ->
                loadIds(
                    query.newBlockQuery(
                        limit,
                        offset,
                    ),
                    cachingOptions
                )
            }
        )
    }

    /**
     * Runs as a blocking request. If the local id cannot be mapped to a backend id, an
     * ApiException fails the request before anything is queued. Otherwise it queues {"group_id":
     * backendId} under the key "join" with tag BEFORE and requests a user-triggered sync of social
     * groups; the server call itself happens later in handleQueue.
     */
    fun join(socialGroupId: String): BaseRequest<Unit> {
        return oa.util().block {
            val socialGroupBackendId = RepositoryManager.instance(oa.context)
                .mapLocalIdsToBackendIdsOrFail(listOf(socialGroupId))?.firstOrNull()
                ?: throw ApiException("Could not map $socialGroupId to a backendId")

            val queuePayload = ObjectMappers.getSharedValidatingMapper().createObjectNode()
            queuePayload.put(SOCIAL_GROUP_ID, socialGroupBackendId)

            // Queuing comes before the sync request, so the sync it starts can already see this
            // entry.
            syncEngine.addObjectsToQueue(
                listOf(FifoQueueObject(
                    ParticipantAction.JOIN.mRawValue,
                    SyncEngineQueueStore.Tag.BEFORE,
                    queuePayload
                ))
            )

            (RepositoryManager.instance(oa.context)).requestSync(
                SyncTrigger.USER,
                Type.SOCIAL_GROUPS
            )
        }
    }

    /**
     * Same steps as join, but queued under the key "leave", which handleQueue sends as
     * leaveSocialGroup.
     */
    fun leave(socialGroupId: String): BaseRequest<Unit> {
        return oa.util().block {
            val socialGroupBackendId = RepositoryManager.instance(oa.context)
                .mapLocalIdsToBackendIdsOrFail(listOf(socialGroupId))?.firstOrNull()
                ?: throw ApiException("Could not map $socialGroupId to a backendId")

            val queuePayload = ObjectMappers.getSharedValidatingMapper().createObjectNode()
            queuePayload.put(SOCIAL_GROUP_ID, socialGroupBackendId)

            syncEngine.addObjectsToQueue(
                listOf(FifoQueueObject(
                    ParticipantAction.LEAVE.mRawValue,
                    SyncEngineQueueStore.Tag.BEFORE,
                    queuePayload
                ))
            )

            (RepositoryManager.instance(oa.context)).requestSync(
                SyncTrigger.USER,
                Type.SOCIAL_GROUPS
            )
        }
    }

    /**
     * Same steps as join, but queued under the key "accept", which handleQueue sends as
     * acceptInvitationToSocialGroup.
     */
    fun accept(socialGroupId: String): BaseRequest<Unit> {
        return oa.util().block {
            val socialGroupBackendId = RepositoryManager.instance(oa.context)
                .mapLocalIdsToBackendIdsOrFail(listOf(socialGroupId))?.firstOrNull()
                ?: throw ApiException("Could not map $socialGroupId to a backendId")

            val queuePayload = ObjectMappers.getSharedValidatingMapper().createObjectNode()
            queuePayload.put(SOCIAL_GROUP_ID, socialGroupBackendId)

            syncEngine.addObjectsToQueue(
                listOf(FifoQueueObject(
                    ParticipantAction.ACCEPT.mRawValue,
                    SyncEngineQueueStore.Tag.BEFORE,
                    queuePayload
                ))
            )

            (RepositoryManager.instance(oa.context)).requestSync(
                SyncTrigger.USER,
                Type.SOCIAL_GROUPS
            )
        }
    }

    /**
     * Same steps as join, but queued under the key "reject", which handleQueue sends as
     * rejectInvitationToSocialGroup.
     */
    fun reject(socialGroupId: String): BaseRequest<Unit> {
        return oa.util().block {
            val socialGroupBackendId = RepositoryManager.instance(oa.context)
                .mapLocalIdsToBackendIdsOrFail(listOf(socialGroupId))?.firstOrNull()
                ?: throw ApiException("Could not map $socialGroupId to a backendId")

            val queuePayload = ObjectMappers.getSharedValidatingMapper().createObjectNode()
            queuePayload.put(SOCIAL_GROUP_ID, socialGroupBackendId)

            syncEngine.addObjectsToQueue(
                listOf(FifoQueueObject(
                    ParticipantAction.REJECT.mRawValue,
                    SyncEngineQueueStore.Tag.BEFORE,
                    queuePayload
                ))
            )

            (RepositoryManager.instance(oa.context)).requestSync(
                SyncTrigger.USER,
                Type.SOCIAL_GROUPS
            )
        }
    }

    /**
     * Same steps as join, but queued under the key "request", which handleQueue sends as
     * requestAccessToSocialGroup.
     */
    fun request(socialGroupId: String): BaseRequest<Unit> {
        return oa.util().block {
            val socialGroupBackendId = RepositoryManager.instance(oa.context)
                .mapLocalIdsToBackendIdsOrFail(listOf(socialGroupId))?.firstOrNull()
                ?: throw ApiException("Could not map $socialGroupId to a backendId")

            val queuePayload = ObjectMappers.getSharedValidatingMapper().createObjectNode()
            queuePayload.put(SOCIAL_GROUP_ID, socialGroupBackendId)

            syncEngine.addObjectsToQueue(
                listOf(FifoQueueObject(
                    ParticipantAction.REQUEST.mRawValue,
                    SyncEngineQueueStore.Tag.BEFORE,
                    queuePayload
                ))
            )

            (RepositoryManager.instance(oa.context)).requestSync(
                SyncTrigger.USER,
                Type.SOCIAL_GROUPS
            )
        }
    }

    /**
     * Maps the group id and all participant ids to backend ids; a null mapping for either one
     * throws an ApiException before anything is queued. The payload holds group_id as text and
     * participant_id as an array. Example: two participants mapped to backend ids B1 and B2 give
     * {"group_id": G, "participant_id": ["B1","B2"]}.
     */
    fun invite(socialGroupId: String, participantIds: List<String>): BaseRequest<Unit> {
        return oa.util().block {
            val socialGroupBackendId = RepositoryManager.instance(oa.context)
                .mapLocalIdsToBackendIdsOrFail(listOf(socialGroupId))?.firstOrNull()
                ?: throw ApiException("Could not map $socialGroupId to a backendId")

            val participantBackendIds = RepositoryManager.instance(oa.context)
                .mapLocalIdsToBackendIdsOrFail(participantIds)
                ?: throw ApiException("Could not map $participantIds to backendIds")

            val queuePayload = ObjectMappers.getSharedValidatingMapper().createObjectNode()
            queuePayload.put(SOCIAL_GROUP_ID, socialGroupBackendId)
            // An empty participant list still queues an empty array, and handleQueue then skips
            // that entry without a server call.
            val participants = queuePayload.putArray(PARTICIPANT_ID)
            for (id in participantBackendIds) {
                participants.add(id)
            }

            syncEngine.addObjectsToQueue(
                listOf(FifoQueueObject(
                    ParticipantAction.INVITE.mRawValue,
                    SyncEngineQueueStore.Tag.BEFORE,
                    queuePayload
                ))
            )

            (RepositoryManager.instance(oa.context)).requestSync(
                SyncTrigger.USER,
                Type.SOCIAL_GROUPS
            )
        }
    }

    /**
     * ARG_TITLE is the bundle key that newItem reads. The other two keys must match between the
     * methods that queue payloads and handleQueue, because queued JSON is read back by these
     * names.
     */
    companion object {
        const val ARG_TITLE = "title"

        private const val SOCIAL_GROUP_ID = "group_id"
        private const val PARTICIPANT_ID = "participant_id"
    }

    /**
     * The raw values are the queue keys that the membership methods write and that handleQueue
     * dispatches on.
     */
    enum class ParticipantAction(val mRawValue: String) {
        ACCEPT("accept"),
        INVITE("invite"),
        JOIN("join"),
        LEAVE("leave"),
        REJECT("reject"),
        REMOVE("remove"),
        REQUEST("request");

        companion object {
            /**
             * Compares by exact, case-sensitive string equality in declaration order; an unknown
             * key returns null, which handleQueue ignores.
             */
            fun from(rawValue: String): ParticipantAction? {
                for (value in values()) {
                    if (value.mRawValue == rawValue) {
                        return value
                    }
                }
                return null
            }
        }
    }
}
