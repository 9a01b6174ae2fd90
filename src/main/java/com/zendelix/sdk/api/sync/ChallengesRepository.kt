/*
 * Keeps the user's challenge participations in sync with the server and gives apps signup, leave,
 * lookup and POI check-in calls on top of them. The sync engine drives the overrides: an object
 * created locally becomes a signup call, a delete becomes a leave call, and an update sends only
 * the participant's newlyAchieved entries. signup writes a new local object through
 * syncEngine.create, leave goes through delete, and tryPoiCheckin appends visit entries through
 * syncEngine.update so the next sync uploads them. Ids passed to forceUpdateOnNextSync sit in a
 * locked set until the next fetchAllIds drains it. The generic create and update entry points
 * always throw.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle
import androidx.core.util.Pair
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.chain
import com.zendelix.sdk.transform
import com.zendelix.sdk.transformOptional
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.diff.MergeStrategy
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.ChallengeNewlyAchieved
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.ChallengeProgress
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.utils.TimestampUtils.iso8601Timestamp
import com.zendelix.sdk.utils.extensions.rloc
import com.zendelix.sdk.utils.extensions.safeBuilder
import java.util.concurrent.TimeUnit
import kotlin.Unit

/**
 * A synchronized [Repository] to store [Challenge] objects.
 */
public class ChallengesRepository internal constructor(oa: OAX, syncLogger: Logger) :
    Repository<Challenge>(oa, Repository.Type.CHALLENGES, syncLogger) {

    /**
     * Ids queued by forceUpdateOnNextSync, which may be local or backend ids; guarded by its own
     * monitor because callers and the sync run may touch it from different threads.
     */
    private val forceUpdateIds = mutableSetOf<String>()

    override val objectClass: Class<Challenge> get() {
        return Challenge::class.java
    }

    override fun supportsImages(): Boolean {
        // Challenges does not support images
        return false
    }

    /**
     * Keys are JSON field names of a challenge: images are merged as an array of objects matched
     * by id, while labels, profileBadges and regions are merged as sets.
     */
    override fun mergeStrategies(): Map<String, MergeStrategy> {
        return mapOf(
            "images" to MergeStrategy.ID_OBJECT_ARRAY_MERGE,
            "labels" to MergeStrategy.SET_MERGE,
            "profileBadges" to MergeStrategy.SET_MERGE,
            "regions" to MergeStrategy.SET_MERGE,
        )
    }

    override fun prioritizeLocalDeletesOverRemoteUpdates(): Boolean {
        return true
    }

    override fun allowEmptyIdListFromServer(): Boolean {
        return true
    }

    /**
     * Returns null for every tag and key, so queued objects of this type never produce a sync
     * error here.
     */
    override fun handleQueue(
        syncOrder: SyncEngineQueueStore.Tag,
        key: String,
        objects: List<ObjectNode>
    ): SyncError? {
        // nothing to handle
        return null
    }

    /**
     * Duplicates collapse because the target is a set; the id only takes effect on the next
     * fetchAllIds, which drains it.
     */
    public fun forceUpdateOnNextSync(id: String) {
        synchronized(forceUpdateIds) {
            forceUpdateIds += id
        }
    }

    /**
     * Snapshot and removal run in one synchronized block, so an id added concurrently lands either
     * in this batch or in the next, never in neither. Mapping runs outside the lock, and an
     * unmappable local id is dropped after it has already left the set, so it is not retried.
     * Example: set {L1, B2} where L1 is local and maps to B1 gives {B1, B2}; if L1 has no mapping
     * the result is {B2}.
     */
    private fun extractForceUpdateIds(): Set<String> {
        return synchronized(forceUpdateIds) {
            val ids = forceUpdateIds.toSet() // copy
            forceUpdateIds -= ids
            ids // (local and/or server) ids
        }
            .mapNotNull {
                // Local ids are mapped to their backend ids, unmappable ones are dropped
                if (SyncUtils.isLocalId(it)) syncEngine.mapLocalIdToBackendId(it)
                else it
            }
            .toSet()
    }

    /**
     * Arguments are evaluated left to right, so the force-update set is drained only after the id
     * request has returned, and it is drained whether that request succeeded or not.
     */
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        val result = oa.communityX().synchronization().loadChallengeIds().syncResult()
        return RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this, result, extractForceUpdateIds())
    }

    /**
     * Loads the full challenges for the given backend ids; turning the response into result
     * objects is left to RepositoryHelper.
     */
    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        val result = oa.communityX().synchronization().loadChallenges(ids).syncResult()
        return RepositoryHelper.handleFetchObjectsOoiListResult(this, result)
    }

    /**
     * Only the challenge id is sent, as a signup, so any other local field of a new object is not
     * uploaded here. A missing id fails this object with ContinueWithObjectError(false, ...)
     * without any server call. The recommendation cache is invalidated only when the signup
     * succeeded.
     */
    override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        // With Jackson, path() on an absent field gives a missing node, and asText(null) on a
        // missing or JSON-null node returns the null default.
        val challengeId = json.path("id").asText(null)
            ?: return SyncData(null, ContinueWithObjectError(false, "Challenge does not have an id"))
        val result = oa.communityX().synchronization().signupChallenge(challengeId).syncResult()
        return RepositoryHelper.handleCreateObjectResult(this, null, result)
            .also { if (result.isSuccess) invalidateCachedObjects() }
    }

    /**
     * A delete maps to leaving the challenge; json is not read, and the recommendation cache is
     * cleared only on success.
     */
    override fun deleteObjectOnServer(id: String, json: ObjectNode?): SyncData<DeleteResultObject> {
        val result = oa.communityX().synchronization().leaveChallenge(id).syncResult()
        return RepositoryHelper.handleDeleteObjectResult(this, id, result)
            .also { if (result.isSuccess) invalidateCachedObjects() }
    }

    override fun updateObjectOnServer(
        id: String,
        json: ObjectNode,
        patches: List<SyncPatch>,
        timestamp: String
    ): SyncData<ResultObject> {
        // The stored JSON is turned back into a Challenge so the participant and its progress can
        // be read as typed values.
        val item = dbJson.fromJson(json, Challenge::class.java)

        // An unsyncable challenge fails only this object, and the full JSON is logged next to the
        // message.
        if (!SyncUtils.isSyncable(item)) {
            val message = "${type.identifier}: updateObjectOnServer(id=$id): challenge is not syncable"
            syncLogger.e(TAG, "$message: $json")
            return SyncData(null, ContinueWithObjectError(false, message))
        }

        val challengeParticipant = item.challengeParticipant

        // With nothing new to upload, no request is made; the current local state is returned as a
        // successful result with a null error, so the engine keeps the object unchanged.
        if (challengeParticipant.progress?.newlyAchieved.isNullOrEmpty()) {
            syncLogger.e(
                TAG,
                "${type.identifier}: updateObjectOnServer(id=$id): challenge failed because it has no newlyAchieved: $json"
            )
            val resultObject = ResultObject(
                id,
                dbJson.asJson(item),
                dbJson.asSnippetJson(item),
                item.meta?.timestamp?.lastModifiedAt
            )
            return SyncData(resultObject, null)
        }

        // Only the newlyAchieved list should get synced
        val newlyAchieved = ObjectMappers.getSharedValidatingMapper()
            .convertValue(challengeParticipant.progress.newlyAchieved, ArrayNode::class.java)

        // The newlyAchieved list, converted to an ArrayNode, is sent for the participant id. The
        // participant the server returns replaces the local one, and clearLocalId is applied
        // before serializing. The result keeps the same id that was passed in, with lastModifiedAt
        // taken from the rebuilt challenge's meta.
        val result = oa.communityX().synchronization()
            .updatePoiChallengeProgress(challengeParticipant.id, newlyAchieved)
            .syncResult()
            .map { participant ->
                val challenge = item.newBuilder()
                    .challengeParticipant(participant)
                    .clearLocalId()
                    .build()

                ResultObject(
                    id,
                    dbJson.asJson(challenge),
                    dbJson.asSnippetJson(challenge),
                    challenge.meta?.timestamp?.lastModifiedAt
                )
            }

        // Success and failure of the mapped result are turned into SyncData by RepositoryHelper,
        // which is given the operation name and id.
        return RepositoryHelper.handleResult(
            this,
            "updateObjectOnServer",
            mapOf("id" to id),
            result
        )
    }

    /**
     * Always throws: new objects only come from signup, which builds them from a server challenge.
     */
    override fun newItem(args: Bundle?): Challenge {
        throw UnsupportedOperationException("newItem() is not available for this repository")
    }

    /**
     * Not available for this repository, use [signup] instead.
     *
     * @throws[UnsupportedOperationException]
     */
    override fun create(item: Challenge): BaseRequest<Challenge> {
        syncLogger.e(TAG, "${type.identifier}: create() is not available for this repository")
        throw UnsupportedOperationException("create() is not available for this repository")
    }

    /**
     * Not available for this repository, use [signup] instead.
     *
     * @throws[UnsupportedOperationException]
     */
    override fun createBlocking(item: Challenge): Challenge {
        syncLogger.e(TAG, "${type.identifier}: createBlocking() is not available for this repository")
        throw UnsupportedOperationException("createBlocking() is not available for this repository")
    }

    /**
     * Always throws; local edits of a participation happen through tryPoiCheckin, which writes
     * with syncEngine.update instead.
     */
    override fun update(item: Challenge): BaseRequest<Challenge> {
        syncLogger.e(TAG, "${type.identifier}: update() is not available for this repository")
        throw UnsupportedOperationException("update() is not available for this repository")
    }

    override fun updateBlocking(item: Challenge): Challenge {
        throw UnsupportedOperationException("update() is not available for this repository")
    }

    /**
     * Runs blocking via sync() after a successful server signup or leave, and clears only the
     * cached recommendation ids of type CHALLENGES.
     */
    private fun invalidateCachedObjects() {
        oa.communityX().synchronization().invalidateCachedUserRecommendationIds(UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.CHALLENGES).build()).sync()
    }

    /**
     * Signup (checkin) a challenge.
     *
     * WARNING: Signing up for a challenge might fail if it is already part of the synchronized data set,
     * and [NoResultException] will be thrown!
     *
     * @param[challenge] The challenge to signup
     *
     * @throws[InvalidParameterException,NoResultException]
     */
    public fun signup(challenge: Challenge): BaseRequest<Unit> {
        val backendId = challenge.backendId
        // Bad input returns a failed request instead of throwing, so the caller sees
        // InvalidParameterException when the request runs.
        if (backendId == null || SyncUtils.isLocalId(backendId) || !challenge.isValid) {
            return RequestFactory.createResultRequest(InvalidParameterException("Challenge is local-only or not valid"))
        }

        // The new object carries both the backend id and a freshly generated local id, plus a
        // participant with the same challengeId, the challenge's goal and a signup time of now;
        // that participant is what later marks it for createObjectOnServer.
        val localId = SyncEngine.generateId(type)
        val newChallenge = challenge.newBuilder()
            .id(backendId)
            .localId(localId)
            .challengeParticipant(
                ChallengeParticipant.builder()
                    .challengeId(backendId)
                    .goal(challenge.goal)
                    .signupDateTime(iso8601Timestamp())
                    .build()
            )
            .build()

        syncLogger.d(TAG, "${type.identifier}: Signing-up for challenge with backendId $backendId (localId $localId)")

        // A backend id already held by the sync engine makes the block return null, which
        // transformOptional below turns into NoResultException.
        return oa.util().block {
            if (syncEngine.containsBackendId(backendId)) return@block null

            // Timestamp one second ahead of now
            val lastModifiedAt = iso8601Timestamp(TimeUnit.SECONDS.toMillis(1))
            // The first argument is passed as null. A null result from create also ends as
            // NoResultException; on success the cached ids are refreshed and a create broadcast is
            // sent before the stored JSON is read back.
            val resultObject = syncEngine.create(
                null,
                dbJson.asJson(newChallenge),
                dbJson.asSnippetJson(newChallenge),
                lastModifiedAt
            )

            if (resultObject != null) {
                refreshCachedIds()
                sendCreateBroadcast(localId, backendId)
                dbJson.fromJson(resultObject, Challenge::class.java)
            } else {
                null
            }
        }.transformOptional { result ->
            if (result == null) {
                // Null covers both the already-signed-up case and a failed create; any non-null
                // Challenge is discarded because the request type is Unit.
                val message = "${type.identifier}: signup(): error: createRequest returned null"
                syncLogger.e(TAG, message)
                throw NoResultException(message)
            }
        }
    }

    /**
     * Signup (checkin) a challenge.
     *
     * WARNING: Signing up for a challenge might fail if it is already part of the synchronized data set,
     * and [NoResultException] will be thrown!
     *
     * @param[challengeSnippet] The challenge snippet to signup
     *
     * @throws[InvalidParameterException,NoResultException]
     */
    public fun signup(challengeSnippet: ChallengeSnippet): BaseRequest<Unit> {
        val backendId = challengeSnippet.backendId
        // The same validity checks run again inside signup(challenge) on the loaded object. The
        // load itself uses the snippet's id, not the checked backendId.
        if (backendId == null || SyncUtils.isLocalId(backendId) || !challengeSnippet.isValid) {
            return RequestFactory.createResultRequest(InvalidParameterException("ChallengeSnippet is local-only or not valid"))
        }

        // We need a full Challenge object for the signup,
        // so we have to query the server for it
        return oa.contents().loadChallenge(challengeSnippet.id).chain { challenge ->
            signup(challenge)
        }
    }

    /**
     * Leave (checkout) a challenge.
     *
     * Same as doing a [delete] on this item.
     */
    public fun leave(challenge: Challenge?): BaseRequest<Unit> {
        // delete may return null, which becomes a failed request; otherwise transform with an
        // empty block maps the delete result to Unit.
        return delete(challenge)?.transform { }
            ?: RequestFactory.createResultRequest(InvalidParameterException("delete(item) for challenge returned null"))
    }

    /**
     * Load [ChallengeSnippet] objects from the synchronized local list.
     *
     * @param[query] The [ChallengesRepositoryQuery] object
     * @param[cachingOptions] Optional [CachingOptions] for the lookup
     */
    @JvmOverloads
    public fun loadChallengeSnippets(
        query: ChallengesRepositoryQuery,
        cachingOptions: CachingOptions? = null,
    ): PageableRequest<ChallengeSnippet> {
        // The last lambda reads one block of ids from the synchronized local list through loadIds,
        // using the query narrowed to offset and count. The middle lambda resolves those ids into
        // snippets from the content API, and query.mCount is the page size handed to the pager.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { snippetIds ->
                oa.contents().loadChallengeSnippets(snippetIds, cachingOptions)
            }
        ) { offset, count ->
            loadIds(query.newBlockQuery(offset, count), cachingOptions)
        }
    }

    /**
     * Load [Challenge] objects from the synchronized local list.
     *
     * @param[query] The [ChallengesRepositoryQuery] object
     * @param[cachingOptions] Optional [CachingOptions] for the lookup
     */
    @JvmOverloads
    public fun loadChallenges(
        query: ChallengesRepositoryQuery,
        cachingOptions: CachingOptions? = null,
    ): PageableRequest<Challenge> {
        // Same paging as loadChallengeSnippets, but the ids of each block resolve to full
        // Challenge objects.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            { challengeIds ->
                oa.contents().loadChallenges(challengeIds, cachingOptions)
            }
        ) { offset, count ->
            loadIds(query.newBlockQuery(offset, count), cachingOptions)
        }
    }

    /**
     * Find related challenges for the given [OoiSnippet].
     *
     * @see ChallengesModule.findRelatedChallenges
     */
    public fun findRelatedChallenges(
        ooiSnippet: OoiSnippet,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<Challenge>> {
        val backendId = ooiSnippet.backendId
        // Unlike signup, invalid input here fails with NoResultException rather than
        // InvalidParameterException; valid snippets are handed straight to the community
        // challenges module.
        if (backendId == null || SyncUtils.isLocalId(backendId) || !ooiSnippet.isValid) {
            return RequestFactory.createResultRequest(NoResultException("ooiSnippet is local only or not valid, can't request related challenges"))
        }

        return oa.community().challenges().findRelatedChallenges(backendId, cachingOptions)
    }

    /**
     * Try to register a POI visit (checkin) for active challenge participations.
     *
     * Only challenges that are stored in the synchronized local list will be considered.
     *
     * @param[challengePoisPairs] List of pairs of [Challenge] to [OoiSnippet]s that were visited
     * @param[apiLocation] Current location to report as visited location
     */
    public fun tryPoiCheckin(
        challengePoisPairs: List<Pair<Challenge, List<OoiSnippet>>>?,
        apiLocation: ApiLocation,
    ): BaseRequest<Challenge> {
        // Null and empty input fail early with NoResultException instead of a request that does
        // nothing.
        if (challengePoisPairs.isNullOrEmpty()) {
            return RequestFactory.createResultRequest(NoResultException("tryPoiCheckin: challengePoisPairs are empty or null"))
        }

        // Local-only, id-less or invalid challenges are skipped silently, so only backend ids the
        // server knows go into the lookup.
        val challengeBackendIds = mutableListOf<String>()
        for (pair in challengePoisPairs) {
            val challenge = pair.first
            val backendId = challenge.backendId
            if (backendId == null || SyncUtils.isLocalId(backendId) || !challenge.isValid) continue

            challengeBackendIds += backendId
        }

        // We want to know if we have the given local challenges,
        // otherwise it makes no sense for us to try a poi-checkin

        return oa.util().block {
            // The lookup runs as a blocking request; its result map drives the filtering in the
            // chained step.
            syncEngine.mapBackendIdsToLocalIds(challengeBackendIds)
        }.chain { backendIdToLocalId ->
            val challengesWithRequiredIds = mutableListOf<Pair<Challenge, List<OoiSnippet>>>()
            // Reapplies the same filter. A challenge that already has a local id is used as is;
            // otherwise it is rebuilt with the local id found for its backend id, or dropped when
            // none is found. Example: A has a local id, B's backend id maps to local L, C has no
            // mapping: the list becomes A and B with localId L, and C is dropped.
            for (pair in challengePoisPairs) {
                val challenge = pair.first
                val poiSnippets = pair.second
                val backendId = challenge.backendId
                if (backendId == null || SyncUtils.isLocalId(backendId) || !challenge.isValid) continue
                else if (challenge.getLocalId() != null) {
                    // `challenge` has a localId
                    challengesWithRequiredIds += Pair(challenge, poiSnippets)
                } else {
                    val localId = backendIdToLocalId[backendId]
                    if (localId != null) {
                        // We have a local version of the challenge
                        // -> use its localId
                        val newChallenge = challenge.newBuilder()
                            .id(backendId)
                            .localId(localId)
                            .build()
                        challengesWithRequiredIds += Pair(newChallenge, poiSnippets)
                    }
                }
            }

            // The list may be empty here, for example when none of the challenges is stored
            // locally.
            poiCheckin(challengesWithRequiredIds, apiLocation)
        }
    }

    /**
     * For each challenge, builds one visit entry per POI snippet from its id, raw type and the
     * location's rloc string, and keeps only valid entries. Entries are appended to the
     * participant's progress, creating a progress when there is none, and lastModifiedAt is set to
     * now. The result is written locally with syncEngine.update and an update broadcast; the next
     * sync uploads it through updateObjectOnServer.
     */
    private fun poiCheckin(
        challengePoisPairs: List<Pair<Challenge, List<OoiSnippet>>>,
        location: ApiLocation
    ): BaseRequest<Challenge> {
        val updateRequests = challengePoisPairs
            .mapNotNull { pair ->
                val challenge = pair.first
                val poiSnippets = pair.second
                // Holds the new visit entries, or null when no snippet yields a valid entry, which
                // skips this challenge entirely.
                val challengeParticipant = poiSnippets
                    .map { snippet ->
                        ChallengeNewlyAchieved.builder()
                            .id(snippet.id)
                            .type(snippet.type.mRawValue)
                            .visitedLocation(location.rloc.toString())
                            .build()
                    }
                    .filter { it.isValid }
                    .takeIf { it.isNotEmpty() }

                if (challengeParticipant != null) {
                    // Great, we'll have some new participant data for this challenge!

                    val newChallengeParticipant = challenge
                        .challengeParticipant.newBuilder()
                        .progress(
                            (challenge.challengeParticipant.progress?.newBuilder() ?: ChallengeProgress.builder())
                                .addToNewlyAchieved(challengeParticipant)
                                .build()
                        )
                        .build()

                    val newChallenge = challenge.newBuilder()
                        .meta(
                            challenge.meta.safeBuilder()
                                .timestamp(
                                    challenge.meta.timestamp.safeBuilder()
                                        .lastModifiedAt(iso8601Timestamp())
                                        .build()
                                )
                                .build()
                        )
                        .challengeParticipant(newChallengeParticipant)
                        .build()

                    // A challenge without a local id yields null here and is dropped by
                    // mapNotNull, so it gets no request. Inside the block, a null from update or
                    // from conversion makes the request produce null and sends no broadcast.
                    newChallenge.getLocalId()?.let { localId ->
                        oa.util().block {
                            syncEngine.update(
                                localId,
                                dbJson.asJson(newChallenge),
                                dbJson.asSnippetJson(newChallenge)
                            )?.let {
                                dbJson.fromJson(it, Challenge::class.java)
                            }?.also {
                                sendUpdateBroadcast(it.getLocalId(), it.backendId)
                            }
                        }
                    }
                } else {
                    // No new data for this challenge
                    null
                }
            }

        // Only the first result of the iterated requests is returned, or null when that list is
        // null or empty; later updated challenges are still saved locally.
        return oa.util().iterativeResults(updateRequests)
            .transformOptional {
                it?.getOrNull(0)
            }
    }
}

/**
 * File-level tag shared by every log call of the repository, taken from the class's simple name.
 */
private val TAG = ChallengesRepository::class.java.simpleName
