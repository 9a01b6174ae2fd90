/*
 * Acts as the community entry point. It hands out the challenge, filter, GPX, membership,
 * recently, recommendations, search, share, social, synchronization and user sub-modules, and it
 * loads content itself. Content loading follows a three-step pattern per kind, each driven by its
 * own query class: ids in an IdListResponse, then snippets and then detailed objects as
 * PageableRequest. A ContentQuery set returning OoiSnippet and OoiDetailed sits beside these,
 * along with a pageable feed. The nested DataSource supplies the feed and id lookups, plus
 * optional challenge and social sources.
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.FeedQuery
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery
import com.zendelix.sdk.api.community.query.content.CommentsContentQuery
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery
import com.zendelix.sdk.api.community.query.content.ContentQuery
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.community.query.content.TracksContentQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.api.ContentsIdDataListAnswer

interface CommunityModule : BaseModule {

    /**
     * The caching overload of loadIds is declared here, ahead of the plain loadIds further down;
     * both accept any ContentQuery.
     */
    fun loadIds(query: ContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    /**
     * Returns a sub-module instead of a request; a leaderboard, for example, is reached through
     * challenges().leaderboard(query).
     */
    fun challenges(): CommunityChallengesModule

    fun filter(): CommunityFilterModule

    fun gpx(): CommunityGPXModule

    /**
     * Baskets, comments, conditions and tours each come as three overload pairs: ids in one
     * BaseRequest, then snippets and detailed objects as PageableRequest.
     */
    fun loadBasketIds(query: BasketsContentQuery): BaseRequest<IdListResponse>

    fun loadBasketIds(query: BasketsContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    fun loadBasketSnippets(query: BasketsContentQuery): PageableRequest<BasketSnippet>

    fun loadBasketSnippets(query: BasketsContentQuery, cachingOptions: CachingOptions?): PageableRequest<BasketSnippet>

    fun loadBaskets(query: BasketsContentQuery): PageableRequest<Basket>

    fun loadBaskets(query: BasketsContentQuery, cachingOptions: CachingOptions?): PageableRequest<Basket>

    fun loadCommentIds(query: CommentsContentQuery): BaseRequest<IdListResponse>

    fun loadCommentIds(query: CommentsContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    fun loadCommentSnippets(query: CommentsContentQuery): PageableRequest<CommentSnippet>

    fun loadCommentSnippets(query: CommentsContentQuery, cachingOptions: CachingOptions?): PageableRequest<CommentSnippet>

    fun loadComments(query: CommentsContentQuery): PageableRequest<Comment>

    fun loadComments(query: CommentsContentQuery, cachingOptions: CachingOptions?): PageableRequest<Comment>

    fun loadConditionIds(query: ConditionsContentQuery): BaseRequest<IdListResponse>

    fun loadConditionIds(query: ConditionsContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    fun loadConditionSnippets(query: ConditionsContentQuery): PageableRequest<ConditionSnippet>

    fun loadConditionSnippets(query: ConditionsContentQuery, cachingOptions: CachingOptions?): PageableRequest<ConditionSnippet>

    fun loadConditions(query: ConditionsContentQuery): PageableRequest<Condition>

    fun loadConditions(query: ConditionsContentQuery, cachingOptions: CachingOptions?): PageableRequest<Condition>

    /**
     * The feed takes its own FeedQuery, and its DataSource counterpart returns a
     * ContentsIdDataListAnswer of FeedItem in a BaseRequest rather than a PageableRequest.
     */
    fun loadFeed(query: FeedQuery): PageableRequest<FeedItem>

    fun loadFeed(query: FeedQuery, cachingOptions: CachingOptions?): PageableRequest<FeedItem>

    fun loadIds(query: ContentQuery): BaseRequest<IdListResponse>

    /**
     * Accepts any ContentQuery and yields generic OoiSnippet results, whereas the typed loaders
     * above yield BasketSnippet, CommentSnippet and the like.
     */
    fun loadOoiSnippets(query: ContentQuery): PageableRequest<OoiSnippet>

    fun loadOoiSnippets(query: ContentQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>

    fun loadOois(query: ContentQuery): PageableRequest<OoiDetailed>

    fun loadOois(query: ContentQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>

    fun loadTourIds(query: ToursContentQuery): BaseRequest<IdListResponse>

    fun loadTourIds(query: ToursContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    fun loadTourSnippets(query: ToursContentQuery): PageableRequest<TourSnippet>

    fun loadTourSnippets(query: ToursContentQuery, cachingOptions: CachingOptions?): PageableRequest<TourSnippet>

    fun loadTours(query: ToursContentQuery): PageableRequest<Tour>

    fun loadTours(query: ToursContentQuery, cachingOptions: CachingOptions?): PageableRequest<Tour>

    /**
     * Tracks are offered only with the CachingOptions argument, so callers pass null explicitly
     * where other kinds would use a plain overload.
     */
    fun loadTrackIds(query: TracksContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    fun loadTrackSnippets(query: TracksContentQuery, cachingOptions: CachingOptions?): PageableRequest<TrackSnippet>

    fun loadTracks(query: TracksContentQuery, cachingOptions: CachingOptions?): PageableRequest<Track>

    /**
     * membership() returns the CommunityMembershipModule, which has its own membership lookup, not
     * a request.
     */
    fun membership(): CommunityMembershipModule

    fun recently(): CommunityRecentlyModule

    fun recommendations(): CommunityRecommendationsModule

    fun search(): CommunitySearchModule

    fun share(): CommunityShareModule

    fun social(): CommunitySocialModule

    fun synchronization(): CommunitySynchronizationModule

    fun user(): CommunityUserModule

    /**
     * Both nested sources are nullable, so an implementation can supply only the community lookups
     * and leave the challenge or social source unset.
     */
    interface DataSource {

        val challengesDataSource: CommunityChallengesModule.DataSource?

        val socialDataSource: CommunitySocialModule.DataSource?

        fun loadFeedRequest(defaultDataSource: DataSource?, query: FeedQuery, cachingOptions: CachingOptions?): BaseRequest<ContentsIdDataListAnswer<FeedItem>>

        /**
         * Each DataSource method takes a nullable defaultDataSource first, so an implementation
         * receives another DataSource along with the query and caching options.
         */
        fun loadIds(defaultDataSource: DataSource?, query: ContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    }
}
