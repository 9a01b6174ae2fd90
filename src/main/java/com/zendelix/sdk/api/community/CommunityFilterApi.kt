/*
 * Serves the community filter searches over images, plans and tracks, plus track statistics and
 * their graph data, on top of FilterApi constructed with the USER base path. Every ID lookup ends
 * in the inherited filterIdsRequest. Each snippet or full-object search wraps that ID lookup in a
 * chained pager, which asks for ID blocks by offset and chunk size and loads content for them
 * through contentsModule. The two statistics methods first load TRACK_STATS filter settings, then
 * build a GET from the query prepared with those settings. Each one-argument overload passes null
 * caching options to its two-argument twin.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.FilterApi
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterType
import com.zendelix.sdk.api.filter.ImageFilterQuery
import com.zendelix.sdk.api.filter.PlanFilterQuery
import com.zendelix.sdk.api.filter.TrackFilterQuery
import com.zendelix.sdk.api.filter.TrackStatsFilterQuery
import com.zendelix.sdk.chain
import com.zendelix.sdk.modules.FilterModule
import com.zendelix.sdk.modules.community.CommunityFilterModule
import com.zendelix.sdk.objects.community.UserStatsAnswer
import com.zendelix.sdk.objects.community.UserStatsGraphAnswer
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.search.SearchIdListAnswer
import okhttp3.Request

/**
 * Open so that CommunityFilterApiX can override filterIdsRequest, which reroutes every ID lookup
 * made here, including the ones the pagers issue.
 */
internal open class CommunityFilterApi(oa: OABase, configuration: Configuration) :
    FilterApi(oa, configuration, FilterModule.ApiBasePath.USER), CommunityFilterModule {

    /**
     * A getter, so each read builds a new options object. These defaults use the UPDATE policy and
     * allow stale cached data to be returned before a request is treated as failed.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(-1)
            .policy(CachingOptions.Policy.UPDATE)
            .allowStaleDataBeforeFailing(true)
            .build()

    // Helper

    private fun createFilterTrackStatsRequest(filter: FilterQuery): Request {
        // The path is the base path followed by stats/track. The filter's own parameters are added
        // afterwards, just before the GET is built.
        val uriBuilder = getBaseUriBuilder(false)
            .appendPath(basePath.value)
            .appendPath("stats")
            .appendPath("track")

        // The filter writes its parameters onto the URI builder, and the result is the GET target.
        return createHttpGet(filter.appendAsParams(uriBuilder))
    }

    private fun createFilterTrackStatsGraphRequest(filter: FilterQuery): Request {
        // The fixed parameters pageType=trackstats, request=track and version=2 go on first. The
        // filter's parameters are then appended after them, in the same way as for the plain stats
        // request.
        val uriBuilder = getBaseUriBuilder(false)
            .appendPath(basePath.value)
            .appendPath("stats")
            .appendPath("graphs")
            .appendQueryParameter("pageType", "trackstats")
            .appendQueryParameter("request", "track")
            .appendQueryParameter("version", "2")

        return createHttpGet(filter.appendAsParams(uriBuilder))
    }

    // Image

    override fun findImageIds(filter: ImageFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findImageIds(filter, null)
    }

    override fun findImageIds(
        filter: ImageFilterQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<SearchIdListAnswer> {
        // The image, plan and track ID methods all end here. filterIdsRequest sees only a
        // FilterQuery, so an override of it changes all three ID lookups at once.
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findImageSnippets(filter: ImageFilterQuery): PageableRequest<ImageSnippet> {
        return findImageSnippets(filter, null)
    }

    override fun findImageSnippets(
        filter: ImageFilterQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<ImageSnippet> {
        // The pager gets the total from filter.count. It also gets a loader that turns a block of
        // IDs into snippets, and a function that fetches the IDs for one block through a block
        // query derived from the filter. For example, offset 20 with chunk size 10 becomes
        // filter.newBlockQuery(20, 10).
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            { contentsModule.loadImageSnippets(it, cachingOptions) },
            { offset, chunkSize ->
                findImageIds(filter.newBlockQuery(offset, chunkSize), cachingOptions)
            }
        )
    }

    override fun findImages(filter: ImageFilterQuery): PageableRequest<Image> {
        return findImages(filter, null)
    }

    override fun findImages(
        filter: ImageFilterQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<Image> {
        // Same pager as findImageSnippets. Only the loader differs: it fetches full Image objects
        // for each ID block instead of snippets.
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            { contentsModule.loadImages(it, cachingOptions) },
            { offset, chunkSize ->
                findImageIds(filter.newBlockQuery(offset, chunkSize), cachingOptions)
            }
        )
    }

    // Plan

    override fun findPlanIds(filter: PlanFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findPlanIds(filter, null)
    }

    override fun findPlanIds(
        filter: PlanFilterQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<SearchIdListAnswer> {
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findPlanSnippets(filter: PlanFilterQuery): PageableRequest<TourSnippet> {
        return findPlanSnippets(filter, null)
    }

    override fun findPlanSnippets(
        filter: PlanFilterQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<TourSnippet> {
        // Plans are loaded as TourSnippet objects through loadTourSnippets, while their IDs still
        // come from findPlanIds.
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            { contentsModule.loadTourSnippets(it, cachingOptions) },
            { offset, chunkSize ->
                findPlanIds(filter.newBlockQuery(offset, chunkSize), cachingOptions)
            }
        )
    }

    override fun findPlans(filter: PlanFilterQuery): PageableRequest<Tour> {
        return findPlans(filter, null)
    }

    override fun findPlans(
        filter: PlanFilterQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<Tour> {
        // Full plans are loaded as Tour objects, block by block.
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            { contentsModule.loadTours(it, cachingOptions) },
            { offset, chunkSize ->
                findPlanIds(filter.newBlockQuery(offset, chunkSize), cachingOptions)
            }
        )
    }

    // Track

    override fun findTrackIds(filter: TrackFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findTrackIds(filter, null)
    }

    override fun findTrackIds(
        filter: TrackFilterQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<SearchIdListAnswer> {
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findTrackSnippets(filter: TrackFilterQuery): PageableRequest<TrackSnippet> {
        return findTrackSnippets(filter, null)
    }

    override fun findTrackSnippets(
        filter: TrackFilterQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<TrackSnippet> {
        // Track snippets follow the same pattern: fetch a block of IDs, then load the snippets for
        // it.
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            { contentsModule.loadTrackSnippets(it, cachingOptions) },
            { offset, chunkSize ->
                findTrackIds(filter.newBlockQuery(offset, chunkSize), cachingOptions)
            }
        )
    }

    override fun findTrackStats(filter: TrackStatsFilterQuery): BaseRequest<UserStatsAnswer> {
        return findTrackStats(filter, null)
    }

    override fun findTrackStats(
        filter: TrackStatsFilterQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<UserStatsAnswer> {
        // The type is checked when the method is called. A wrong type throws
        // IllegalArgumentException at once instead of returning a request.
        return if (filter.type == FilterType.TRACK_STATS) {
            // The settings for TRACK_STATS in the filter's quantity format must load first. chain
            // passes them as it into prepareQuery, and only then is the stats GET built, so the
            // HTTP call depends on the settings request.
            loadFilterSettings(FilterType.TRACK_STATS, null, filter.quantityFormat, cachingOptions).chain {
                // The stats response is parsed as UserStatsAnswer and wrapped as a single-result
                // request. The caller's caching options apply to both the settings load and this
                // call.
                RequestFactory.createSingleResultRequest(
                    createBaseRequest(
                        createFilterTrackStatsRequest(prepareQuery(filter, it)),
                        object : TypeReference<UserStatsAnswer>() {},
                        cachingOptions
                    )
                )
            }
        } else {
            throw IllegalArgumentException("FilterType must be TRACK_STATS")
        }
    }

    override fun findTrackStatsGraph(filter: TrackStatsFilterQuery): BaseRequest<UserStatsGraphAnswer> {
        return findTrackStatsGraph(filter, null)
    }

    override fun findTrackStatsGraph(
        filter: TrackStatsFilterQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<UserStatsGraphAnswer> {
        return if (filter.type == FilterType.TRACK_STATS) {
            // Same settings-then-query chain as findTrackStats. It differs only in using the graph
            // URI and in parsing the answer as UserStatsGraphAnswer.
            loadFilterSettings(FilterType.TRACK_STATS, null, filter.quantityFormat, cachingOptions).chain {
                RequestFactory.createSingleResultRequest(
                    createBaseRequest(
                        createFilterTrackStatsGraphRequest(prepareQuery(filter, it)),
                        object : TypeReference<UserStatsGraphAnswer>() {},
                        cachingOptions
                    )
                )
            }
        } else {
            throw IllegalArgumentException("FilterType must be TRACK_STATS")
        }
    }

    override fun findTracks(filter: TrackFilterQuery): PageableRequest<Track> {
        return findTracks(filter, null)
    }

    override fun findTracks(
        filter: TrackFilterQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<Track> {
        // Full tracks reuse findTrackIds, so both track pagers share one ID lookup path.
        return RequestFactory.createChainedPagerRequest(
            filter.count,
            { contentsModule.loadTracks(it, cachingOptions) },
            { offset, chunkSize ->
                findTrackIds(filter.newBlockQuery(offset, chunkSize), cachingOptions)
            }
        )
    }
}
