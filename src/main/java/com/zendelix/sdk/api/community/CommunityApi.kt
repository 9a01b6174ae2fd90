/*
 * Serves an owner's community content (baskets, comments, conditions, tours, tracks and generic
 * OOIs) and the owner's feed as paged requests. Each content loader pages in two steps: it first
 * fetches a block of ids through loadIds, then turns those ids into snippets or full objects
 * through the contents module. Feed pages skip the second step and come straight from
 * loadFeedRequest. Both id and feed loading first try an optional communityDataSource from the
 * configuration, then fall back to the inner RemoteDataSource, which builds HTTP GET requests from
 * the query's owner type and id. Submodule accessors return a configured mock if there is one, or
 * else a new Api bound to the same oa and configuration.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsIdDataListAnswer
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.community.query.FeedQuery
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery
import com.zendelix.sdk.api.community.query.content.CommentsContentQuery
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery
import com.zendelix.sdk.api.community.query.content.ContentQuery
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.community.query.content.TracksContentQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.community.CommunityChallengesModule
import com.zendelix.sdk.modules.community.CommunityFilterModule
import com.zendelix.sdk.modules.community.CommunityGPXModule
import com.zendelix.sdk.modules.community.CommunityMembershipModule
import com.zendelix.sdk.modules.community.CommunityModule
import com.zendelix.sdk.modules.community.CommunityRecentlyModule
import com.zendelix.sdk.modules.community.CommunityRecommendationsModule
import com.zendelix.sdk.modules.community.CommunitySearchModule
import com.zendelix.sdk.modules.community.CommunityShareModule
import com.zendelix.sdk.modules.community.CommunitySocialModule
import com.zendelix.sdk.modules.community.CommunitySynchronizationModule
import com.zendelix.sdk.modules.community.CommunityUserModule
import com.zendelix.sdk.modules.contents.ContentsModule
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
import com.zendelix.sdk.paging.IdDataProvider
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * Implements CommunityModule on top of BaseApi. The URI builders, HTTP GET creation and request
 * wrapping all come from BaseApi.
 */
open class CommunityApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), CommunityModule {
    /**
     * Built once per CommunityApi. It is passed to the configured data source as its
     * defaultDataSource, and it is the fallback when that source yields nothing.
     */
    private val remoteDataSource: CommunityModule.DataSource = RemoteDataSource()

    /**
     * Inner class, so it can use the outer createContentRequest, createFeedRequest and the
     * inherited createBaseRequest. It provides no nested challenge or social data sources; both
     * getters return null.
     */
    inner class RemoteDataSource : CommunityModule.DataSource {

        override val challengesDataSource: CommunityChallengesModule.DataSource?
            get() = null

        override val socialDataSource: CommunitySocialModule.DataSource?
            get() = null

        // The defaultDataSource argument is ignored. This source is the end of the fallback chain,
        // and the callers here pass null.
        override fun loadFeedRequest(defaultDataSource: CommunityModule.DataSource?, query: FeedQuery,
            cachingOptions: CachingOptions?): BaseRequest<ContentsIdDataListAnswer<FeedItem>> {

            // Only numeric owner ids can be requested remotely
            val ownerId = query.id
            // Regex.matches needs the whole string to match, so "12345" passes and "12a" fails. A
            // failing id gives a ResultRequest holding null rather than an error, unlike loadIds
            // below.
            if (!Regex("[0-9]+").matches(ownerId)) {
                return ResultRequest(null)
            }

            // Wraps the GET built from the feed path in a single-result request that is parsed as
            // ContentsIdDataListAnswer<FeedItem>, using the caller's caching options.
            return RequestFactory.createSingleResultRequest(createBaseRequest(createFeedRequest(query),
                object : TypeReference<ContentsIdDataListAnswer<FeedItem>>() {}, cachingOptions))
        }

        override fun loadIds(defaultDataSource: CommunityModule.DataSource?,
            query: ContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {

            val ownerId = query.id
            // Unlike the feed, a non-numeric owner id here gives a request whose result is an
            // InvalidParameterException, so callers see an error instead of an empty answer.
            if (!Regex("[0-9]+").matches(ownerId)) {
                return RequestFactory.createResultRequest(InvalidParameterException("Id must be numeric"))
            }

            // The response is parsed as IdListAnswer. The identity transform only re-types the
            // request to the declared IdListResponse result.
            return RequestFactory.createSingleResultRequest(
                createBaseRequest(createContentRequest(query),
                    object : TypeReference<IdListAnswer>() {}, cachingOptions)
            )
                .transform { it }
        }
    }

    /**
     * Builds base/<owner type raw value>/<id>/content and then adds the query's own parameters.
     * For id 42 the path ends in <type>/42/content.
     */
    private fun createContentRequest(query: ContentQuery): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath(query.ownerType.mRawValue)
            .appendPath(query.id)
            .appendPath("content")

        query.appendAsParams(uriBuilder)
        return createHttpGet(uriBuilder)
    }

    /**
     * Puts the segments in a different order from the content path: base/feed/<type>/<id>. The
     * request is built from the builder that appendAsParams returns.
     */
    private fun createFeedRequest(query: FeedQuery): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("feed")
            .appendPath(query.ownerType.mRawValue)
            .appendPath(query.id)

        return createHttpGet(query.appendAsParams(uriBuilder))
    }

    /**
     * Fetches oa.contents() on every call and sets its configuration to this Api's configuration,
     * so resolving ids uses the same settings as loading them. It runs once per page, inside the
     * pager lambdas.
     */
    private fun getContentsModule(): ContentsModule {
        return oa.contents().also { it.configuration = configuration }
    }

    /**
     * Resolves one feed page. If the configured data source returns a request, its answer decides
     * the outcome: a non-null answer is wrapped as a finished result, and a null answer is
     * replaced by the remote request. If no source is configured, or the chain yields null, the
     * remote request is used directly.
     */
    private fun loadFeedRequest(
        query: FeedQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<ContentsIdDataListAnswer<FeedItem>> {
        // The remote source is passed here so the custom source can delegate to it. The fallback
        // calls pass null because the remote source needs no further default.
        configuration.communityDataSource?.let { communityDataSource ->
            communityDataSource
                .loadFeedRequest(remoteDataSource, query, cachingOptions)
                ?.chainOptional { answer ->
                    answer?.let { RequestFactory.createResultRequest(it) }
                        ?: remoteDataSource.loadFeedRequest(null, query, cachingOptions)
                }
                ?.let { return it }
        }

        return remoteDataSource.loadFeedRequest(null, query, cachingOptions)
    }

    /**
     * Shared id loader behind every loadXxxIds method. It uses the same fallback chain as the
     * feed: custom source first, remote on a null answer or a null request. Numeric validation
     * happens only on the remote path.
     */
    override fun loadIds(
        query: ContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> {
        configuration.communityDataSource?.let { communityDataSource ->
            communityDataSource
                .loadIds(remoteDataSource, query, cachingOptions)
                ?.chainOptional { answer ->
                    answer?.let { RequestFactory.createResultRequest(it) }
                        ?: remoteDataSource.loadIds(null, query, cachingOptions)
                }
                ?.let { return it }
        }

        return remoteDataSource.loadIds(null, query, cachingOptions)
    }

    /**
     * Builds a new options object on each read, with the UPDATE_BACKGROUND policy and maxStale
     * 900. loadFeed does not use it; it builds its own fallback.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .maxStale(900)
            .build()
    }

    /**
     * Prefers a mock registered in the configuration for this interface. Otherwise it creates a
     * new CommunityChallengesApi on every call; nothing is cached.
     */
    override fun challenges(): CommunityChallengesModule {
        return configuration.getModuleMock(CommunityChallengesModule::class.java)
            ?: CommunityChallengesApi(oa, configuration)
    }

    override fun filter(): CommunityFilterModule {
        return configuration.getModuleMock(CommunityFilterModule::class.java)
            ?: CommunityFilterApi(oa, configuration)
    }

    override fun gpx(): CommunityGPXModule {
        return configuration.getModuleMock(CommunityGPXModule::class.java)
            ?: CommunityGPXApi(oa, configuration)
    }

    /**
     * The single-argument overloads throughout this class pass null caching options to their
     * two-argument forms.
     */
    override fun loadBasketIds(query: BasketsContentQuery): BaseRequest<IdListResponse> {
        return loadBasketIds(query, null)
    }

    /**
     * Routes through the shared loadIds, so basket id loading also gets the custom-data-source
     * fallback and the numeric-id check.
     */
    override fun loadBasketIds(query: BasketsContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        return loadIds(query, cachingOptions)
    }

    override fun loadBasketSnippets(query: BasketsContentQuery): PageableRequest<BasketSnippet> {
        return loadBasketSnippets(query, null)
    }

    /**
     * query.count goes to the pager. For each requested block, the id loader gets offset and
     * count. For offset 40 and count 20 it loads ids for query.newBlockQuery(40, 20), and the
     * resolver then turns that id list into snippets through the contents module.
     */
    override fun loadBasketSnippets(query: BasketsContentQuery, cachingOptions: CachingOptions?): PageableRequest<BasketSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { contentsIdList -> getContentsModule().loadBasketSnippets(contentsIdList, cachingOptions) },
            { offset, count -> loadBasketIds(query.newBlockQuery(offset, count), cachingOptions) }
        )
    }

    override fun loadBaskets(query: BasketsContentQuery): PageableRequest<Basket> {
        return loadBaskets(query, null)
    }

    /**
     * Same two-step paging as the snippets, but the ids are resolved into full Basket objects.
     */
    override fun loadBaskets(query: BasketsContentQuery, cachingOptions: CachingOptions?): PageableRequest<Basket> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { contentsIdList -> getContentsModule().loadBaskets(contentsIdList, cachingOptions) },
            { offset, count -> loadBasketIds(query.newBlockQuery(offset, count), cachingOptions) }
        )
    }

    override fun loadCommentIds(query: CommentsContentQuery): BaseRequest<IdListResponse> {
        return loadCommentIds(query, null)
    }

    /**
     * Uses the shared loadIds, the same as the other content types; only the query type differs.
     */
    override fun loadCommentIds(query: CommentsContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        return loadIds(query, cachingOptions)
    }

    override fun loadCommentSnippets(query: CommentsContentQuery): PageableRequest<CommentSnippet> {
        return loadCommentSnippets(query, null)
    }

    /**
     * Pages comment ids and resolves each block into snippets with the same caching options used
     * for the ids.
     */
    override fun loadCommentSnippets(query: CommentsContentQuery, cachingOptions: CachingOptions?): PageableRequest<CommentSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { contentsIdList -> getContentsModule().loadCommentSnippets(contentsIdList, cachingOptions) },
            { offset, count -> loadCommentIds(query.newBlockQuery(offset, count), cachingOptions) }
        )
    }

    override fun loadComments(query: CommentsContentQuery): PageableRequest<Comment> {
        return loadComments(query, null)
    }

    /**
     * Pages comment ids and resolves each block into full Comment objects.
     */
    override fun loadComments(query: CommentsContentQuery, cachingOptions: CachingOptions?): PageableRequest<Comment> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { contentsIdList -> getContentsModule().loadComments(contentsIdList, cachingOptions) },
            { offset, count -> loadCommentIds(query.newBlockQuery(offset, count), cachingOptions) }
        )
    }

    override fun loadConditionIds(query: ConditionsContentQuery): BaseRequest<IdListResponse> {
        return loadConditionIds(query, null)
    }

    /**
     * Condition ids go through the same shared loader and fallback chain.
     */
    override fun loadConditionIds(query: ConditionsContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        return loadIds(query, cachingOptions)
    }

    override fun loadConditionSnippets(query: ConditionsContentQuery): PageableRequest<ConditionSnippet> {
        return loadConditionSnippets(query, null)
    }

    /**
     * Pages condition ids and resolves each block into snippets.
     */
    override fun loadConditionSnippets(query: ConditionsContentQuery, cachingOptions: CachingOptions?): PageableRequest<ConditionSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { contentsIdList -> getContentsModule().loadConditionSnippets(contentsIdList, cachingOptions) },
            { offset, count -> loadConditionIds(query.newBlockQuery(offset, count), cachingOptions) }
        )
    }

    override fun loadConditions(query: ConditionsContentQuery): PageableRequest<Condition> {
        return loadConditions(query, null)
    }

    /**
     * Pages condition ids and resolves each block into full Condition objects.
     */
    override fun loadConditions(query: ConditionsContentQuery, cachingOptions: CachingOptions?): PageableRequest<Condition> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { contentsIdList -> getContentsModule().loadConditions(contentsIdList, cachingOptions) },
            { offset, count -> loadConditionIds(query.newBlockQuery(offset, count), cachingOptions) }
        )
    }

    override fun loadFeed(query: FeedQuery): PageableRequest<FeedItem> {
        return loadFeed(query, null)
    }

    /**
     * If the caller passes null, it uses the UPDATE policy with maxStale 300 and allows stale data
     * before failing. Caller-supplied options are used unchanged. The fallback is built once and
     * shared by every page.
     */
    override fun loadFeed(query: FeedQuery, cachingOptions: CachingOptions?): PageableRequest<FeedItem> {
        val defaultCachingOptions = cachingOptions
            ?: CachingOptions.builder()
                .maxStale(300)
                .policy(CachingOptions.Policy.UPDATE)
                .allowStaleDataBeforeFailing(true)
                .build()

        // Uses a plain pager rather than a chained one, because each feed answer already carries
        // the items. The identity transform re-types the answer for the IdDataProvider.
        return RequestFactory.createPagerRequest(query.count, IdDataProvider { offset, limit ->
            loadFeedRequest(query.newBlockQuery(offset, limit), defaultCachingOptions)
                .transform { it }
        })
    }

    /**
     * Convenience overload for the generic id loader, with no caching options.
     */
    override fun loadIds(query: ContentQuery): BaseRequest<IdListResponse> {
        return loadIds(query, null)
    }

    override fun loadOoiSnippets(query: ContentQuery): PageableRequest<OoiSnippet> {
        return loadOoiSnippets(query, null)
    }

    /**
     * Works for any ContentQuery, so the result can mix object types; ids come from the generic
     * loadIds.
     */
    override fun loadOoiSnippets(query: ContentQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { contentsIdList -> getContentsModule().loadOoiSnippets(contentsIdList, cachingOptions) },
            { offset, count -> loadIds(query.newBlockQuery(offset, count), cachingOptions) }
        )
    }

    override fun loadOois(query: ContentQuery): PageableRequest<OoiDetailed> {
        return loadOois(query, null)
    }

    /**
     * Same as loadOoiSnippets, but resolves each id block into detailed objects.
     */
    override fun loadOois(query: ContentQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { contentsIdList -> getContentsModule().loadOois(contentsIdList, cachingOptions) },
            { offset, count -> loadIds(query.newBlockQuery(offset, count), cachingOptions) }
        )
    }

    override fun loadTourIds(query: ToursContentQuery): BaseRequest<IdListResponse> {
        return loadTourIds(query, null)
    }

    /**
     * Tour ids go through the shared loader.
     */
    override fun loadTourIds(query: ToursContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        return loadIds(query, cachingOptions)
    }

    override fun loadTourSnippets(query: ToursContentQuery): PageableRequest<TourSnippet> {
        return loadTourSnippets(query, null)
    }

    /**
     * Pages tour ids and resolves each block into snippets.
     */
    override fun loadTourSnippets(query: ToursContentQuery, cachingOptions: CachingOptions?): PageableRequest<TourSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { contentsIdList -> getContentsModule().loadTourSnippets(contentsIdList, cachingOptions) },
            { offset, count -> loadTourIds(query.newBlockQuery(offset, count), cachingOptions) }
        )
    }

    override fun loadTours(query: ToursContentQuery): PageableRequest<Tour> {
        return loadTours(query, null)
    }

    /**
     * Pages tour ids and resolves each block into full Tour objects.
     */
    override fun loadTours(query: ToursContentQuery, cachingOptions: CachingOptions?): PageableRequest<Tour> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { contentsIdList -> getContentsModule().loadTours(contentsIdList, cachingOptions) },
            { offset, count -> loadTourIds(query.newBlockQuery(offset, count), cachingOptions) }
        )
    }

    /**
     * Track loading offers only the overloads that take caching options; callers pass null
     * explicitly for defaults.
     */
    override fun loadTrackIds(query: TracksContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        return loadIds(query, cachingOptions)
    }

    /**
     * Pages track ids through loadTrackIds and resolves each block into snippets.
     */
    override fun loadTrackSnippets(query: TracksContentQuery, cachingOptions: CachingOptions?): PageableRequest<TrackSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { contentsIdList -> getContentsModule().loadTrackSnippets(contentsIdList, cachingOptions) },
            { offset, count -> loadTrackIds(query.newBlockQuery(offset, count), cachingOptions) }
        )
    }

    /**
     * Pages track ids and resolves each block into full Track objects.
     */
    override fun loadTracks(query: TracksContentQuery, cachingOptions: CachingOptions?): PageableRequest<Track> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { contentsIdList -> getContentsModule().loadTracks(contentsIdList, cachingOptions) },
            { offset, count -> loadTrackIds(query.newBlockQuery(offset, count), cachingOptions) }
        )
    }

    /**
     * The same pattern holds for membership, recently, recommendations, search, share, social,
     * synchronization and user: a mock from the configuration takes precedence, and otherwise each
     * call builds a new Api instance.
     */
    override fun membership(): CommunityMembershipModule {
        return configuration.getModuleMock(CommunityMembershipModule::class.java)
            ?: CommunityMembershipApi(oa, configuration)
    }

    override fun recently(): CommunityRecentlyModule {
        return configuration.getModuleMock(CommunityRecentlyModule::class.java)
            ?: CommunityRecentlyApi(oa, configuration)
    }

    override fun recommendations(): CommunityRecommendationsModule {
        return configuration.getModuleMock(CommunityRecommendationsModule::class.java)
            ?: CommunityRecommendationsApi(oa, configuration)
    }

    override fun search(): CommunitySearchModule {
        return configuration.getModuleMock(CommunitySearchModule::class.java)
            ?: CommunitySearchApi(oa, configuration)
    }

    override fun share(): CommunityShareModule {
        return configuration.getModuleMock(CommunityShareModule::class.java)
            ?: CommunityShareApi(oa, configuration)
    }

    override fun social(): CommunitySocialModule {
        return configuration.getModuleMock(CommunitySocialModule::class.java)
            ?: CommunitySocialApi(oa, configuration)
    }

    override fun synchronization(): CommunitySynchronizationModule {
        return configuration.getModuleMock(CommunitySynchronizationModule::class.java)
            ?: CommunitySynchronizationApi(oa, configuration)
    }

    /**
     * The configuration itself is handed to the new CommunityUserApi, so later changes to it reach
     * that instance as well.
     */
    override fun user(): CommunityUserModule {
        return configuration.getModuleMock(CommunityUserModule::class.java)
            ?: CommunityUserApi(oa, configuration)
    }
}
