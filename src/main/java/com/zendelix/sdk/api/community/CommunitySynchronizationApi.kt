/*
 * Builds token-carrying requests for the signed-in user's own data: loading, creating, updating
 * and deleting contents; joining and leaving groups, activities and challenges; starring baskets;
 * listing synchronizable IDs and timestamps; and refreshing cached entries. Most public methods
 * call RequestFactory.createSessionBasedRequest and, inside its callback, pass session.token into
 * RequestFactory.createHeaders for an okhttp3 Request built by one of the private create...Request
 * helpers near the end. That request goes, with a Jackson TypeReference and caching options, to
 * the inherited createBaseRequest, which yields a list. Single-object results are then narrowed by
 * RequestFactory.createSingleResultRequest. Full content loads are instead delegated to the
 * contents module after mutate adds the token headers and an optional edit flag, while the
 * invalidate methods call mutate with an UPDATE caching policy and no session.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseAnswer
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.Constants
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.modules.community.CommunitySynchronizationModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.contentreach.ContentReachAspect
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.ConnectedAccount
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.sdk.mutate
import com.zendelix.sdk.transform

import okhttp3.Request

/**
 * Implements CommunitySynchronizationModule on top of BaseApi, whose inherited members
 * (createBaseRequest, getBaseUriBuilder and the createHttpGet/Post/Put/Delete helpers) every
 * request path here relies on; the internal constructor means instances can only be created from
 * inside the same Kotlin module.
 */
class CommunitySynchronizationApi internal constructor(
    oa: OABase,
    configuration: Configuration,
) : BaseApi(
    oa,
    configuration,
), CommunitySynchronizationModule {

    /**
     * A getter rather than a stored value, so each access builds a fresh CachingOptions with the
     * UPDATE policy and a maxStale of -1; most requests in this class use it, and the invalidate
     * methods near the end build the same settings themselves.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build()

    /**
     * Uses the two-argument loadOoisWithToken overload, which always sets editable to true, so the
     * contents module is called with the query parameter edit=true added to every request it sends
     * for these IDs.
     */
    override fun loadBaskets(ids: List<String>): BaseRequest<List<Basket>> {
        return loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadBaskets(idList)
        }
    }

    /**
     * Sends a GET to sync/user/profile under the base URI; createBaseRequest yields a list of
     * User, and the single-result wrapper narrows it to the one User the caller receives.
     */
    override fun loadProfile(): BaseRequest<User> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createLoadProfileRequest(session.token),
                    object : TypeReference<ContentsAnswer<User>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Passes editable=false, so the parameter map stays empty and only the token headers set this
     * apart from a plain snippet load through the contents module.
     */
    override fun loadOoiSnippets(ids: List<String>): BaseRequest<List<OoiSnippet>> {
        return loadOoisWithToken(false, ids) { contentsModule, idList ->
            contentsModule.loadOoiSnippets(idList)
        }
    }

    /**
     * Also non-editable, like the snippet loader above; the contents module chooses the concrete
     * detailed type for each ID.
     */
    override fun loadOois(ids: List<String>): BaseRequest<List<OoiDetailed>> {
        return loadOoisWithToken(false, ids) { contentsModule, idList ->
            contentsModule.loadOois(idList)
        }
    }

    /**
     * Editable load: the edit=true parameter is added before the contents module builds its POI
     * requests.
     */
    override fun loadPois(ids: List<String>): BaseRequest<List<Poi>> {
        return loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadPois(idList)
        }
    }

    override fun loadTracks(ids: List<String>): BaseRequest<List<Track>> {
        return loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadTracks(idList)
        }
    }

    override fun loadTours(ids: List<String>): BaseRequest<List<Tour>> {
        return loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadTours(idList)
        }
    }

    /**
     * Social groups are loaded without the edit flag, unlike tracks, tours and POIs above it.
     */
    override fun loadSocialGroups(ids: List<String>): BaseRequest<List<SocialGroup>> {
        return loadOoisWithToken(false, ids) { contentsModule, idList ->
            contentsModule.loadSocialGroups(idList)
        }
    }

    /**
     * Team activities are also loaded without the edit flag.
     */
    override fun loadTeamActivities(ids: List<String>): BaseRequest<List<TeamActivity>> {
        return loadOoisWithToken(false, ids) { contentsModule, idList ->
            contentsModule.loadTeamActivities(idList)
        }
    }

    /**
     * Editable load of challenges through the contents module.
     */
    override fun loadChallenges(ids: List<String>): BaseRequest<List<Challenge>> {
        return loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadChallenges(idList)
        }
    }

    /**
     * Sends a POST with no body to challenge/<id>/signup and narrows the answer to the single
     * Challenge it returns.
     */
    override fun signupChallenge(id: String): BaseRequest<Challenge> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSignupChallengeRequest(id, session.token),
                    object : TypeReference<ContentsAnswer<Challenge>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Sends a DELETE to challenge/<id>/leave; the answer is typed as Unit, so the caller gets no
     * payload back, only completion or failure.
     */
    override fun leaveChallenge(id: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createLeaveChallengeRequest(id, session.token),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Sends newlyAchievedPoisAsJson unchanged as the PUT body to
     * challenge/<challengeParticipantId>/checkPois and asks for the verbose display, so the
     * updated ChallengeParticipant comes back in full.
     */
    override fun updatePoiChallengeProgress(
        challengeParticipantId: String,
        newlyAchievedPoisAsJson: ArrayNode,
    ): BaseRequest<ChallengeParticipant> {
        // Unlike most methods here, this one passes null as the caching options instead of
        // defaultCachingOptions.
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createUpdatePoiChallengeProgressRequest(
                        challengeParticipantId,
                        newlyAchievedPoisAsJson,
                        session.token,
                    ),
                    object : TypeReference<ContentsAnswer<ChallengeParticipant>>() {},
                    null,
                ),
            )
        }
    }

    /**
     * Editable load of comments; the ID list is handed to the contents module unchanged.
     */
    override fun loadComments(ids: List<String>): BaseRequest<List<Comment>> {
        return loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadComments(idList)
        }
    }

    override fun loadConditions(ids: List<String>): BaseRequest<List<Condition>> {
        return loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadConditions(idList)
        }
    }

    override fun loadGastronomies(ids: List<String>): BaseRequest<List<Gastronomy>> {
        return loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadGastronomies(idList)
        }
    }

    override fun loadImages(ids: List<String>): BaseRequest<List<Image>> {
        return loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadImages(idList)
        }
    }

    /**
     * Uses the caller's cachingOptions instead of the default and skips the single-result wrapper,
     * so every connected account comes back as a list parsed through ConnectedAccountsAnswer.
     */
    override fun loadConnectedAccounts(cachingOptions: CachingOptions): BaseRequest<List<ConnectedAccount>> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            createBaseRequest(
                createConnectedAccountsRequest(session.token),
                object : TypeReference<ConnectedAccountsAnswer>() {},
                cachingOptions,
            )
        }
    }

    /**
     * Each typed delete from here down to deleteBasket forwards to deleteContentRequest with its
     * OoiType, giving a DELETE to <type raw value>/<id>; deleteTrack("t1") therefore targets the
     * track type segment followed by t1.
     */
    override fun deleteTrack(id: String): BaseRequest<Unit> {
        return deleteContentRequest(OoiType.TRACK, id)
    }

    override fun deleteTour(id: String): BaseRequest<Unit> {
        return deleteContentRequest(OoiType.TOUR, id)
    }

    override fun deleteSocialGroup(id: String): BaseRequest<Unit> {
        return deleteContentRequest(OoiType.SOCIAL_GROUP, id)
    }

    override fun deleteTeamActivity(id: String): BaseRequest<Unit> {
        return deleteContentRequest(OoiType.TEAM_ACTIVITY, id)
    }

    override fun deletePoi(id: String): BaseRequest<Unit> {
        return deleteContentRequest(OoiType.POI, id)
    }

    override fun deleteComment(id: String): BaseRequest<Unit> {
        return deleteContentRequest(OoiType.COMMENT, id)
    }

    override fun deleteCondition(id: String): BaseRequest<Unit> {
        return deleteContentRequest(OoiType.CONDITION, id)
    }

    override fun deleteGastronomy(id: String): BaseRequest<Unit> {
        return deleteContentRequest(OoiType.GASTRONOMY, id)
    }

    override fun deleteBasket(id: String): BaseRequest<Unit> {
        return deleteContentRequest(OoiType.BASKET, id)
    }

    /**
     * Images are not deleted through the type-based path; this builds DELETE
     * media/images/<imageId> instead.
     */
    override fun deleteImage(imageId: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createDeleteImageRequest(imageId, session.token),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Each create method from here to createBasket sends the JSON object unchanged as the POST
     * body to the path for its OoiType, then narrows the answer to the one created object.
     */
    override fun createTrack(json: ObjectNode): BaseRequest<Track> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(OoiType.TRACK, json, session.token),
                    object : TypeReference<ContentsAnswer<Track>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    override fun createTour(json: ObjectNode): BaseRequest<Tour> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(OoiType.TOUR, json, session.token),
                    object : TypeReference<ContentsAnswer<Tour>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    override fun createSocialGroup(json: ObjectNode): BaseRequest<SocialGroup> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(OoiType.SOCIAL_GROUP, json, session.token),
                    object : TypeReference<ContentsAnswer<SocialGroup>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    override fun createTeamActivity(json: ObjectNode): BaseRequest<TeamActivity> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(OoiType.TEAM_ACTIVITY, json, session.token),
                    object : TypeReference<ContentsAnswer<TeamActivity>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    override fun createPoi(json: ObjectNode): BaseRequest<Poi> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(OoiType.POI, json, session.token),
                    object : TypeReference<ContentsAnswer<Poi>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    override fun createComment(json: ObjectNode): BaseRequest<Comment> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(OoiType.COMMENT, json, session.token),
                    object : TypeReference<ContentsAnswer<Comment>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    override fun createCondition(json: ObjectNode): BaseRequest<Condition> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(OoiType.CONDITION, json, session.token),
                    object : TypeReference<ContentsAnswer<Condition>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    override fun createGastronomy(json: ObjectNode): BaseRequest<Gastronomy> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(OoiType.GASTRONOMY, json, session.token),
                    object : TypeReference<ContentsAnswer<Gastronomy>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    override fun createBasket(json: ObjectNode): BaseRequest<Basket> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(OoiType.BASKET, json, session.token),
                    object : TypeReference<ContentsAnswer<Basket>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Images are posted to media/images, and the helper wraps the single JSON object in a
     * one-element array before sending it.
     */
    override fun createImage(json: ObjectNode): BaseRequest<Image> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostImageRequest(json, session.token),
                    object : TypeReference<ContentsAnswer<Image>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Posts to <ooiId>/media/documents and leaves out the single-result wrapper, so the caller
     * receives the whole list of Document objects in the answer.
     */
    override fun createDocument(ooiId: String, json: ObjectNode): BaseRequest<List<Document>> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            createBaseRequest(
                createPostDocumentRequest(ooiId, json, session.token),
                object : TypeReference<ContentsAnswer<Document>>() {},
                defaultCachingOptions,
            )
        }
    }

    /**
     * Each update method from here to updateBasket sends a PUT with the unwrapped JSON body to
     * <type raw value>/<id> and returns the single updated object.
     */
    override fun updateTrack(id: String, json: ObjectNode): BaseRequest<Track> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(OoiType.TRACK, id, json, session.token),
                    object : TypeReference<ContentsAnswer<Track>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    override fun updateTour(id: String, json: ObjectNode): BaseRequest<Tour> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(OoiType.TOUR, id, json, session.token),
                    object : TypeReference<ContentsAnswer<Tour>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    override fun updateSocialGroup(id: String, json: ObjectNode): BaseRequest<SocialGroup> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(OoiType.SOCIAL_GROUP, id, json, session.token),
                    object : TypeReference<ContentsAnswer<SocialGroup>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    override fun updateTeamActivity(id: String, json: ObjectNode): BaseRequest<TeamActivity> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(OoiType.TEAM_ACTIVITY, id, json, session.token),
                    object : TypeReference<ContentsAnswer<TeamActivity>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    override fun updatePoi(id: String, json: ObjectNode): BaseRequest<Poi> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(OoiType.POI, id, json, session.token),
                    object : TypeReference<ContentsAnswer<Poi>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    override fun updateComment(id: String, json: ObjectNode): BaseRequest<Comment> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(OoiType.COMMENT, id, json, session.token),
                    object : TypeReference<ContentsAnswer<Comment>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    override fun updateCondition(id: String, json: ObjectNode): BaseRequest<Condition> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(OoiType.CONDITION, id, json, session.token),
                    object : TypeReference<ContentsAnswer<Condition>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    override fun updateGastronomy(id: String, json: ObjectNode): BaseRequest<Gastronomy> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(OoiType.GASTRONOMY, id, json, session.token),
                    object : TypeReference<ContentsAnswer<Gastronomy>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    override fun updateBasket(id: String, json: ObjectNode): BaseRequest<Basket> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(OoiType.BASKET, id, json, session.token),
                    object : TypeReference<ContentsAnswer<Basket>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Updates go to media/images/<imageId>, and the JSON object is wrapped in a one-element array
     * just as it is for createImage.
     */
    override fun updateImage(imageId: String, json: ObjectNode): BaseRequest<Image> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutImageRequest(imageId, json, session.token),
                    object : TypeReference<ContentsAnswer<Image>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Splits the IDs into chunks, builds one GET per chunk and hands all of them to
     * createBaseRequest, which returns one BaseRequest whose result is a single list of offline
     * maps.
     */
    override fun loadOfflineMaps(ids: List<String>): BaseRequest<List<OfflineMap>> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            val requests = ArrayList<okhttp3.Request>()
            // Each chunk's size is limited by the snippet block size from Constants, and each
            // chunk's IDs are comma-joined into the last path segment of
            // user/profile/offlinemap/<ids>.
            for (array in CollectionUtils.splitBy(ids, Constants.ooiRequestBlockSize(DisplayOption.SNIPPET))) {
                requests.add(createLoadOfflineMapsRequest(array, session.token))
            }

            // The list overload of createBaseRequest is used here, so the caller sees one request
            // even when several HTTP calls are needed.
            createBaseRequest(requests, object : TypeReference<ContentsAnswer<OfflineMap>>() {}, defaultCachingOptions)
        }
    }

    override fun createOfflineMap(json: ObjectNode): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostOfflineMapRequest(json, session.token),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Sends a DELETE to user/profile/offlinemap/<id>; the result is typed as Unit.
     */
    override fun deleteOfflineMap(id: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createDeleteOfflineMapRequest(id, session.token),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Sends a PUT to user/profile/offlinemap with no ID in the path; the JSON object travels
     * inside a one-element array.
     */
    override fun updateOfflineMap(json: ObjectNode): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutOfflineMapRequest(json, session.token),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Sends the JSON object unchanged as a PUT body to user/profile and returns the User from the
     * answer.
     */
    override fun updateProfile(json: ObjectNode): BaseRequest<User> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutProfileRequest(json, session.token),
                    object : TypeReference<ContentsAnswer<User>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Sends POST <team activity type>/<id>/participate?action=join; the team activity
     * participation methods below differ only in the action value and in whether participantIds is
     * sent.
     */
    override fun joinTeamActivity(id: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createTeamActivityParticipateRequest(OoiType.TEAM_ACTIVITY, id, "join", session.token),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * The action value for leaving a team activity is remove, not leave.
     */
    override fun leaveTeamActivity(id: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createTeamActivityParticipateRequest(OoiType.TEAM_ACTIVITY, id, "remove", session.token),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * The action value is request, which goes to the same participate endpoint.
     */
    override fun requestToJoinTeamActivity(id: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createTeamActivityParticipateRequest(OoiType.TEAM_ACTIVITY, id, "request", session.token),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * participantIds is joined with commas into one query value, so listOf("u1", "u2") is sent as
     * participantIds=u1,u2.
     */
    override fun inviteToTeamActivity(id: String, participantIds: List<String>): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createTeamActivityParticipateRequest(
                        OoiType.TEAM_ACTIVITY,
                        id,
                        "invite",
                        session.token,
                        participantIds,
                    ),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Sends action=accept without participantIds; acceptJoinRequestToTeamActivity sends the same
     * action with participantIds, so that parameter is the only difference between the two
     * requests.
     */
    override fun acceptInvitationToTeamActivity(id: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createTeamActivityParticipateRequest(OoiType.TEAM_ACTIVITY, id, "accept", session.token),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Sends action=reject without participantIds; the join-request rejection below adds them.
     */
    override fun rejectInvitationToTeamActivity(id: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createTeamActivityParticipateRequest(OoiType.TEAM_ACTIVITY, id, "reject", session.token),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Same accept action as acceptInvitationToTeamActivity, but participantIds names the
     * requesters being accepted.
     */
    override fun acceptJoinRequestToTeamActivity(id: String, participantIds: List<String>): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createTeamActivityParticipateRequest(
                        OoiType.TEAM_ACTIVITY,
                        id,
                        "accept",
                        session.token,
                        participantIds,
                    ),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Same reject action as rejectInvitationToTeamActivity, with the comma-joined participantIds
     * added.
     */
    override fun rejectJoinRequestToTeamActivity(id: String, participantIds: List<String>): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createTeamActivityParticipateRequest(
                        OoiType.TEAM_ACTIVITY,
                        id,
                        "reject",
                        session.token,
                        participantIds,
                    ),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * The social group methods from here to rejectInvitationToSocialGroup go through
     * createSocialGroupParticipateRequest, which sends its POST with no body, while the team
     * activity helper sends "[]".
     */
    override fun requestAccessToSocialGroup(groupId: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSocialGroupParticipateRequest(OoiType.SOCIAL_GROUP, groupId, "request", session.token),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    override fun joinSocialGroup(id: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSocialGroupParticipateRequest(OoiType.SOCIAL_GROUP, id, "join", session.token),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * As for team activities, leaving a social group uses the action value remove.
     */
    override fun leaveSocialGroup(id: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSocialGroupParticipateRequest(OoiType.SOCIAL_GROUP, id, "remove", session.token),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Comma-joins participantIds into one query value, exactly as the team activity invite does.
     */
    override fun inviteToSocialGroup(groupId: String, participantIds: List<String>): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSocialGroupParticipateRequest(
                        OoiType.SOCIAL_GROUP,
                        groupId,
                        "invite",
                        session.token,
                        participantIds,
                    ),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Accepting an invitation sends action=accept with no participant list.
     */
    override fun acceptInvitationToSocialGroup(id: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSocialGroupParticipateRequest(OoiType.SOCIAL_GROUP, id, "accept", session.token),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    override fun rejectInvitationToSocialGroup(groupId: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSocialGroupParticipateRequest(OoiType.SOCIAL_GROUP, groupId, "reject", session.token),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Sends a POST with no body to list/<id>/star; the answer is narrowed to a single
     * IdListAnswer.
     */
    override fun starBasket(id: String): BaseRequest<IdListAnswer> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createStarBasketRequest(id, session.token),
                    object : TypeReference<ContentsAnswer<IdListAnswer>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Same list/<id>/star path as starBasket, but with DELETE, and the same IdListAnswer result
     * type.
     */
    override fun unstarBasket(id: String): BaseRequest<IdListAnswer> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createUnstarBasketRequest(id, session.token),
                    object : TypeReference<ContentsAnswer<IdListAnswer>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Sends a GET to tour/<id>/sendToConnectedAccounts with a fixed key query value, and passes
     * null caching options rather than the default.
     */
    override fun sendTourToConnectedAccounts(id: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSendToConnectedAccountsRequest(session.token, id),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    null,
                ),
            )
        }
    }

    /**
     * Uses the optional-session variant, so this runs both when a user is signed in and when not;
     * only the headers and parameters given to the content reach module differ.
     */
    override fun track(aspects: List<ContentReachAspect>): BaseRequest<Unit> {
        return RequestFactory.createOptionalSessionBasedRequest(oa) { session ->
            if (session != null) {
                // With a session, token headers and an empty mutable parameter map are passed to
                // mutate, so the tracking call is sent with the user's token.
                oa.contentReach().mutate(
                    RequestFactory.createHeaders(session.token),
                    mutableMapOf<String, String>(),
                    defaultCachingOptions,
                    true,
                ).track(aspects)
            } else {
                // Without a session, both headers and parameters are null, and the same aspects
                // are tracked with no user token.
                oa.contentReach().mutate(null, null, defaultCachingOptions, true).track(aspects)
            }
        }
    }

    /**
     * The social ID lists go to sync/user/social with the type value, so this asks for
     * type=following with count=35000.
     */
    override fun loadFollowingIds(): BaseRequest<IdListAnswer> {
        return loadSocialIds("following")
    }

    override fun loadFollowerIds(): BaseRequest<IdListAnswer> {
        return loadSocialIds("followers")
    }

    override fun loadBlockingIds(): BaseRequest<IdListAnswer> {
        return loadSocialIds("blocking")
    }

    override fun loadBlockerIds(): BaseRequest<IdListAnswer> {
        return loadSocialIds("blockers")
    }

    /**
     * The content ID lists go to sync/user/content with the OoiType's raw value as type; the
     * methods below differ only in that value.
     */
    override fun loadBasketIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.BASKET)
    }

    override fun loadChallengeIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.CHALLENGE)
    }

    override fun loadCommentIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.COMMENT)
    }

    override fun loadConditionIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.CONDITION)
    }

    override fun loadGastronomyIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.GASTRONOMY)
    }

    override fun loadImageIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.IMAGE)
    }

    /**
     * Offline maps, plans, purchases, routes and starred baskets pass their type as a plain string
     * through the private String overload instead of an OoiType.
     */
    override fun loadOfflineMapIds(): BaseRequest<IdListAnswer> {
        return loadContentIds("offlinemap")
    }

    override fun loadPlanIds(): BaseRequest<IdListAnswer> {
        return loadContentIds("plan")
    }

    override fun loadPoiIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.POI)
    }

    override fun loadPurchaseIds(): BaseRequest<IdListAnswer> {
        return loadContentIds("purchase")
    }

    override fun loadRouteIds(): BaseRequest<IdListAnswer> {
        return loadContentIds("route")
    }

    override fun loadSocialGroupIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.SOCIAL_GROUP)
    }

    /**
     * The type value starred lists the IDs of baskets the user has starred, as opposed to the
     * user's own baskets from loadBasketIds.
     */
    override fun loadStarredBasketIds(): BaseRequest<IdListAnswer> {
        return loadContentIds("starred")
    }

    override fun loadTeamActivityIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.TEAM_ACTIVITY)
    }

    override fun loadTourIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.TOUR)
    }

    override fun loadTrackIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.TRACK)
    }

    /**
     * Splits the IDs into chunks of at most 100, builds one GET per chunk and repackages the
     * combined IdObject list as an IdListAnswer.
     */
    override fun loadTimestamps(ids: List<String>): BaseRequest<IdListAnswer> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            val requests = ArrayList<okhttp3.Request>()
            // Each chunk becomes sync/ooi/content/<ids>, with the chunk's IDs comma-joined into
            // the last path segment.
            for (array in CollectionUtils.splitBy(ids, 100)) {
                requests.add(createLoadTimestampsRequest(array, session.token))
            }

            // The list overload of createBaseRequest is used, so all chunks are parsed as IdObject
            // items into one result list.
            val request = createBaseRequest(
                requests,
                object : TypeReference<ContentsAnswer<IdObject>>() {},
                defaultCachingOptions,
            )
            // transform wraps that list in an IdListAnswer whose third argument is the list size
            // and fourth is 0, so 250 returned IDs give a size of 250.
            request.transform {
                IdListAnswer(it, null, it.size, 0, null)
            }
        }
    }

    /**
     * Sends a GET to sync/user/slice and narrows the answer to one IdListAnswer.
     */
    override fun loadProfileTimestamp(): BaseRequest<IdListAnswer> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createLoadProfileTimestampRequest(session.token),
                    object : TypeReference<ContentsAnswer<IdListAnswer>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Not session-based: the contents module is mutated with null headers and parameters and a
     * locally built UPDATE caching policy before loading the OOI again.
     */
    override fun invalidateCachedOoi(ooiId: String): BaseRequest<OoiDetailed> {
        val cachingOptions = CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build()
        return oa.contents().mutate(null, null, cachingOptions, true).loadOoi(ooiId)
    }

    /**
     * Same refresh as invalidateCachedOoi, but passes the known OoiType on to the contents
     * module's loadOoi.
     */
    override fun invalidateCachedOoiWithType(ooiId: String, ooiType: OoiType): BaseRequest<OoiDetailed> {
        val cachingOptions = CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build()
        return oa.contents().mutate(null, null, cachingOptions, true).loadOoi(ooiId, ooiType)
    }

    /**
     * Copies relatedQuery through newBuilder and sets count to the snippet block size and
     * startIndex to 0, so the refresh covers only the first block of related IDs; the caller's
     * query object is left unchanged.
     */
    override fun invalidateCachedRelatedContentIds(
        ooiId: String,
        relatedQuery: RelatedQuery,
    ): BaseRequest<IdListResponse> {
        val cachingOptions = CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build()
        return oa.contents().related().mutate(null, null, cachingOptions, true).findIds(
            relatedQuery
                .newBuilder()
                .count(Constants.ooiRequestBlockSize(DisplayOption.SNIPPET))
                .startIndex(0)
                .build(),
        )
    }

    /**
     * Applies the same first-block count and start index to the recommendations query and
     * refreshes the IDs through the community recommendations module with UPDATE caching.
     */
    override fun invalidateCachedUserRecommendationIds(
        recommendationsQuery: UserRecommendationsQuery,
    ): BaseRequest<IdListResponse> {
        val cachingOptions = CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build()
        return oa.community().recommendations().mutate(null, null, cachingOptions, true).findIds(
            recommendationsQuery
                .newBuilder()
                .count(Constants.ooiRequestBlockSize(DisplayOption.SNIPPET))
                .startIndex(0)
                .build(),
        )
    }

    /**
     * Loads the IDs of the current user's items from 'sync/user/<path>', filtered by [type].
     */
    private fun loadIds(path: String, type: String): BaseRequest<IdListAnswer> {
        // The answer is narrowed to one IdListAnswer; the URL is built by createLoadIdsRequest,
        // which also adds the fixed count limit.
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createLoadIdsRequest(path, type, session.token),
                    object : TypeReference<ContentsAnswer<IdListAnswer>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Public entry that converts the OoiType to its raw value and defers to the String overload,
     * so both paths build identical requests.
     */
    fun loadContentIds(type: OoiType): BaseRequest<IdListAnswer> {
        return loadContentIds(type.mRawValue)
    }

    /**
     * Fixes the path segment to content; the type string is passed through unchecked.
     */
    private fun loadContentIds(type: String): BaseRequest<IdListAnswer> {
        return loadIds("content", type)
    }

    /**
     * Fixes the path segment to social, used by the following, followers, blocking and blockers
     * loaders.
     */
    private fun loadSocialIds(type: String): BaseRequest<IdListAnswer> {
        return loadIds("social", type)
    }

    /**
     * Shared by all typed delete methods; builds DELETE <type raw value>/<id> with token headers
     * and narrows the answer to Unit.
     */
    fun deleteContentRequest(type: OoiType, id: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createDeleteContentRequest(type, id, session.token),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }

    /**
     * Loads the contents with the user's token, requesting editable versions.
     */
    internal fun <T> loadOoisWithToken(
        ids: List<String>,
        provider: OoiRequestProvider<T>,
    ): BaseRequest<List<T>> {
        // Always passes editable=true, so the loaders that call this overload always get the
        // edit=true parameter.
        return loadOoisWithToken(true, ids, provider)
    }

    /**
     * Builds a contents module instance carrying the session's token headers, the optional edit
     * flag and the default caching options, then lets provider choose which load to run on it for
     * the given IDs.
     */
    private fun <T> loadOoisWithToken(
        editable: Boolean,
        ids: List<String>,
        provider: OoiRequestProvider<T>,
    ): BaseRequest<List<T>> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            val parameters = HashMap<String, String>()
            // When editable is false the map stays empty, so no edit parameter is sent at all,
            // rather than edit=false.
            if (editable) {
                parameters["edit"] = "true"
            }
            // The provider receives the already reconfigured module, so each load inside it
            // carries the same headers, parameters and caching options.
            provider.provideRequest(
                oa.contents().mutate(
                    RequestFactory.createHeaders(session.token),
                    parameters,
                    defaultCachingOptions,
                    true,
                ),
                ids,
            )
        }
    }

    /**
     * Builds DELETE <type raw value>/<id> under the base URI with the token headers; no request
     * body is given.
     */
    private fun createDeleteContentRequest(
        type: OoiType,
        id: String,
        userToken: String,
    ): okhttp3.Request {
        return createHttpDelete(
            getBaseUriBuilder()
                .appendPath(type.mRawValue)
                .appendPath(id),
            RequestFactory.createHeaders(userToken),
        )
    }

    /**
     * Builds POST <type raw value> with the JSON object as the body, unwrapped, unlike the image,
     * document and offline map helpers.
     */
    fun createPostContentRequest(
        type: OoiType,
        json: ObjectNode,
        userToken: String,
    ): okhttp3.Request {
        return createHttpPost(
            getBaseUriBuilder()
                .appendPath(type.mRawValue),
            RequestFactory.createHeaders(userToken),
            json,
        )
    }

    /**
     * Creates the request for posting a new image with the [imageJson].
     */
    private fun createPostImageRequest(
        imageJson: ObjectNode,
        userToken: String,
    ): okhttp3.Request {
        // Wraps imageJson in a fresh one-element array from the shared mapper, so the POST body to
        // media/images is [imageJson].
        return createHttpPost(
            getBaseUriBuilder()
                .appendPath("media")
                .appendPath("images"),
            RequestFactory.createHeaders(userToken),
            ObjectMappers.getSharedMapper().createArrayNode().add(imageJson),
        )
    }

    /**
     * Creates the request for posting a new document with the [documentJson].
     */
    private fun createPostDocumentRequest(
        ooiId: String,
        documentJson: ObjectNode,
        userToken: String,
    ): okhttp3.Request {
        // Path is <ooiId>/media/documents, with the document ID segment placed directly under the
        // base URI.
        return createHttpPost(
            getBaseUriBuilder()
                .appendPath(ooiId)
                .appendPath("media")
                .appendPath("documents"),
            RequestFactory.createHeaders(userToken),
            // The endpoint expects an array, so the single document is wrapped in one
            ObjectMappers.getSharedMapper().createArrayNode().add(documentJson),
        )
    }

    /**
     * Creates the request for putting updates to an image with the provided [imageId] .
     */
    private fun createPutImageRequest(
        imageId: String,
        imageJson: ObjectNode,
        userToken: String,
    ): okhttp3.Request {
        // Like the image POST, the PUT body to media/images/<imageId> is a one-element array
        // holding imageJson.
        return createHttpPut(
            getBaseUriBuilder()
                .appendPath("media")
                .appendPath("images")
                .appendPath(imageId),
            RequestFactory.createHeaders(userToken),
            ObjectMappers.getSharedMapper().createArrayNode().add(imageJson),
        )
    }

    /**
     * Create request to delete an image with the provided [imageId].
     */
    private fun createDeleteImageRequest(
        imageId: String,
        userToken: String,
    ): okhttp3.Request {
        // Builds DELETE media/images/<imageId> with no body.
        return createHttpDelete(
            getBaseUriBuilder()
                .appendPath("media")
                .appendPath("images")
                .appendPath(imageId),
            RequestFactory.createHeaders(userToken),
        )
    }

    /**
     * Builds PUT <type raw value>/<id> with the unwrapped JSON object as the body; the update
     * methods for all typed contents except images use it.
     */
    fun createPutContentRequest(
        type: OoiType,
        id: String,
        json: ObjectNode,
        userToken: String,
    ): okhttp3.Request {
        return createHttpPut(
            getBaseUriBuilder()
                .appendPath(type.mRawValue)
                .appendPath(id),
            RequestFactory.createHeaders(userToken),
            json,
        )
    }

    /**
     * Builds POST <type>/<socialGroupId>/participate with the action as a query parameter and no
     * request body.
     */
    private fun createSocialGroupParticipateRequest(
        type: OoiType,
        socialGroupId: String,
        action: String,
        userToken: String,
        participantIds: List<String>? = null,
    ): okhttp3.Request {
        val builder = getBaseUriBuilder()
            .appendPath(type.mRawValue)
            .appendPath(socialGroupId)
            .appendPath("participate")
        builder.appendQueryParameter("action", action)
        // A null list leaves participantIds out entirely, while an empty list still adds the
        // parameter with an empty value, because joinToString on no items yields an empty string.
        if (participantIds != null) {
            builder.appendQueryParameter("participantIds", participantIds.joinToString(","))
        }
        return createHttpPost(
            builder,
            RequestFactory.createHeaders(userToken),
        )
    }

    /**
     * Same path and query rules as the social group helper, but the POST is sent with the literal
     * body "[]".
     */
    private fun createTeamActivityParticipateRequest(
        type: OoiType,
        id: String,
        action: String,
        userToken: String,
        participantIds: List<String>? = null,
    ): okhttp3.Request {
        val builder = getBaseUriBuilder()
            .appendPath(type.mRawValue)
            .appendPath(id)
            .appendPath("participate")
        builder.appendQueryParameter("action", action)
        if (participantIds != null) {
            builder.appendQueryParameter("participantIds", participantIds.joinToString(","))
        }
        // The "[]" string is passed as the body argument here; the social group helper passes no
        // body at all.
        return createHttpPost(
            builder,
            RequestFactory.createHeaders(userToken),
            "[]",
        )
    }

    /**
     * Builds GET sync/user/<path>?type=<type>&count=35000, so one request asks for up to
     * ID_REQUEST_MAX_SIZE IDs; a larger list is not paged by this class.
     */
    private fun createLoadIdsRequest(
        path: String,
        type: String,
        userToken: String,
    ): okhttp3.Request {
        return createHttpGet(
            getBaseUriBuilder()
                .appendPath("sync")
                .appendPath("user")
                .appendPath(path)
                .appendQueryParameter("type", type)
                .appendQueryParameter("count", "$ID_REQUEST_MAX_SIZE"),
            RequestFactory.createHeaders(userToken),
        )
    }

    /**
     * Comma-joins the IDs into the last segment, giving user/profile/offlinemap/a,b,c for three
     * IDs.
     */
    private fun createLoadOfflineMapsRequest(
        ids: List<String>,
        userToken: String,
    ): okhttp3.Request {
        return createHttpGet(
            getBaseUriBuilder()
                .appendPath("user")
                .appendPath("profile")
                .appendPath("offlinemap")
                .appendPath(UriBuilder.joinTokens(",", ids)),
            RequestFactory.createHeaders(userToken),
        )
    }

    /**
     * Comma-joins the IDs into sync/ooi/content/<ids>; loadTimestamps keeps each chunk to at most
     * 100 IDs.
     */
    private fun createLoadTimestampsRequest(
        ids: List<String>,
        userToken: String,
    ): okhttp3.Request {
        return createHttpGet(
            getBaseUriBuilder()
                .appendPath("sync")
                .appendPath("ooi")
                .appendPath("content")
                .appendPath(UriBuilder.joinTokens(",", ids)),
            RequestFactory.createHeaders(userToken),
        )
    }

    private fun createPostOfflineMapRequest(
        json: ObjectNode,
        userToken: String,
    ): okhttp3.Request {
        return createPutOfflineMapRequest(json, userToken)
    }

    /**
     * Builds DELETE user/profile/offlinemap/<id> with no body.
     */
    private fun createDeleteOfflineMapRequest(
        id: String,
        userToken: String,
    ): okhttp3.Request {
        return createHttpDelete(
            getBaseUriBuilder()
                .appendPath("user")
                .appendPath("profile")
                .appendPath("offlinemap")
                .appendPath(id),
            RequestFactory.createHeaders(userToken),
        )
    }

    /**
     * Builds PUT user/profile/offlinemap with json wrapped in a one-element array from the shared
     * mapper.
     */
    private fun createPutOfflineMapRequest(
        json: ObjectNode,
        userToken: String,
    ): okhttp3.Request {
        return createHttpPut(
            getBaseUriBuilder()
                .appendPath("user")
                .appendPath("profile")
                .appendPath("offlinemap"),
            RequestFactory.createHeaders(userToken),
            ObjectMappers.getSharedMapper().createArrayNode().add(json),
        )
    }

    /**
     * Builds GET sync/user/profile with the token headers and no query parameters.
     */
    private fun createLoadProfileRequest(
        userToken: String,
    ): okhttp3.Request {
        return createHttpGet(
            getBaseUriBuilder()
                .appendPath("sync")
                .appendPath("user")
                .appendPath("profile"),
            RequestFactory.createHeaders(userToken),
        )
    }

    /**
     * Builds GET sync/user/slice; loadProfileTimestamp reads its answer as an IdListAnswer.
     */
    private fun createLoadProfileTimestampRequest(
        userToken: String,
    ): okhttp3.Request {
        return createHttpGet(
            getBaseUriBuilder()
                .appendPath("sync")
                .appendPath("user")
                .appendPath("slice"),
            RequestFactory.createHeaders(userToken),
        )
    }

    /**
     * Builds GET user/profile/connectedaccounts; its answer is parsed with ConnectedAccountsAnswer
     * rather than the generic ContentsAnswer.
     */
    private fun createConnectedAccountsRequest(
        userToken: String,
    ): okhttp3.Request {
        return createHttpGet(
            getBaseUriBuilder()
                .appendPath("user")
                .appendPath("profile")
                .appendPath("connectedaccounts"),
            RequestFactory.createHeaders(userToken),
        )
    }

    /**
     * Builds PUT user/profile with the unwrapped JSON object as the body.
     */
    private fun createPutProfileRequest(
        json: ObjectNode,
        userToken: String,
    ): okhttp3.Request {
        return createHttpPut(
            getBaseUriBuilder()
                .appendPath("user")
                .appendPath("profile"),
            RequestFactory.createHeaders(userToken),
            json,
        )
    }

    /**
     * Takes the token first and the tour ID second, the reverse of the other helpers; the key
     * query parameter is a fixed literal.
     */
    private fun createSendToConnectedAccountsRequest(
        userToken: String,
        id: String,
    ): okhttp3.Request {
        return createHttpGet(
            getBaseUriBuilder()
                .appendPath("tour")
                .appendPath(id)
                .appendPath("sendToConnectedAccounts")
                .appendQueryParameter("key", "sdfs"),
            RequestFactory.createHeaders(userToken),
        )
    }

    /**
     * Create request to star the basket with id [id] for the given [userToken]
     *
     */
    private fun createStarBasketRequest(id: String, userToken: String): okhttp3.Request {
        // Builds POST list/<id>/star with no body; the basket ID sits under the list segment.
        return createHttpPost(
            getBaseUriBuilder()
                .appendPath("list")
                .appendPath(id)
                .appendPath("star"),
            RequestFactory.createHeaders(userToken),
        )
    }

    /**
     * Create request to unstar the basket with id [id] for the given [userToken]
     *
     */
    private fun createUnstarBasketRequest(id: String, userToken: String): okhttp3.Request {
        // Builds DELETE list/<id>/star, the same path starBasket posts to.
        return createHttpDelete(
            getBaseUriBuilder()
                .appendPath("list")
                .appendPath(id)
                .appendPath("star"),
            RequestFactory.createHeaders(userToken),
        )
    }

    /**
     * Create request to signup for the challenge with id [id] for the given [userToken]
     *
     */
    private fun createSignupChallengeRequest(id: String, userToken: String): okhttp3.Request {
        // Builds POST challenge/<id>/signup with no body.
        return createHttpPost(
            getBaseUriBuilder()
                .appendPath("challenge")
                .appendPath(id)
                .appendPath("signup"),
            RequestFactory.createHeaders(userToken),
        )
    }

    /**
     * Builds PUT challenge/<challengeParticipantId>/checkPois?display=<verbose raw value> with the
     * ArrayNode as the body, unchanged.
     */
    private fun createUpdatePoiChallengeProgressRequest(
        challengeParticipantId: String,
        json: ArrayNode,
        userToken: String,
    ): okhttp3.Request {
        return createHttpPut(
            getBaseUriBuilder()
                .appendPath("challenge")
                .appendPath(challengeParticipantId)
                .appendPath("checkPois")
                .appendQueryParameter("display", DisplayOption.VERBOSE.rawValue),
            RequestFactory.createHeaders(userToken),
            json,
        )
    }

    /**
     * Builds DELETE challenge/<id>/leave with no body.
     */
    private fun createLeaveChallengeRequest(id: String, userToken: String): okhttp3.Request {
        return createHttpDelete(
            getBaseUriBuilder()
                .appendPath("challenge")
                .appendPath(id)
                .appendPath("leave"),
            RequestFactory.createHeaders(userToken),
        )
    }

    /**
     * A fun interface, so callers can pass a lambda taking the reconfigured contents module and
     * the ID list and returning that module's list request.
     */
    fun interface OoiRequestProvider<T> {
        fun provideRequest(contentsModule: ContentsModule, ids: List<String>): BaseRequest<List<T>>
    }

    /**
     * Jackson builds this from a JSON object through the annotated constructor, reading
     * connectedAccounts and errors and passing both, each possibly null, to ContentsAnswer as its
     * items and errors.
     */
    class ConnectedAccountsAnswer @JsonCreator constructor(
        @JsonProperty("connectedAccounts") connectedAccounts: List<ConnectedAccount>?,
        @JsonProperty("errors") errors: List<BaseAnswer.Error>?,
    ) : ContentsAnswer<ConnectedAccount>(
        connectedAccounts,
        errors,
    )

    companion object {
        /**
         * Sent as the count query value on every sync/user ID-list request, capping how many IDs
         * one answer can hold.
         */
        private const val ID_REQUEST_MAX_SIZE = 35_000
    }
}
