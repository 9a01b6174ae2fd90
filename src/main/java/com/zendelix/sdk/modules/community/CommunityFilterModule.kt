/*
 * Extends FilterModule with community filters over images, plans and tracks, plus track
 * statistics. Each content kind follows one pattern: an id lookup returning a SearchIdListAnswer,
 * plus pageable snippet and detailed results. Every one of these has a plain overload and one with
 * a nullable CachingOptions. Track statistics take their own TrackStatsFilterQuery and come back
 * as a single UserStatsAnswer or UserStatsGraphAnswer rather than as pages.
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.modules.FilterModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.ImageFilterQuery
import com.zendelix.sdk.api.filter.PlanFilterQuery
import com.zendelix.sdk.api.filter.TrackFilterQuery
import com.zendelix.sdk.api.filter.TrackStatsFilterQuery
import com.zendelix.sdk.objects.community.UserStatsAnswer
import com.zendelix.sdk.objects.community.UserStatsGraphAnswer
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.search.SearchIdListAnswer

interface CommunityFilterModule : FilterModule {

    fun findImageIds(filter: ImageFilterQuery): BaseRequest<SearchIdListAnswer>

    fun findImageIds(filter: ImageFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    /**
     * Image snippets and full images are both pageable; only the id lookup returns everything in
     * one BaseRequest.
     */
    fun findImageSnippets(filter: ImageFilterQuery): PageableRequest<ImageSnippet>

    fun findImageSnippets(filter: ImageFilterQuery, cachingOptions: CachingOptions?): PageableRequest<ImageSnippet>

    fun findImages(filter: ImageFilterQuery): PageableRequest<Image>

    fun findImages(filter: ImageFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Image>

    /**
     * Plans are filtered with a PlanFilterQuery but returned as TourSnippet and Tour objects,
     * sharing those result types with tours.
     */
    fun findPlanIds(filter: PlanFilterQuery): BaseRequest<SearchIdListAnswer>

    fun findPlanIds(filter: PlanFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    fun findPlanSnippets(filter: PlanFilterQuery): PageableRequest<TourSnippet>

    fun findPlanSnippets(filter: PlanFilterQuery, cachingOptions: CachingOptions?): PageableRequest<TourSnippet>

    fun findPlans(filter: PlanFilterQuery): PageableRequest<Tour>

    fun findPlans(filter: PlanFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Tour>

    /**
     * Here ids come as a SearchIdListAnswer, not the IdListResponse used by the content loaders in
     * CommunityModule.
     */
    fun findTrackIds(filter: TrackFilterQuery): BaseRequest<SearchIdListAnswer>

    fun findTrackIds(filter: TrackFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    fun findTrackSnippets(filter: TrackFilterQuery): PageableRequest<TrackSnippet>

    fun findTrackSnippets(filter: TrackFilterQuery, cachingOptions: CachingOptions?): PageableRequest<TrackSnippet>

    /**
     * The stats lookup and the graph lookup take the same TrackStatsFilterQuery, so one filter
     * value can be passed to both.
     */
    fun findTrackStats(filter: TrackStatsFilterQuery): BaseRequest<UserStatsAnswer>

    fun findTrackStats(filter: TrackStatsFilterQuery, cachingOptions: CachingOptions?): BaseRequest<UserStatsAnswer>

    fun findTrackStatsGraph(filter: TrackStatsFilterQuery): BaseRequest<UserStatsGraphAnswer>

    fun findTrackStatsGraph(filter: TrackStatsFilterQuery, cachingOptions: CachingOptions?): BaseRequest<UserStatsGraphAnswer>

    fun findTracks(filter: TrackFilterQuery): PageableRequest<Track>

    fun findTracks(filter: TrackFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Track>
}
