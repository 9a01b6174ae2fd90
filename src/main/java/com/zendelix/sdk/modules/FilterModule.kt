/*
 * Declares filter searches for many object kinds at three levels of detail: a BaseRequest of
 * SearchIdListAnswer for ids, and a PageableRequest for snippets and for full objects. Each search
 * is a pair of overloads, one of which adds CachingOptions that may be null. The generic
 * FilterQuery methods return the base OoiSnippet and OoiDetailed types, while each typed query
 * returns its own snippet and detail classes. Filter settings are loaded per FilterType and
 * category, with an optional quantity format and caching.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.ChallengeFilterQuery
import com.zendelix.sdk.api.filter.EventFilterQuery
import com.zendelix.sdk.api.filter.FacilityFilterQuery
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterType
import com.zendelix.sdk.api.filter.GastronomyFilterQuery
import com.zendelix.sdk.api.filter.HutFilterQuery
import com.zendelix.sdk.api.filter.LiteratureFilterQuery
import com.zendelix.sdk.api.filter.LodgingFilterQuery
import com.zendelix.sdk.api.filter.OfferFilterQuery
import com.zendelix.sdk.api.filter.PoiFilterQuery
import com.zendelix.sdk.api.filter.SkiResortFilterQuery
import com.zendelix.sdk.api.filter.SocialGroupFilterQuery
import com.zendelix.sdk.api.filter.StoryFilterQuery
import com.zendelix.sdk.api.filter.TaskFilterQuery
import com.zendelix.sdk.api.filter.TeamActivityFilterQuery
import com.zendelix.sdk.api.filter.TourFilterQuery
import com.zendelix.sdk.api.filter.WebcamFilterQuery
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.sdk.objects.search.SearchIdListAnswer

interface FilterModule : BaseModule {

    /**
     * The generic search types its results only as OoiSnippet or OoiDetailed. The typed methods
     * below return the concrete classes for one kind.
     */
    fun findOoiIds(filter: FilterQuery): BaseRequest<SearchIdListAnswer>

    fun findOoiIds(filter: FilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    fun findOoiSnippets(filter: FilterQuery): PageableRequest<OoiSnippet>

    fun findOoiSnippets(filter: FilterQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>

    fun findOois(filter: FilterQuery): PageableRequest<OoiDetailed>

    fun findOois(filter: FilterQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>

    /**
     * Challenge searches take a ChallengeFilterQuery and return ids as a SearchIdListAnswer,
     * snippets as ChallengeSnippet pages and full results as Challenge pages.
     */
    fun findChallengeIds(filter: ChallengeFilterQuery): BaseRequest<SearchIdListAnswer>

    fun findChallengeIds(filter: ChallengeFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    fun findChallengeSnippets(filter: ChallengeFilterQuery): PageableRequest<ChallengeSnippet>

    fun findChallengeSnippets(filter: ChallengeFilterQuery, cachingOptions: CachingOptions?): PageableRequest<ChallengeSnippet>

    fun findChallenges(filter: ChallengeFilterQuery): PageableRequest<Challenge>

    fun findChallenges(filter: ChallengeFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Challenge>

    /**
     * Event searches follow the same three levels with EventFilterQuery, paging EventSnippet and
     * Event.
     */
    fun findEventIds(filter: EventFilterQuery): BaseRequest<SearchIdListAnswer>

    fun findEventIds(filter: EventFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    fun findEventSnippets(filter: EventFilterQuery): PageableRequest<EventSnippet>

    fun findEventSnippets(filter: EventFilterQuery, cachingOptions: CachingOptions?): PageableRequest<EventSnippet>

    fun findEvents(filter: EventFilterQuery): PageableRequest<Event>

    fun findEvents(filter: EventFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Event>

    /**
     * For facilities the full search is declared before ids and snippets. Only the declaration
     * order differs, and the return types match the other kinds.
     */
    fun findFacilities(filter: FacilityFilterQuery): PageableRequest<Facility>

    fun findFacilities(filter: FacilityFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Facility>

    fun findFacilityIds(filter: FacilityFilterQuery): BaseRequest<SearchIdListAnswer>

    fun findFacilityIds(filter: FacilityFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    fun findFacilitySnippets(filter: FacilityFilterQuery): PageableRequest<FacilitySnippet>

    fun findFacilitySnippets(filter: FacilityFilterQuery, cachingOptions: CachingOptions?): PageableRequest<FacilitySnippet>

    /**
     * Gastronomy searches also list the full results first, paging Gastronomy, with the id and
     * GastronomySnippet variants after them.
     */
    fun findGastronomies(filter: GastronomyFilterQuery): PageableRequest<Gastronomy>

    fun findGastronomies(filter: GastronomyFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Gastronomy>

    fun findGastronomyIds(filter: GastronomyFilterQuery): BaseRequest<SearchIdListAnswer>

    fun findGastronomyIds(filter: GastronomyFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    fun findGastronomySnippets(filter: GastronomyFilterQuery): PageableRequest<GastronomySnippet>

    fun findGastronomySnippets(filter: GastronomyFilterQuery, cachingOptions: CachingOptions?): PageableRequest<GastronomySnippet>

    /**
     * Hut searches use HutFilterQuery and page HutSnippet and Hut.
     */
    fun findHutIds(filter: HutFilterQuery): BaseRequest<SearchIdListAnswer>

    fun findHutIds(filter: HutFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    fun findHutSnippets(filter: HutFilterQuery): PageableRequest<HutSnippet>

    fun findHutSnippets(filter: HutFilterQuery, cachingOptions: CachingOptions?): PageableRequest<HutSnippet>

    fun findHuts(filter: HutFilterQuery): PageableRequest<Hut>

    fun findHuts(filter: HutFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Hut>

    /**
     * findLiterature keeps the singular name for its full Literature pages, unlike the plural
     * names of the other kinds.
     */
    fun findLiterature(filter: LiteratureFilterQuery): PageableRequest<Literature>

    fun findLiterature(filter: LiteratureFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Literature>

    fun findLiteratureIds(filter: LiteratureFilterQuery): BaseRequest<SearchIdListAnswer>

    fun findLiteratureIds(filter: LiteratureFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    fun findLiteratureSnippets(filter: LiteratureFilterQuery): PageableRequest<LiteratureSnippet>

    fun findLiteratureSnippets(filter: LiteratureFilterQuery, cachingOptions: CachingOptions?): PageableRequest<LiteratureSnippet>

    /**
     * Lodging searches use LodgingFilterQuery and page LodgingSnippet and Lodging.
     */
    fun findLodgingIds(filter: LodgingFilterQuery): BaseRequest<SearchIdListAnswer>

    fun findLodgingIds(filter: LodgingFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    fun findLodgingSnippets(filter: LodgingFilterQuery): PageableRequest<LodgingSnippet>

    fun findLodgingSnippets(filter: LodgingFilterQuery, cachingOptions: CachingOptions?): PageableRequest<LodgingSnippet>

    fun findLodgings(filter: LodgingFilterQuery): PageableRequest<Lodging>

    fun findLodgings(filter: LodgingFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Lodging>

    /**
     * Offer searches use OfferFilterQuery and page OfferSnippet and Offer.
     */
    fun findOfferIds(filter: OfferFilterQuery): BaseRequest<SearchIdListAnswer>

    fun findOfferIds(filter: OfferFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    fun findOfferSnippets(filter: OfferFilterQuery): PageableRequest<OfferSnippet>

    fun findOfferSnippets(filter: OfferFilterQuery, cachingOptions: CachingOptions?): PageableRequest<OfferSnippet>

    fun findOffers(filter: OfferFilterQuery): PageableRequest<Offer>

    fun findOffers(filter: OfferFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Offer>

    /**
     * POI searches use PoiFilterQuery and page PoiSnippet and Poi.
     */
    fun findPoiIds(filter: PoiFilterQuery): BaseRequest<SearchIdListAnswer>

    fun findPoiIds(filter: PoiFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    fun findPoiSnippets(filter: PoiFilterQuery): PageableRequest<PoiSnippet>

    fun findPoiSnippets(filter: PoiFilterQuery, cachingOptions: CachingOptions?): PageableRequest<PoiSnippet>

    fun findPois(filter: PoiFilterQuery): PageableRequest<Poi>

    fun findPois(filter: PoiFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Poi>

    /**
     * Ski resort searches use SkiResortFilterQuery and page SkiResortSnippet and SkiResort.
     */
    fun findSkiResortIds(filter: SkiResortFilterQuery): BaseRequest<SearchIdListAnswer>

    fun findSkiResortIds(filter: SkiResortFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    fun findSkiResortSnippets(filter: SkiResortFilterQuery): PageableRequest<SkiResortSnippet>

    fun findSkiResortSnippets(filter: SkiResortFilterQuery, cachingOptions: CachingOptions?): PageableRequest<SkiResortSnippet>

    fun findSkiResorts(filter: SkiResortFilterQuery): PageableRequest<SkiResort>

    fun findSkiResorts(filter: SkiResortFilterQuery, cachingOptions: CachingOptions?): PageableRequest<SkiResort>

    /**
     * Social group searches use SocialGroupFilterQuery and page SocialGroupSnippet and
     * SocialGroup.
     */
    fun findSocialGroupIds(filter: SocialGroupFilterQuery): BaseRequest<SearchIdListAnswer>

    fun findSocialGroupIds(filter: SocialGroupFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    fun findSocialGroupSnippets(filter: SocialGroupFilterQuery): PageableRequest<SocialGroupSnippet>

    fun findSocialGroupSnippets(filter: SocialGroupFilterQuery, cachingOptions: CachingOptions?): PageableRequest<SocialGroupSnippet>

    fun findSocialGroups(filter: SocialGroupFilterQuery): PageableRequest<SocialGroup>

    fun findSocialGroups(filter: SocialGroupFilterQuery, cachingOptions: CachingOptions?): PageableRequest<SocialGroup>

    /**
     * Story searches declare the full Story pages before the ids and StorySnippet pages.
     */
    fun findStories(filter: StoryFilterQuery): PageableRequest<Story>

    fun findStories(filter: StoryFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Story>

    fun findStoryIds(filter: StoryFilterQuery): BaseRequest<SearchIdListAnswer>

    fun findStoryIds(filter: StoryFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    fun findStorySnippets(filter: StoryFilterQuery): PageableRequest<StorySnippet>

    fun findStorySnippets(filter: StoryFilterQuery, cachingOptions: CachingOptions?): PageableRequest<StorySnippet>

    /**
     * Task searches use TaskFilterQuery and page TaskSnippet and Task.
     */
    fun findTaskIds(filter: TaskFilterQuery): BaseRequest<SearchIdListAnswer>

    fun findTaskIds(filter: TaskFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    fun findTaskSnippets(filter: TaskFilterQuery): PageableRequest<TaskSnippet>

    fun findTaskSnippets(filter: TaskFilterQuery, cachingOptions: CachingOptions?): PageableRequest<TaskSnippet>

    fun findTasks(filter: TaskFilterQuery): PageableRequest<Task>

    fun findTasks(filter: TaskFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Task>

    /**
     * Team activity searches declare the full TeamActivity pages first, then ids and
     * TeamActivitySnippet pages.
     */
    fun findTeamActivities(filter: TeamActivityFilterQuery): PageableRequest<TeamActivity>

    fun findTeamActivities(filter: TeamActivityFilterQuery, cachingOptions: CachingOptions?): PageableRequest<TeamActivity>

    fun findTeamActivityIds(filter: TeamActivityFilterQuery): BaseRequest<SearchIdListAnswer>

    fun findTeamActivityIds(filter: TeamActivityFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    fun findTeamActivitySnippets(filter: TeamActivityFilterQuery): PageableRequest<TeamActivitySnippet>

    fun findTeamActivitySnippets(filter: TeamActivityFilterQuery, cachingOptions: CachingOptions?): PageableRequest<TeamActivitySnippet>

    /**
     * Tour searches use TourFilterQuery and page TourSnippet and Tour.
     */
    fun findTourIds(filter: TourFilterQuery): BaseRequest<SearchIdListAnswer>

    fun findTourIds(filter: TourFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    fun findTourSnippets(filter: TourFilterQuery): PageableRequest<TourSnippet>

    fun findTourSnippets(filter: TourFilterQuery, cachingOptions: CachingOptions?): PageableRequest<TourSnippet>

    fun findTours(filter: TourFilterQuery): PageableRequest<Tour>

    fun findTours(filter: TourFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Tour>

    /**
     * Webcam searches use WebcamFilterQuery and page WebcamSnippet and Webcam.
     */
    fun findWebcamIds(filter: WebcamFilterQuery): BaseRequest<SearchIdListAnswer>

    fun findWebcamIds(filter: WebcamFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    fun findWebcamSnippets(filter: WebcamFilterQuery): PageableRequest<WebcamSnippet>

    fun findWebcamSnippets(filter: WebcamFilterQuery, cachingOptions: CachingOptions?): PageableRequest<WebcamSnippet>

    fun findWebcams(filter: WebcamFilterQuery): PageableRequest<Webcam>

    fun findWebcams(filter: WebcamFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Webcam>

    /**
     * loadActivityScaleFilterSettings requires a non-null categoryId, while loadFilterSettings
     * accepts null. Both return a list of FilterSetting.
     */
    fun loadActivityScaleFilterSettings(type: FilterType, categoryId: String): BaseRequest<List<FilterSetting>>

    fun loadFilterSettings(type: FilterType, categoryId: String?): BaseRequest<List<FilterSetting>>

    /**
     * These overloads add a FilterQuery.QuantityFormat, which may be null.
     */
    fun loadActivityScaleFilterSettings(type: FilterType, categoryId: String, quantityFormat: FilterQuery.QuantityFormat?): BaseRequest<List<FilterSetting>>

    fun loadFilterSettings(type: FilterType, categoryId: String?, quantityFormat: FilterQuery.QuantityFormat?): BaseRequest<List<FilterSetting>>

    /**
     * These overloads add CachingOptions, which may be null, in place of the quantity format.
     */
    fun loadActivityScaleFilterSettings(type: FilterType, categoryId: String, cachingOptions: CachingOptions?): BaseRequest<List<FilterSetting>>

    fun loadFilterSettings(type: FilterType, categoryId: String?, cachingOptions: CachingOptions?): BaseRequest<List<FilterSetting>>

    /**
     * These forms take both extra arguments, so each settings call has four overloads in all.
     */
    fun loadActivityScaleFilterSettings(type: FilterType, categoryId: String, quantityFormat: FilterQuery.QuantityFormat?, cachingOptions: CachingOptions?): BaseRequest<List<FilterSetting>>

    fun loadFilterSettings(type: FilterType, categoryId: String?, quantityFormat: FilterQuery.QuantityFormat?, cachingOptions: CachingOptions?): BaseRequest<List<FilterSetting>>

    /**
     * Each constant holds its path segment in value, with USER holding "user".
     */
    enum class ApiBasePath(val value: String) {
        DEFAULT(""),
        USER("user")
    }
}
