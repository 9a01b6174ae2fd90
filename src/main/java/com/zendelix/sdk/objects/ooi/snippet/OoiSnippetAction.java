/*
 * Visitor over the snippet classes, with one handle overload per class. A snippet's apply() calls
 * handle(this), and Java picks the overload from that class's compile-time type, so each class
 * reaches its own method without instanceof checks. Implementations must provide every overload,
 * so adding a snippet class means adding a method here.
 */
package com.zendelix.sdk.objects.ooi.snippet;

@SuppressWarnings("unused")
public interface OoiSnippetAction {

	void handle(TourSnippet tour);

	void handle(TrackSnippet track);

	void handle(PoiSnippet poi);

	void handle(GastronomySnippet gastro);

	void handle(WebcamSnippet webcam);

	void handle(RegionSnippet region);

	void handle(AvalancheReportSnippet avalancheReport);

	void handle(AccessibilityReportSnippet accessibilityReport);

	void handle(ConditionSnippet condition);

	void handle(EventSnippet event);

	void handle(LodgingSnippet lodging);

	void handle(OfferSnippet offer);

	void handle(StorySnippet story);

	void handle(SkiResortSnippet skiresort);

	void handle(LiteratureSnippet literature);

	void handle(BasketSnippet basket);

	void handle(HutSnippet hut);

	void handle(CommentSnippet comment);

	void handle(UserSnippet user);

	void handle(OrganizationSnippet organisation);

	void handle(GuideSnippet guide);

	void handle(CustomPageSnippet customPage);

	void handle(LandingPageSnippet landingPage);

	void handle(KnowledgePageSnippet knowledgePage);

	void handle(FacilitySnippet facility);

	void handle(TaskSnippet task);

	void handle(ChallengeSnippet challenge);

	void handle(ImageSnippet image);

	void handle(DocumentSnippet document);

	void handle(SocialGroupSnippet socialGroup);

	void handle(TeamActivitySnippet teamActivity);

	void handle(MountainLiftSnippet mountainLift);

	void handle(SkiRunSnippet skiRun);

	void handle(CrossCountrySkiRunSnippet crossCountrySkiRun);

	void handle(SledgingTrackSnippet sledgingTrack);

	void handle(SnowShoeingTrackSnippet snowShoeingTrack);

	void handle(WinterHikingTrackSnippet winterHikingTrack);

	void handle(ProductSnippet product);

	/**
	 * Chosen only when apply() is called from a class whose static type matches none of the
	 * specific overloads above.
	 */
	void handle(OoiSnippet unknown);

}
