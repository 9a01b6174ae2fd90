/*
 * Keeps team activities in local storage and synchronizes them with the community backend through
 * the shared sync engine. The public participant methods map a local id to a backend id, put a
 * JSON node on the engine's FIFO queue keyed by the action's raw value, and request a
 * user-triggered sync. During that sync the engine hands the queued nodes back to handleQueue,
 * which picks the matching synchronization call. createBlocking and updateBlocking write
 * timestamped JSON through the engine, which later calls the create, update, delete and fetch
 * overrides; those pass the API results to RepositoryHelper to build SyncData.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.transformOptional
import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.NoResultException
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
import com.zendelix.sdk.api.sync.query.TeamActivitiesRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.extensions.safeBuilder
import java.io.IOException

/**
 * Repository for TeamActivities. Items are stored locally and synchronized with the
 * community backend.
 */
public class TeamActivitiesRepository internal constructor(oa: OAX, syncLogger: Logger) :
    Repository<TeamActivity>(oa, Type.TEAM_ACTIVITIES, syncLogger) {

    public companion object {
        /**
         * Bundle key that newItem reads for the initial title; it is public so callers can fill
         * the Bundle they pass in.
         */
        public const val ARG_TITLE: String = "title"

        /**
         * JSON key for the backend team activity id in queued participant nodes. Every enqueuing
         * method writes it and every handleQueue branch that makes a call reads it, so both sides
         * must use the same key.
         */
        private const val TEAM_ACTIVITY_ID = "team_activity_id"
        /**
         * JSON key for an array of participant backend ids. Only invite writes it. handleQueue
         * checks whether it is present to choose between two calls for JOIN and REJECT.
         */
        private const val PARTICIPANT_ID = "participant_id"
    }

    /**
     * Supported actions to send a participant request.
     */
    public enum class ParticipantAction(val mRawValue: String) {
        /**
         * The raw values double as the queue keys stored with each FifoQueueObject, and
         * handleQueue turns them back into constants through from, so changing a raw value makes
         * entries already queued under the old value unreadable.
         */
        ACCEPT("accept"),
        INVITE("invite"),
        JOIN("join"),
        LEAVE("leave"),
        REJECT("reject"),
        /**
         * No method here enqueues this action, and handleQueue makes no call for it.
         */
        REMOVE("remove"),
        REQUEST("request");

        public companion object {
            /**
             * Linear search over all constants by raw value. It returns null for any unknown key,
             * for example from("accepted"), and handleQueue then returns null without touching the
             * objects.
             */
            fun from(rawValue: String): ParticipantAction? =
                values().find { it.mRawValue == rawValue }
        }
    }

    override val objectClass: Class<TeamActivity> = TeamActivity::class.java

    /**
     * Deletes the TeamActivity.
     *
     * @param teamActivity The TeamActivity that will be deleted
     * @return A request that fails with a [NoResultException] if the deletion failed
     */
    public fun cancel(teamActivity: TeamActivitySnippet): BaseRequest<Unit> {
        // Deletes by the snippet's id alone. A null or empty result list is treated as failure and
        // fails the request with NoResultException; a non-empty list finishes with Unit.
        return deleteByIds(listOf(teamActivity.id)).transformOptional {
            if (it.isNullOrEmpty()) {
                throw NoResultException("$type, cancel(${teamActivity.id}): Deleting the teamActivity failed")
            }
        }
    }

    /**
     * Builds an unsaved item with a freshly generated id, the optional title from args and a fixed
     * category. This method does not call the sync engine's create; createBlocking does that.
     */
    override fun newItem(args: Bundle?): TeamActivity {
        // A null Bundle or a missing key gives a null title, which createBlocking later replaces.
        val title: String? = args?.getString(ARG_TITLE)

        val category: Category = Category.builder()
            .id("3500")
            .title("")
            .ooiType(OoiType.TEAM_ACTIVITY)
            .build()

        // The id is generated for this repository's type, so it is a local id until the backend
        // assigns its own.
        val itemId = SyncEngine.generateId(Type.TEAM_ACTIVITIES)

        return TeamActivity.builder()
            .id(itemId)
            .title(title)
            .category(category)
            .build()
    }

    /**
     * Accept invitation to join a TeamActivity.
     *
     * @param teamActivityId The TeamActivity ID to join
     */
    public fun accept(teamActivityId: String): BaseRequest<Unit> {

        // Runs inside the request returned by oa.util().block. If the local id maps to null or an
        // empty list, the ApiException fails the request before anything is enqueued.
        return oa.util().block {

            val backendIds = RepositoryManager.instance(oa.context)
                .mapLocalIdsToBackendIdsOrFail(listOf(teamActivityId))?.firstOrNull()
                ?: throw ApiException("Could not map $teamActivityId to a backendId")

            // The node carries only the team activity id, which is all the ACCEPT branch of
            // handleQueue reads.
            val node = (ObjectMappers.getSharedValidatingMapper().createObjectNode().apply {
                put(TEAM_ACTIVITY_ID, backendIds)
            })

            // The entry is queued under the action's raw value with tag BEFORE. It is added before
            // requestSync is called, so the sync that is requested can already find it.
            syncEngine.addObjectsToQueue(
                listOf(
                    FifoQueueObject(
                        ParticipantAction.ACCEPT.mRawValue,
                        SyncEngineQueueStore.Tag.BEFORE,
                        node
                    )
                )
            )

            // Starts a sync for this type as a user action; the queued entry is sent from
            // handleQueue during that sync.
            RepositoryManager.instance(oa.context).requestSync(SyncTrigger.USER, Type.TEAM_ACTIVITIES)
        }
    }

    /**
     * Sync-engine callback that uploads a locally created item. Invalid input, a failed ownership
     * check and an unsynced target content each end the upload early and return an error result.
     */
    internal override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        val teamActivity: TeamActivity? = dbJson.fromJson(json, TeamActivity::class.java)
        // A null parse or an item that isn't syncable is logged and reported as
        // ContinueWithObjectError(false) without a server call.
        if (teamActivity == null || !SyncUtils.isSyncable(teamActivity)) {
            syncLogger.e(TeamActivitiesRepository::class.java.simpleName, "createObjectOnServer(): TeamActivity is not valid: $json")
            return SyncData(null, ContinueWithObjectError(false))
        }

        // A non-null result from the ownership check is returned unchanged, which ends the upload
        // here.
        RepositoryHelper.checkObjectBelongsToUser(this, teamActivity)?.also { return it }

        // The helper is created before the target check, and its uploadPrimaryImage is used in the
        // upload body and again when the result is handled.
        val imageUploadHelper = ImageUploadHelper.createBlocking(oa.context, teamActivity)

        // listOfNotNull gives an empty list when targetContent or its id is null, so firstOrNull
        // is null and the upload is skipped, just as when the related item has no backend id yet.
        val targetContentId = RepositoryManager.instance(oa.context)
            .mapLocalIdsToBackendIdsOrFail(listOfNotNull(teamActivity.targetContent?.id))?.firstOrNull()

        if (targetContentId == null) {
            syncLogger.e(
                TeamActivitiesRepository::class.java.simpleName,
                "${type.identifier}: createObjectOnServer(): related ooi is not synced yet - skipping teamActivity upload"
            )
            return SyncData(null, ContinueWithObjectError(false))
        }

        // The id is cleared so the create call doesn't send it, and the local id is moved into
        // meta.externalInfo. The target content is rewritten with its backend id, and the double
        // bang holds because a null targetContent returned above.
        val syncItem = teamActivity.newBuilder().id(null).clearLocalId()
            .primaryImage(imageUploadHelper.uploadPrimaryImage)
            .targetContent(teamActivity.targetContent!!.newBuilder().id(targetContentId).build())
            .meta(
                teamActivity.meta.safeBuilder()
                    .externalInfo(IdObject.builder().id(teamActivity.getLocalId()).build() as IdObject)
                    .build()
            )
            .build()

        // The rebuilt item is converted with SyncUtils.asUploadJson and the response is read with
        // syncResult.
        val apiResult = oa.communityX().synchronization().createTeamActivity(SyncUtils.asUploadJson(syncItem)).syncResult()

        return RepositoryHelper.handleCreateObjectResult(this, imageUploadHelper, apiResult)
    }

    /**
     * Decline invitation to join a TeamActivity.
     *
     * @param teamActivityId TeamActivity ID to reject
     */
    public fun reject(teamActivityId: String): BaseRequest<Unit> {

        // Same flow as accept, but keyed REJECT. Because the node has no participant array,
        // handleQueue rejects an invitation for the current user instead of other users' join
        // requests.
        return oa.util().block {

            val backendIds = RepositoryManager.instance(oa.context)
                .mapLocalIdsToBackendIdsOrFail(listOf(teamActivityId))?.firstOrNull()
                ?: throw ApiException("Could not map $teamActivityId to a backendId")

            val node = ObjectMappers.getSharedValidatingMapper().createObjectNode().apply {
                put(TEAM_ACTIVITY_ID, backendIds)
            }

            syncEngine.addObjectsToQueue(
                listOf(
                    FifoQueueObject(
                        ParticipantAction.REJECT.mRawValue,
                        SyncEngineQueueStore.Tag.BEFORE,
                        node
                    )
                )
            )

            RepositoryManager.instance(oa.context).requestSync(SyncTrigger.USER, Type.TEAM_ACTIVITIES)
        }
    }

    internal override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        // The engine's id is passed straight to the delete call, and RepositoryHelper turns the
        // response into a DeleteResultObject.
        val deleteResult = oa.communityX().synchronization().deleteTeamActivity(id).syncResult()

        return RepositoryHelper.handleDeleteObjectResult(this, id, deleteResult)
    }

    internal override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        // Loads the backend's id list for this type so the engine can compare it with local data.
        val loadIdsResult = oa.communityX().synchronization().loadTeamActivityIds().syncResult()

        return RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this, loadIdsResult)
    }

    internal override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        // Fetches full objects for the given ids in one call.
        val loadObjectsResult = oa.communityX().synchronization().loadTeamActivities(ids).syncResult()

        return RepositoryHelper.handleFetchObjectsOoiListResult(this, loadObjectsResult)
    }

    /**
     * Replays queued participant actions for one key. Objects are handled in order, and the first
     * call that RepositoryHelper maps to a SyncError returns that error at once, so the remaining
     * objects are not sent. null means every call succeeded, nothing needed a call, or the key was
     * unknown.
     */
    internal override fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>
    ): SyncError? {
        val action = ParticipantAction.from(key) ?: return null
        when (action) {
            ParticipantAction.ACCEPT -> {
                for (eachObject in objects) {
                    // Every queued node is expected to carry TEAM_ACTIVITY_ID as a text value.
                    val teamActivityId = eachObject.get(TEAM_ACTIVITY_ID).textValue()

                    val result = oa.communityX().synchronization().acceptInvitationToTeamActivity(teamActivityId).syncResult()
                    return RepositoryHelper.mapQueueResultToSyncError(this, result) ?: continue
                }
            }
            ParticipantAction.INVITE -> {
                for (eachObject in objects) {
                    val teamActivityId = eachObject.get(TEAM_ACTIVITY_ID).textValue()

                    // path gives a missing node instead of null, so a node without the key fails
                    // isArray and is skipped.
                    val participants = eachObject.path(PARTICIPANT_ID)
                    if (!participants.isArray) continue

                    val participantIds: List<String>? = try {
                        // Reads the array into a List<String> with a new ObjectMapper; an
                        // IOException skips only this object.
                        ObjectMapper().readerFor(object : TypeReference<List<String>>() {}).readValue<List<String>>(participants)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        continue
                    }

                    // An empty id list makes no call, so the object yields no error.
                    if (participantIds.isNullOrEmpty()) continue
                    val result = oa.communityX().synchronization().inviteToTeamActivity(
                            teamActivityId,
                            participantIds
                        ).syncResult()
                    return RepositoryHelper.mapQueueResultToSyncError(this, result) ?: continue
                }
            }
            ParticipantAction.JOIN -> {
                for (eachObject in objects) {
                    val teamActivityId = eachObject.get(TEAM_ACTIVITY_ID).textValue()

                    // Without participant ids the current user joins, otherwise their join requests are accepted
                    val participants = eachObject.path(PARTICIPANT_ID)
                    // join() enqueues nodes without the array, so they take this branch and the
                    // current user joins.
                    if (!participants.isArray) {

                        val result = oa.communityX().synchronization().joinTeamActivity(teamActivityId).syncResult()
                        return RepositoryHelper.mapQueueResultToSyncError(this, result) ?: continue
                    }

                    val participantIds: List<String>? = try {
                        ObjectMapper().readerFor(object : TypeReference<List<String>>() {}).readValue<List<String>>(participants)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        continue
                    }

                    // With ids present, those users' join requests are accepted. An empty list
                    // makes no call, and the loop moves on.
                    if (!participantIds.isNullOrEmpty()) {
                        val result = oa.communityX().synchronization().acceptJoinRequestToTeamActivity(
                                teamActivityId,
                                participantIds = participantIds
                            ).syncResult()

                        return RepositoryHelper.mapQueueResultToSyncError(this, result) ?: continue
                    }
                }
            }
            ParticipantAction.LEAVE -> {
                for (eachObject in objects) {
                    val teamActivityId = eachObject.get(TEAM_ACTIVITY_ID).textValue()
                    // Each queued node leads to one leave call.
                    val result = oa.communityX().synchronization().leaveTeamActivity(teamActivityId).syncResult()

                    return RepositoryHelper.mapQueueResultToSyncError(this, result) ?: continue
                }
            }
            ParticipantAction.REJECT -> {
                for (eachObject in objects) {
                    val teamActivityId = eachObject.get(TEAM_ACTIVITY_ID).textValue()

                    // Without participant ids an invitation is rejected, otherwise their join requests are
                    val participants = eachObject.path(PARTICIPANT_ID)
                    // reject() enqueues nodes without the array, so they reject an invitation for
                    // the current user.
                    if (!participants.isArray) {

                        val result = oa.communityX().synchronization().rejectInvitationToTeamActivity(teamActivityId).syncResult()

                        return RepositoryHelper.mapQueueResultToSyncError(this, result) ?: continue
                    }

                    val participantIds: List<String>? = try {
                        ObjectMapper().readerFor(object : TypeReference<List<String>>() {}).readValue<List<String>>(participants)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        continue
                    }

                    // With ids present, those users' join requests are rejected; an empty list is
                    // skipped.
                    if (!participantIds.isNullOrEmpty()) {
                        val result = oa.communityX().synchronization().rejectJoinRequestToTeamActivity(
                            teamActivityId,
                            participantIds = participantIds
                        ).syncResult()

                        return RepositoryHelper.mapQueueResultToSyncError(this, result) ?: continue
                    }
                }
            }
            ParticipantAction.REMOVE -> {
                // Nothing is sent for this action
            }
            ParticipantAction.REQUEST -> {
                for (eachObject in objects) {
                    val teamActivityId = eachObject.get(TEAM_ACTIVITY_ID).textValue()
                    // Each queued node leads to one join-request call.
                    val result = oa.communityX().synchronization().requestToJoinTeamActivity(teamActivityId).syncResult()

                    return RepositoryHelper.mapQueueResultToSyncError(this, result) ?: continue
                }
            }
        }
        // Reached when all objects were handled without an error, or when the branch made no
        // calls.
        return null
    }
    /**
     * Join a TeamActivity.
     *
     * @param teamActivityId TeamActivity ID to join
     */
    public fun join(teamActivityId: String): BaseRequest<Unit> {
        // Same flow as accept, but keyed JOIN; because the node has no participant array,
        // handleQueue makes the current user join.
        return oa.util().block {

            val backendIds = RepositoryManager.instance(oa.context)
                .mapLocalIdsToBackendIdsOrFail(listOf(teamActivityId))?.firstOrNull()
                ?: throw ApiException("Could not map $teamActivityId to a backendId")

            val node = (ObjectMappers.getSharedValidatingMapper().createObjectNode().apply {
                put(TEAM_ACTIVITY_ID, backendIds)
            })

            syncEngine.addObjectsToQueue(
                listOf(
                    FifoQueueObject(
                        ParticipantAction.JOIN.mRawValue,
                        SyncEngineQueueStore.Tag.BEFORE,
                        node
                    )
                )
            )

            RepositoryManager.instance(oa.context).requestSync(SyncTrigger.USER, Type.TEAM_ACTIVITIES)
        }
    }
    /**
     * Leave a TeamActivity.
     *
     * @param teamActivityId TeamActivity ID to leave
     */
    public fun leave(teamActivityId: String): BaseRequest<Unit> {

        // Same flow as accept, but keyed LEAVE.
        return oa.util().block {

            val backendIds = RepositoryManager.instance(oa.context)
                .mapLocalIdsToBackendIdsOrFail(listOf(teamActivityId))?.firstOrNull()
                ?: throw ApiException("Could not map $teamActivityId to a backendId")

            val node = ObjectMappers.getSharedValidatingMapper().createObjectNode().apply {
                put(TEAM_ACTIVITY_ID, backendIds)
            }

            syncEngine.addObjectsToQueue(
                listOf(
                    FifoQueueObject(
                        ParticipantAction.LEAVE.mRawValue,
                        SyncEngineQueueStore.Tag.BEFORE,
                        node
                    )
                )
            )

            RepositoryManager.instance(oa.context).requestSync(SyncTrigger.USER, Type.TEAM_ACTIVITIES)
        }
    }

    /**
     * Loads all TeamActivities that match the query.
     *
     * @param query Simple filter for User's TeamActivities Ids.
     * @param cachingOptions The caching options to use
     */
    @JvmOverloads
    public fun loadTeamActivities(query: TeamActivitiesRepositoryQuery, cachingOptions: CachingOptions? = null): PageableRequest<TeamActivity> {
        // Paged loading in two steps: the second lambda builds a block query for each offset and
        // count and loads the matching ids, and the first lambda loads the full objects for those
        // ids. The inner query shadows the parameter.
        return RequestFactory.createChainedPagerRequest(query.mCount,
            { ids -> oa.contents().loadTeamActivities(ids, cachingOptions) },
            { offset, count ->
                val query = query.newBlockQuery(offset, count)
                loadIds(query, cachingOptions)
            })
    }

    /**
     * Loads snippets of all TeamActivities that match the query.
     *
     * @param query Simple filter for User's TeamActivities Ids.
     * @param cachingOptions The caching options to use
     */
    @JvmOverloads
    public fun loadTeamActivitySnippets(query: TeamActivitiesRepositoryQuery, cachingOptions: CachingOptions? = null): PageableRequest<TeamActivitySnippet> {
        // Same paging as loadTeamActivities, but the second step loads snippets instead of full
        // objects.
        return RequestFactory.createChainedPagerRequest(query.mCount,
            { ids -> oa.contents().loadTeamActivitySnippets(ids, cachingOptions) },
            { offset, count ->
                val query = query.newBlockQuery(offset, count)
                loadIds(query, cachingOptions)
            })
    }

    /**
     * Per-field strategies for merging local and server changes: images merge as arrays of id
     * objects, and labels and participants merge as sets.
     */
    internal override fun mergeStrategies(): Map<String, MergeStrategy> = mapOf(
        "images" to MergeStrategy.ID_OBJECT_ARRAY_MERGE,
        "labels" to MergeStrategy.SET_MERGE,
        "participants" to MergeStrategy.SET_MERGE
    )

    /**
     * Request to join a TeamActivity.
     *
     * @param teamActivityId TeamActivity ID to request
     */
    public fun request(teamActivityId: String): BaseRequest<Unit> {

        // Same flow as accept, but keyed REQUEST, which asks to join on behalf of the current
        // user.
        return oa.util().block {

            val backendIds = RepositoryManager.instance(oa.context)
                .mapLocalIdsToBackendIdsOrFail(listOf(teamActivityId))?.firstOrNull()
                ?: throw ApiException("Could not map $teamActivityId to a backendId")

            val node = (ObjectMappers.getSharedValidatingMapper().createObjectNode().apply {
                put(TEAM_ACTIVITY_ID, backendIds)
            })

            syncEngine.addObjectsToQueue(
                listOf(
                    FifoQueueObject(
                        ParticipantAction.REQUEST.mRawValue,
                        SyncEngineQueueStore.Tag.BEFORE,
                        node
                    )
                )
            )

            RepositoryManager.instance(oa.context).requestSync(SyncTrigger.USER, Type.TEAM_ACTIVITIES)
        }
    }

    /**
     * Send invite to join a TeamActivity.
     *
     * @param teamActivityId TeamActivity ID
     * @param participantIds User Ids to send invitation
     */
    public fun invite(teamActivityId: String, participantIds: List<String>): BaseRequest<Unit> {

        // Maps the team activity id and then the participant ids; a null result from either
        // mapping fails the request before anything is enqueued.
        return oa.util().block {

            val teamActivityBackendIds = RepositoryManager.instance(oa.context)
                .mapLocalIdsToBackendIdsOrFail(listOf(teamActivityId))?.firstOrNull()
                ?: throw ApiException("Could not map $teamActivityId to a backendId")


            val participantsBackendIds = RepositoryManager.instance(oa.context)
                .mapLocalIdsToBackendIdsOrFail(participantIds)
                ?: throw ApiException("Could not map $participantIds to backendIds")

            val node = ObjectMappers.getSharedValidatingMapper().createObjectNode().apply {
                put(TEAM_ACTIVITY_ID, teamActivityBackendIds)
                // This is the only place that writes PARTICIPANT_ID, which gives the INVITE branch
                // its array. If the mapped list is empty, the array is empty and handleQueue makes
                // no invite call.
                putArray(PARTICIPANT_ID)
                    .apply {
                        participantsBackendIds.forEach { backendId ->
                            add(backendId)
                        }
                    }
            }

            syncEngine.addObjectsToQueue(
                listOf(
                    FifoQueueObject(
                        ParticipantAction.INVITE.mRawValue,
                        SyncEngineQueueStore.Tag.BEFORE,
                        node
                    )
                )
            )

            RepositoryManager.instance(oa.context).requestSync(SyncTrigger.USER, Type.TEAM_ACTIVITIES)
        }
    }

    /**
     * Sync-engine callback that uploads local changes. It checks validity and the target content
     * like createObjectOnServer, but it has no ownership check and sends the patched JSON under
     * the existing id.
     */
    internal override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String
    ): SyncData<ResultObject> {
        val teamActivity: TeamActivity? = dbJson.fromJson(json, TeamActivity::class.java)
        // Invalid or unsyncable input is logged and reported as ContinueWithObjectError(false)
        // without a server call.
        if (teamActivity == null || !SyncUtils.isSyncable(teamActivity)) {
            syncLogger.e(TeamActivitiesRepository::class.java.simpleName, "updateObjectOnServer(id=$id): TeamActivity is not valid: $json")
            return SyncData(null, ContinueWithObjectError(false))
        }

        val imageUploadHelper = ImageUploadHelper.createBlocking(oa.context, teamActivity)

        // A missing target content or an unmapped target id both give null, which skips the
        // update.
        val targetContentId = RepositoryManager.instance(oa.context)
            .mapLocalIdsToBackendIdsOrFail(listOfNotNull(teamActivity.targetContent?.id))
            ?.firstOrNull()

        if (targetContentId == null) {
            syncLogger.e(
                TeamActivitiesRepository::class.java.simpleName,
                "${type.identifier}: updateObjectOnServer(): related ooi is not synced yet - skipping teamActivity upload"
            )
            return SyncData(null, ContinueWithObjectError(false))
        }

        // Unlike create, the id is kept, and meta.externalInfo is set to null in the upload body.
        val syncItem = teamActivity.newBuilder().clearLocalId()
            .primaryImage(imageUploadHelper.uploadPrimaryImage)
            .targetContent(teamActivity.targetContent!!.newBuilder().id(targetContentId).build())
            .meta(
                teamActivity.meta.safeBuilder()
                    .externalInfo(null)
                    .build()
            ).build()

        // The patches and timestamp parameters are not used; the whole rebuilt item is sent.
        val updateResult = oa.communityX().synchronization().updateTeamActivity(id, SyncUtils.asUploadJson(syncItem)).syncResult()

        return RepositoryHelper.handleUpdateObjectResult(this, id, imageUploadHelper, updateResult)
    }

    /**
     * Returns null for an unsyncable item. Otherwise it stamps both timestamps and fills the
     * title, then creates the item through the sync engine.
     */
    public override fun createBlocking(item: TeamActivity): TeamActivity? {
        if (!SyncUtils.isSyncable(item)) return null

        val meta = item.meta
        val timestampBuilder = meta?.timestamp.safeBuilder()
        // createdAt and lastModifiedAt get the same ISO 8601 value, which is also passed to the
        // engine.
        val timestamp = TimestampUtils.iso8601Timestamp()

        // Title fallback: a null or blank title becomes the target content's title, and otherwise
        // the empty string. For example, "  " with target title "Run" gives "Run".
        val newItem = item.newBuilder()
            .title(item.title?.let { title -> title.ifBlank { null } }
                ?: item.targetContent?.title ?: "")
            .meta(
                item.meta.safeBuilder()
                    .timestamp(timestampBuilder.createdAt(timestamp).lastModifiedAt(timestamp).build())
                    .build()
            ).build()

        // The engine's result JSON is parsed back into a TeamActivity. Only on a non-null result
        // are cached ids refreshed and the create broadcast sent with the local and backend ids.
        return syncEngine.create(
            null,
            dbJson.asJson(newItem),
            dbJson.asSnippetJson(newItem),
            timestamp
        )
            ?.let { dbJson.fromJson(it, TeamActivity::class.java) }
            ?.also { ooi ->
                refreshCachedIds()
                sendCreateBroadcast(ooi.getLocalId(), ooi.backendId)
            }
    }

    public override fun updateBlocking(item: TeamActivity): TeamActivity? {
        val itemId = item.getLocalId() ?: return null  // Only update if the item has a local id
        if (!SyncUtils.isSyncable(item)) return null  // Only update if the item is syncable

        // Only lastModifiedAt is reset; createdAt and the other timestamp fields carry over
        // through the builder.
        val newItem = item.newBuilder()
            .meta(
                item.meta.safeBuilder()
                    .timestamp(
                        item.meta?.timestamp.safeBuilder()
                            .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                            .build()
                    ).build()
            )
            .build()

        // Updates by local id and sends the update broadcast only when the engine returns JSON; a
        // null result gives null without a broadcast.
        return syncEngine.update(
            itemId,
            dbJson.asJson(newItem),
            dbJson.asSnippetJson(newItem)
        )?.let { dbJson.fromJson(it, TeamActivity::class.java) }?.also { ooi ->
            sendUpdateBroadcast(ooi.getLocalId(), ooi.backendId)
        }
    }
}
