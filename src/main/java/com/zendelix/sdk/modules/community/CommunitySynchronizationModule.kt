package com.zendelix.sdk.modules.community

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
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
import kotlin.Unit

/**
 * Methods to manage user related objects kept in the community backend.
 * A user must be logged in to make usage of those methods.
 */
interface CommunitySynchronizationModule : BaseModule {

    // User object

    /**
     * @suppress
     */
    fun updateProfile(json: ObjectNode): BaseRequest<User>

    /**
     * @suppress
     */
    fun loadProfile(): BaseRequest<User>

    /**
     * Loads the current user's profile timestamp.
     */
    fun loadProfileTimestamp(): BaseRequest<IdListAnswer>

    // Poi

    /**
     * @suppress
     */
    fun createPoi(json: ObjectNode): BaseRequest<Poi>

    /**
     * @suppress
     */
    fun deletePoi(id: String): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun updatePoiChallengeProgress(
        challengeParticipantId: String,
        newlyAchievedPoisAsJson: ArrayNode
    ): BaseRequest<ChallengeParticipant>

    /**
     * @suppress
     */
    fun loadPoiIds(): BaseRequest<IdListAnswer>

    /**
     * @suppress
     */
    fun loadPois(ids: List<String>): BaseRequest<List<Poi>>

    /**
     * @suppress
     */
    fun updatePoi(id: String, json: ObjectNode): BaseRequest<Poi>

    // Track

    /**
     * @suppress
     */
    fun createTrack(json: ObjectNode): BaseRequest<Track>

    /**
     * @suppress
     */
    fun loadTrackIds(): BaseRequest<IdListAnswer>

    /**
     * @suppress
     */
    fun loadTracks(ids: List<String>): BaseRequest<List<Track>>

    /**
     * @suppress
     */
    fun updateTrack(id: String, json: ObjectNode): BaseRequest<Track>

    /**
     * @suppress
     */
    fun deleteTrack(id: String): BaseRequest<Unit>

    // Route

    /**
     * @suppress
     */
    fun loadRouteIds(): BaseRequest<IdListAnswer>

    // Tour

    /**
     * @suppress
     */
    fun loadTourIds(): BaseRequest<IdListAnswer>

    /**
     * @suppress
     */
    fun loadTours(ids: List<String>): BaseRequest<List<Tour>>

    /**
     * @suppress
     */
    fun createTour(json: ObjectNode): BaseRequest<Tour>

    /**
     * @suppress
     */
    fun updateTour(id: String, json: ObjectNode): BaseRequest<Tour>

    /**
     * @suppress
     */
    fun deleteTour(id: String): BaseRequest<Unit>

    // Plan

    /**
     * @suppress
     */
    fun loadPlanIds(): BaseRequest<IdListAnswer>

    // Image

    /**
     * @suppress
     */
    fun createImage(json: ObjectNode): BaseRequest<Image>

    /**
     * @suppress
     */
    fun loadImageIds(): BaseRequest<IdListAnswer>

    /**
     * @suppress
     */
    fun loadImages(ids: List<String>): BaseRequest<List<Image>>

    /**
     * @suppress
     */
    fun createDocument(ooiId: String, json: ObjectNode): BaseRequest<List<Document>>

    /**
     * @suppress
     */
    fun updateImage(imageId: String, json: ObjectNode): BaseRequest<Image>

    /**
     * @suppress
     */
    fun deleteImage(imageId: String): BaseRequest<Unit>

    // Condition

    /**
     * @suppress
     */
    fun loadConditionIds(): BaseRequest<IdListAnswer>

    /**
     * @suppress
     */
    fun loadConditions(ids: List<String>): BaseRequest<List<Condition>>

    /**
     * @suppress
     */
    fun createCondition(json: ObjectNode): BaseRequest<Condition>

    /**
     * @suppress
     */
    fun updateCondition(id: String, json: ObjectNode): BaseRequest<Condition>

    /**
     * @suppress
     */
    fun deleteCondition(id: String): BaseRequest<Unit>

    // SocialGroup

    /**
     * @suppress
     */
    fun loadSocialGroupIds(): BaseRequest<IdListAnswer>

    /**
     * @suppress
     */
    fun loadSocialGroups(ids: List<String>): BaseRequest<List<SocialGroup>>

    /**
     * @suppress
     */
    fun createSocialGroup(json: ObjectNode): BaseRequest<SocialGroup>

    /**
     * @suppress
     */
    fun updateSocialGroup(id: String, json: ObjectNode): BaseRequest<SocialGroup>

    /**
     * @suppress
     */
    fun deleteSocialGroup(id: String): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun joinSocialGroup(id: String): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun leaveSocialGroup(id: String): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun requestAccessToSocialGroup(groupId: String): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun acceptInvitationToSocialGroup(
        id: String
    ): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun rejectInvitationToSocialGroup(
        groupId: String
    ): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun inviteToSocialGroup(groupId: String, participantIds: List<String>): BaseRequest<Unit>

    // TeamActivity

    /**
     * @suppress
     */
    fun loadTeamActivityIds(): BaseRequest<IdListAnswer>

    /**
     * @suppress
     */
    fun loadTeamActivities(ids: List<String>): BaseRequest<List<TeamActivity>>

    /**
     * @suppress
     */
    fun createTeamActivity(json: ObjectNode): BaseRequest<TeamActivity>

    /**
     * @suppress
     */
    fun updateTeamActivity(id: String, json: ObjectNode): BaseRequest<TeamActivity>

    /**
     * @suppress
     */
    fun deleteTeamActivity(id: String): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun acceptInvitationToTeamActivity(id: String): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun rejectInvitationToTeamActivity(id: String): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun requestToJoinTeamActivity(id: String): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun acceptJoinRequestToTeamActivity(id: String, participantIds: List<String>): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun rejectJoinRequestToTeamActivity(id: String, participantIds: List<String>): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun joinTeamActivity(id: String): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun leaveTeamActivity(id: String): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun inviteToTeamActivity(id: String, participantIds: List<String>): BaseRequest<Unit>

    // Gastronomy

    /**
     * @suppress
     */
    fun loadGastronomyIds(): BaseRequest<IdListAnswer>

    /**
     * @suppress
     */
    fun loadGastronomies(ids: List<String>): BaseRequest<List<Gastronomy>>

    /**
     * @suppress
     */
    fun createGastronomy(json: ObjectNode): BaseRequest<Gastronomy>

    /**
     * @suppress
     */
    fun updateGastronomy(id: String, json: ObjectNode): BaseRequest<Gastronomy>

    /**
     * @suppress
     */
    fun deleteGastronomy(id: String): BaseRequest<Unit>

    // Basket

    /**
     * @suppress
     */
    fun loadBasketIds(): BaseRequest<IdListAnswer>

    /**
     * @suppress
     */
    fun loadStarredBasketIds(): BaseRequest<IdListAnswer>

    /**
     * Stars the given [id] by the current user.
     */
    fun starBasket(id: String): BaseRequest<IdListAnswer>

    /**
     * Unstars the given [id] by the current user.
     */
    fun unstarBasket(id: String): BaseRequest<IdListAnswer>

    /**
     * @suppress
     */
    fun loadBaskets(ids: List<String>): BaseRequest<List<Basket>>

    /**
     * @suppress
     */
    fun createBasket(json: ObjectNode): BaseRequest<Basket>

    /**
     * @suppress
     */
    fun updateBasket(id: String, json: ObjectNode): BaseRequest<Basket>

    /**
     * @suppress
     */
    fun deleteBasket(id: String): BaseRequest<Unit>

    // OfflineMap

    /**
     * @suppress
     */
    fun updateOfflineMap(json: ObjectNode): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun createOfflineMap(json: ObjectNode): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun deleteOfflineMap(id: String): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun loadOfflineMapIds(): BaseRequest<IdListAnswer>

    /**
     * @suppress
     */
    fun loadOfflineMaps(ids: List<String>): BaseRequest<List<OfflineMap>>

    // Comment

    /**
     * @suppress
     */
    fun createComment(json: ObjectNode): BaseRequest<Comment>

    /**
     * @suppress
     */
    fun loadCommentIds(): BaseRequest<IdListAnswer>

    /**
     * @suppress
     */
    fun loadComments(ids: List<String>): BaseRequest<List<Comment>>

    /**
     * @suppress
     */
    fun updateComment(id: String, json: ObjectNode): BaseRequest<Comment>

    /**
     * @suppress
     */
    fun deleteComment(id: String): BaseRequest<Unit>

    // Tour

    /**
     * @suppress
     */
    fun sendTourToConnectedAccounts(id: String): BaseRequest<Unit>

    // Challenge

    /**
     * @suppress
     */
    fun loadChallengeIds(): BaseRequest<IdListAnswer>

    /**
     * @suppress
     */
    fun loadChallenges(ids: List<String>): BaseRequest<List<Challenge>>

    /**
     * @suppress
     */
    fun signupChallenge(id: String): BaseRequest<Challenge>

    /**
     * @suppress
     */
    fun leaveChallenge(id: String): BaseRequest<Unit>

    // Purchase

    /**
     * @suppress
     */
    fun loadPurchaseIds(): BaseRequest<IdListAnswer>

    // ConnectedAccount

    /**
     * @suppress
     */
    fun loadConnectedAccounts(cachingOptions: CachingOptions): BaseRequest<List<ConnectedAccount>>

    // Follow

    /**
     * @suppress
     */
    fun loadFollowerIds(): BaseRequest<IdListAnswer>

    /**
     * @suppress
     */
    fun loadFollowingIds(): BaseRequest<IdListAnswer>

    /**
     * @suppress
     */
    fun loadBlockingIds(): BaseRequest<IdListAnswer>

    /**
     * @suppress
     */
    fun loadBlockerIds(): BaseRequest<IdListAnswer>

    // Content reach

    /**
     * @suppress
     */
    fun track(aspects: List<ContentReachAspect>): BaseRequest<Unit>

    // Timestamps

    /**
     * @suppress
     */
    fun loadTimestamps(ids: List<String>): BaseRequest<IdListAnswer>

    // Ooi

    /**
     * @suppress
     */
    fun loadOois(ids: List<String>): BaseRequest<List<OoiDetailed>>

    /**
     * @suppress
     */
    fun loadOoiSnippets(ids: List<String>): BaseRequest<List<OoiSnippet>>

    // RelatedContentIds Cache Invalidation

    /**
     * @suppress
     */
    fun invalidateCachedRelatedContentIds(ooiId: String, relatedQuery: RelatedQuery): BaseRequest<IdListResponse>

    /**
     * @suppress
     */
    fun invalidateCachedUserRecommendationIds(recommendationsQuery: UserRecommendationsQuery): BaseRequest<IdListResponse>

    /**
     * Invalidate the cached version of the OOI with the given [ooiId].
     *
     * @return The OOI.
     */
    fun invalidateCachedOoi(ooiId: String): BaseRequest<OoiDetailed>

    /**
     * Invalidate the cached version of the OOI with the given [ooiId].
     *
     * @return The OOI.
     */
    fun invalidateCachedOoiWithType(ooiId: String, ooiType: OoiType): BaseRequest<OoiDetailed>

}
