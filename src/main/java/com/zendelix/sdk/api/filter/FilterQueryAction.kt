/*
 * Declares one handle overload for each filter query type, so an action that FilterQuery.apply
 * receives can treat each kind of query through its concrete type without casting. An
 * implementation must provide all twenty-one overloads.
 */
package com.zendelix.sdk.api.filter

public interface FilterQueryAction {

    /**
     * Adding a new filter query type means adding an overload here, which every implementation
     * must then provide.
     */
    public fun handle(poiFilterQuery: PoiFilterQuery)
    public fun handle(tourFilterQuery: TourFilterQuery)
    public fun handle(facilityFilterQuery: FacilityFilterQuery)
    public fun handle(offerFilterQuery: OfferFilterQuery)
    public fun handle(hutFilterQuery: HutFilterQuery)
    public fun handle(storyFilter: StoryFilterQuery)
    public fun handle(skiResortFilterQuery: SkiResortFilterQuery)
    public fun handle(trackFilterQuery: TrackFilterQuery)
    public fun handle(trackStatsFilterQuery: TrackStatsFilterQuery)
    public fun handle(webcamFilterQuery: WebcamFilterQuery)
    public fun handle(challengeFilterQuery: ChallengeFilterQuery)
    public fun handle(conditionFilterQuery: ConditionFilterQuery)
    public fun handle(eventFilterQuery: EventFilterQuery)
    public fun handle(gastronomyFilterQuery: GastronomyFilterQuery)
    public fun handle(planFilterQuery: PlanFilterQuery)
    public fun handle(imageFilterQuery: ImageFilterQuery)
    public fun handle(literatureFilterQuery: LiteratureFilterQuery)
    public fun handle(lodgingFilterQuery: LodgingFilterQuery)
    public fun handle(taskFilterQuery: TaskFilterQuery)
    public fun handle(teamActivityFilterQuery: TeamActivityFilterQuery)
    public fun handle(socialGroupFilterQuery: SocialGroupFilterQuery)
}
