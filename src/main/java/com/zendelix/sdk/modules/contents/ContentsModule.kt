/*
 * Declares the content-loading surface. For each specific content type it offers eight members
 * that load one object or a list, either in full form or as the matching Snippet type, and each
 * with and without nullable CachingOptions. Single-id calls return a BaseRequest of one object,
 * while id-list calls return a PageableRequest. Generic loadOoi members cover any type through an
 * optional OoiType, three accessors hand out sub-modules, and the nested DataSource defines a
 * typed list loader. No member has a body, so each concrete implementer must provide every
 * overload.
 */
package com.zendelix.sdk.modules.contents

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.CrossCountrySkiRunSnippet
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.MountainLiftSnippet
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.ProductSnippet
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet
import com.zendelix.sdk.objects.ooi.snippet.SkiRunSnippet
import com.zendelix.sdk.objects.ooi.snippet.SledgingTrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.SnowShoeingTrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.snippet.WinterHikingTrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.MountainLift
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Product
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SkiRun
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack
import com.zendelix.sdk.api.contents.DisplayOption

/**
 * The sub-module accessors come first, and the remaining members are grouped by content type.
 * Adding a type means declaring its eight members here and implementing them in every concrete
 * implementer.
 */
interface ContentsModule : BaseModule {

    /**
     * Returns the sub-module that loads availabilities from an id paired with an OoiType.
     */
    fun availability(): ContentsAvailabilityModule

    /**
     * ContentsRelatedModule resolves from this package without an import, and its nested
     * DataSource is also what DataSource.getRelatedDataSource returns.
     */
    fun related(): ContentsRelatedModule

    /**
     * Like the two accessors above, this takes no arguments, so any per-call settings go to the
     * returned module's own methods.
     */
    fun reachability(): ContentsReachabilityModule

    /**
     * This id-only overload and the one below differ only by the nullable CachingOptions. Passing
     * null there is allowed by the type, and each form is a separate abstract member that
     * implementers fill in.
     */
    fun loadAccessibilityReport(id: String): BaseRequest<AccessibilityReport>

    fun loadAccessibilityReport(id: String, cachingOptions: CachingOptions?): BaseRequest<AccessibilityReport>

    /**
     * Returns AccessibilityReportSnippet, which is a different type from the full
     * AccessibilityReport, so the caller picks the result shape per call.
     */
    fun loadAccessibilityReportSnippet(id: String): BaseRequest<AccessibilityReportSnippet>

    fun loadAccessibilityReportSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<AccessibilityReportSnippet>

    /**
     * Takes a non-null list. The type allows an empty list and duplicate ids, and nothing in the
     * signature caps the list's length.
     */
    fun loadAccessibilityReportSnippets(ids: List<String>): PageableRequest<AccessibilityReportSnippet>

    fun loadAccessibilityReportSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<AccessibilityReportSnippet>

    /**
     * Full reports for many ids come back as a PageableRequest rather than a BaseRequest<List>.
     * This differs from DataSource.load, which yields a plain List.
     */
    fun loadAccessibilityReports(ids: List<String>): PageableRequest<AccessibilityReport>

    fun loadAccessibilityReports(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<AccessibilityReport>

    /**
     * For example, loadAvalancheReport(id) returns BaseRequest<AvalancheReport>, while
     * loadAvalancheReportSnippet(id) returns BaseRequest<AvalancheReportSnippet>; the two results
     * are unrelated as far as these signatures show.
     */
    fun loadAvalancheReport(id: String): BaseRequest<AvalancheReport>

    fun loadAvalancheReport(id: String, cachingOptions: CachingOptions?): BaseRequest<AvalancheReport>

    fun loadAvalancheReportSnippet(id: String): BaseRequest<AvalancheReportSnippet>

    fun loadAvalancheReportSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<AvalancheReportSnippet>

    /**
     * loadAvalancheReportSnippets(listOf(id1, id2)) returns
     * PageableRequest<AvalancheReportSnippet>, so two ids produce a pageable request rather than a
     * two-element List.
     */
    fun loadAvalancheReportSnippets(ids: List<String>): PageableRequest<AvalancheReportSnippet>

    fun loadAvalancheReportSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<AvalancheReportSnippet>

    fun loadAvalancheReports(ids: List<String>): PageableRequest<AvalancheReport>

    fun loadAvalancheReports(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<AvalancheReport>

    /**
     * loadBaskets(ids, null) has the same return type as loadBaskets(ids). The nullable parameter
     * lets a caller on the two-argument form pass no options explicitly.
     */
    fun loadBasket(id: String): BaseRequest<Basket>

    fun loadBasket(id: String, cachingOptions: CachingOptions?): BaseRequest<Basket>

    fun loadBasketSnippet(id: String): BaseRequest<BasketSnippet>

    fun loadBasketSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<BasketSnippet>

    fun loadBasketSnippets(ids: List<String>): PageableRequest<BasketSnippet>

    fun loadBasketSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<BasketSnippet>

    fun loadBaskets(ids: List<String>): PageableRequest<Basket>

    fun loadBaskets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Basket>

    /**
     * loadChallengeSnippet(id, options) yields BaseRequest<ChallengeSnippet>.
     * loadChallenges(listOf(id)) yields PageableRequest<Challenge>, even for a single-element
     * list.
     */
    fun loadChallenge(id: String): BaseRequest<Challenge>

    fun loadChallenge(id: String, cachingOptions: CachingOptions?): BaseRequest<Challenge>

    fun loadChallengeSnippet(id: String): BaseRequest<ChallengeSnippet>

    fun loadChallengeSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<ChallengeSnippet>

    fun loadChallengeSnippets(ids: List<String>): PageableRequest<ChallengeSnippet>

    fun loadChallengeSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<ChallengeSnippet>

    fun loadChallenges(ids: List<String>): PageableRequest<Challenge>

    fun loadChallenges(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Challenge>

    /**
     * Comment here is the content type imported from the verbose package, and CommentSnippet is
     * its snippet counterpart.
     */
    fun loadComment(id: String): BaseRequest<Comment>

    fun loadComment(id: String, cachingOptions: CachingOptions?): BaseRequest<Comment>

    fun loadCommentSnippet(id: String): BaseRequest<CommentSnippet>

    fun loadCommentSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<CommentSnippet>

    fun loadCommentSnippets(ids: List<String>): PageableRequest<CommentSnippet>

    fun loadCommentSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<CommentSnippet>

    fun loadComments(ids: List<String>): PageableRequest<Comment>

    fun loadComments(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Comment>

    /**
     * loadConditions(emptyList()) compiles, because the List<String> type fixes only non-nullness;
     * these signatures do not define what an empty id list yields.
     */
    fun loadCondition(id: String): BaseRequest<Condition>

    fun loadCondition(id: String, cachingOptions: CachingOptions?): BaseRequest<Condition>

    fun loadConditionSnippet(id: String): BaseRequest<ConditionSnippet>

    fun loadConditionSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<ConditionSnippet>

    fun loadConditionSnippets(ids: List<String>): PageableRequest<ConditionSnippet>

    fun loadConditionSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<ConditionSnippet>

    fun loadConditions(ids: List<String>): PageableRequest<Condition>

    fun loadConditions(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Condition>

    /**
     * Cross-country ski runs use their own CrossCountrySkiRun types, which are separate from the
     * SkiRun types returned by the loadSlope members.
     */
    fun loadCrossCountrySkiRun(id: String): BaseRequest<CrossCountrySkiRun>

    fun loadCrossCountrySkiRun(id: String, cachingOptions: CachingOptions?): BaseRequest<CrossCountrySkiRun>

    fun loadCrossCountrySkiRunSnippet(id: String): BaseRequest<CrossCountrySkiRunSnippet>

    fun loadCrossCountrySkiRunSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<CrossCountrySkiRunSnippet>

    fun loadCrossCountrySkiRunSnippets(ids: List<String>): PageableRequest<CrossCountrySkiRunSnippet>

    fun loadCrossCountrySkiRunSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<CrossCountrySkiRunSnippet>

    fun loadCrossCountrySkiRuns(ids: List<String>): PageableRequest<CrossCountrySkiRun>

    fun loadCrossCountrySkiRuns(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<CrossCountrySkiRun>

    /**
     * loadCustomPage(id) returns BaseRequest<CustomPage>. To pass caching options, a call site
     * must switch to the two-argument overload, because no parameter has a default value.
     */
    fun loadCustomPage(id: String): BaseRequest<CustomPage>

    fun loadCustomPage(id: String, cachingOptions: CachingOptions?): BaseRequest<CustomPage>

    fun loadCustomPageSnippet(id: String): BaseRequest<CustomPageSnippet>

    fun loadCustomPageSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<CustomPageSnippet>

    fun loadCustomPageSnippets(ids: List<String>): PageableRequest<CustomPageSnippet>

    fun loadCustomPageSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<CustomPageSnippet>

    fun loadCustomPages(ids: List<String>): PageableRequest<CustomPage>

    fun loadCustomPages(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<CustomPage>

    /**
     * Document names the imported verbose content class, and DocumentSnippet is its snippet
     * counterpart; loadDocuments(ids) returns PageableRequest<Document>.
     */
    fun loadDocument(id: String): BaseRequest<Document>

    fun loadDocument(id: String, cachingOptions: CachingOptions?): BaseRequest<Document>

    fun loadDocumentSnippet(id: String): BaseRequest<DocumentSnippet>

    fun loadDocumentSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<DocumentSnippet>

    fun loadDocumentSnippets(ids: List<String>): PageableRequest<DocumentSnippet>

    fun loadDocumentSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<DocumentSnippet>

    fun loadDocuments(ids: List<String>): PageableRequest<Document>

    fun loadDocuments(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Document>

    /**
     * loadEvent(id, null) resolves without ambiguity, because each name in this group has only one
     * two-argument overload; contrast this with the loadOoi family below.
     */
    fun loadEvent(id: String): BaseRequest<Event>

    fun loadEvent(id: String, cachingOptions: CachingOptions?): BaseRequest<Event>

    fun loadEventSnippet(id: String): BaseRequest<EventSnippet>

    fun loadEventSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<EventSnippet>

    fun loadEventSnippets(ids: List<String>): PageableRequest<EventSnippet>

    fun loadEventSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<EventSnippet>

    fun loadEvents(ids: List<String>): PageableRequest<Event>

    fun loadEvents(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Event>

    /**
     * In this group, and in those for gastronomy, stories and team activities, the list loader is
     * declared before the single-id one; the group still holds the same eight members.
     */
    fun loadFacilities(ids: List<String>): PageableRequest<Facility>

    fun loadFacilities(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Facility>

    fun loadFacility(id: String): BaseRequest<Facility>

    fun loadFacility(id: String, cachingOptions: CachingOptions?): BaseRequest<Facility>

    fun loadFacilitySnippet(id: String): BaseRequest<FacilitySnippet>

    fun loadFacilitySnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<FacilitySnippet>

    fun loadFacilitySnippets(ids: List<String>): PageableRequest<FacilitySnippet>

    fun loadFacilitySnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<FacilitySnippet>

    /**
     * loadGastronomies(listOf(id1, id2, id3)) returns PageableRequest<Gastronomy>. The irregular
     * plural is the only naming difference from the single-id loadGastronomy.
     */
    fun loadGastronomies(ids: List<String>): PageableRequest<Gastronomy>

    fun loadGastronomies(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Gastronomy>

    fun loadGastronomy(id: String): BaseRequest<Gastronomy>

    fun loadGastronomy(id: String, cachingOptions: CachingOptions?): BaseRequest<Gastronomy>

    fun loadGastronomySnippet(id: String): BaseRequest<GastronomySnippet>

    fun loadGastronomySnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<GastronomySnippet>

    fun loadGastronomySnippets(ids: List<String>): PageableRequest<GastronomySnippet>

    fun loadGastronomySnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<GastronomySnippet>

    /**
     * loadGuide(id, null) returns BaseRequest<Guide>, and loadGuideSnippets(listOf(id)) returns
     * PageableRequest<GuideSnippet>; the result type follows the Snippet suffix, not the argument
     * count.
     */
    fun loadGuide(id: String): BaseRequest<Guide>

    fun loadGuide(id: String, cachingOptions: CachingOptions?): BaseRequest<Guide>

    fun loadGuideSnippet(id: String): BaseRequest<GuideSnippet>

    fun loadGuideSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<GuideSnippet>

    fun loadGuideSnippets(ids: List<String>): PageableRequest<GuideSnippet>

    fun loadGuideSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<GuideSnippet>

    fun loadGuides(ids: List<String>): PageableRequest<Guide>

    fun loadGuides(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Guide>

    /**
     * A call such as loadHutSnippet(id) yields BaseRequest<HutSnippet>. Getting the full Hut for
     * the same id is a separate call to loadHut.
     */
    fun loadHut(id: String): BaseRequest<Hut>

    fun loadHut(id: String, cachingOptions: CachingOptions?): BaseRequest<Hut>

    fun loadHutSnippet(id: String): BaseRequest<HutSnippet>

    fun loadHutSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<HutSnippet>

    fun loadHutSnippets(ids: List<String>): PageableRequest<HutSnippet>

    fun loadHutSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<HutSnippet>

    fun loadHuts(ids: List<String>): PageableRequest<Hut>

    fun loadHuts(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Hut>

    /**
     * Image is the imported verbose content class, so the import list decides which Image these
     * signatures mean.
     */
    fun loadImage(id: String): BaseRequest<Image>

    fun loadImage(id: String, cachingOptions: CachingOptions?): BaseRequest<Image>

    fun loadImageSnippet(id: String): BaseRequest<ImageSnippet>

    fun loadImageSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<ImageSnippet>

    fun loadImageSnippets(ids: List<String>): PageableRequest<ImageSnippet>

    fun loadImageSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<ImageSnippet>

    fun loadImages(ids: List<String>): PageableRequest<Image>

    fun loadImages(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Image>

    /**
     * loadKnowledgePages(listOf(id1, id2)) returns PageableRequest<KnowledgePage>, while each
     * single-id call returns a BaseRequest around one KnowledgePage.
     */
    fun loadKnowledgePage(id: String): BaseRequest<KnowledgePage>

    fun loadKnowledgePage(id: String, cachingOptions: CachingOptions?): BaseRequest<KnowledgePage>

    fun loadKnowledgePageSnippet(id: String): BaseRequest<KnowledgePageSnippet>

    fun loadKnowledgePageSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<KnowledgePageSnippet>

    fun loadKnowledgePageSnippets(ids: List<String>): PageableRequest<KnowledgePageSnippet>

    fun loadKnowledgePageSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<KnowledgePageSnippet>

    fun loadKnowledgePages(ids: List<String>): PageableRequest<KnowledgePage>

    fun loadKnowledgePages(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<KnowledgePage>

    /**
     * LandingPage and LandingPageSnippet are distinct imported types. For example,
     * loadLandingPageSnippets(ids, options) returns PageableRequest<LandingPageSnippet>.
     */
    fun loadLandingPage(id: String): BaseRequest<LandingPage>

    fun loadLandingPage(id: String, cachingOptions: CachingOptions?): BaseRequest<LandingPage>

    fun loadLandingPageSnippet(id: String): BaseRequest<LandingPageSnippet>

    fun loadLandingPageSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<LandingPageSnippet>

    fun loadLandingPageSnippets(ids: List<String>): PageableRequest<LandingPageSnippet>

    fun loadLandingPageSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<LandingPageSnippet>

    fun loadLandingPages(ids: List<String>): PageableRequest<LandingPage>

    fun loadLandingPages(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<LandingPage>

    /**
     * loadLodging(id) returns BaseRequest<Lodging>, and loadLodgings(ids) returns
     * PageableRequest<Lodging>; the two differ only by the trailing s and the parameter type.
     */
    fun loadLodging(id: String): BaseRequest<Lodging>

    fun loadLodging(id: String, cachingOptions: CachingOptions?): BaseRequest<Lodging>

    fun loadLodgingSnippet(id: String): BaseRequest<LodgingSnippet>

    fun loadLodgingSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<LodgingSnippet>

    fun loadLodgingSnippets(ids: List<String>): PageableRequest<LodgingSnippet>

    fun loadLodgingSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<LodgingSnippet>

    fun loadLodgings(ids: List<String>): PageableRequest<Lodging>

    fun loadLodgings(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Lodging>

    /**
     * loadMountainLiftSnippet(id, options) returns BaseRequest<MountainLiftSnippet>. Either form
     * accepts null options.
     */
    fun loadMountainLift(id: String): BaseRequest<MountainLift>

    fun loadMountainLift(id: String, cachingOptions: CachingOptions?): BaseRequest<MountainLift>

    fun loadMountainLiftSnippet(id: String): BaseRequest<MountainLiftSnippet>

    fun loadMountainLiftSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<MountainLiftSnippet>

    fun loadMountainLiftSnippets(ids: List<String>): PageableRequest<MountainLiftSnippet>

    fun loadMountainLiftSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<MountainLiftSnippet>

    fun loadMountainLifts(ids: List<String>): PageableRequest<MountainLift>

    fun loadMountainLifts(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<MountainLift>

    /**
     * For example, loadOfferSnippets(listOf(id1)) returns PageableRequest<OfferSnippet>, and
     * loadOffer(id1) returns BaseRequest<Offer>.
     */
    fun loadOffer(id: String): BaseRequest<Offer>

    fun loadOffer(id: String, cachingOptions: CachingOptions?): BaseRequest<Offer>

    fun loadOfferSnippet(id: String): BaseRequest<OfferSnippet>

    fun loadOfferSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<OfferSnippet>

    fun loadOfferSnippets(ids: List<String>): PageableRequest<OfferSnippet>

    fun loadOfferSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<OfferSnippet>

    fun loadOffers(ids: List<String>): PageableRequest<Offer>

    fun loadOffers(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Offer>

    /**
     * The result is typed as OoiDetailed rather than a concrete class, so the static type names no
     * specific content class for the loaded object.
     */
    fun loadOoi(id: String): BaseRequest<OoiDetailed>

    fun loadOoi(id: String, cachingOptions: CachingOptions?): BaseRequest<OoiDetailed>

    /**
     * A bare null as the second argument matches both this overload and the CachingOptions one, so
     * Kotlin reports loadOoi(id, null) as ambiguous. Use a named argument such as type = null, or
     * a typed null, to choose.
     */
    fun loadOoi(id: String, type: OoiType?): BaseRequest<OoiDetailed>

    /**
     * This is the fullest form. The other three loadOoi overloads drop the type, the caching
     * options, or both.
     */
    fun loadOoi(id: String, type: OoiType?, cachingOptions: CachingOptions?): BaseRequest<OoiDetailed>

    fun loadOoiSnippet(id: String): BaseRequest<OoiSnippet>

    fun loadOoiSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<OoiSnippet>

    /**
     * The same null ambiguity applies here: loadOoiSnippet(id, null) matches both two-argument
     * overloads, because type and cachingOptions are both nullable.
     */
    fun loadOoiSnippet(id: String, type: OoiType?): BaseRequest<OoiSnippet>

    fun loadOoiSnippet(id: String, type: OoiType?, cachingOptions: CachingOptions?): BaseRequest<OoiSnippet>

    fun loadOoiSnippets(ids: List<String>): PageableRequest<OoiSnippet>

    fun loadOoiSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>

    /**
     * loadOoiSnippets(ids, null) is ambiguous between this overload and the CachingOptions one.
     * Name the argument to pick one.
     */
    fun loadOoiSnippets(ids: List<String>, type: OoiType?): PageableRequest<OoiSnippet>

    fun loadOoiSnippets(ids: List<String>, type: OoiType?, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>

    /**
     * The list form returns PageableRequest<OoiDetailed>, so a mixed id list yields items typed
     * only as OoiDetailed.
     */
    fun loadOois(ids: List<String>): PageableRequest<OoiDetailed>

    fun loadOois(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>

    /**
     * As with the other generic loaders, passing null here needs a named or typed argument to
     * avoid ambiguity with the CachingOptions overload.
     */
    fun loadOois(ids: List<String>, type: OoiType?): PageableRequest<OoiDetailed>

    fun loadOois(ids: List<String>, type: OoiType?, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>

    /**
     * loadOrganization(id) returns BaseRequest<Organization>, and loadOrganizationSnippets(ids)
     * returns PageableRequest<OrganizationSnippet>.
     */
    fun loadOrganization(id: String): BaseRequest<Organization>

    fun loadOrganization(id: String, cachingOptions: CachingOptions?): BaseRequest<Organization>

    fun loadOrganizationSnippet(id: String): BaseRequest<OrganizationSnippet>

    fun loadOrganizationSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<OrganizationSnippet>

    fun loadOrganizationSnippets(ids: List<String>): PageableRequest<OrganizationSnippet>

    fun loadOrganizationSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<OrganizationSnippet>

    fun loadOrganizations(ids: List<String>): PageableRequest<Organization>

    fun loadOrganizations(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Organization>

    /**
     * loadPois(listOf(id1, id2)) returns PageableRequest<Poi>, and loadPoiSnippet(id1, null)
     * returns BaseRequest<PoiSnippet>.
     */
    fun loadPoi(id: String): BaseRequest<Poi>

    fun loadPoi(id: String, cachingOptions: CachingOptions?): BaseRequest<Poi>

    fun loadPoiSnippet(id: String): BaseRequest<PoiSnippet>

    fun loadPoiSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<PoiSnippet>

    fun loadPoiSnippets(ids: List<String>): PageableRequest<PoiSnippet>

    fun loadPoiSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<PoiSnippet>

    fun loadPois(ids: List<String>): PageableRequest<Poi>

    fun loadPois(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Poi>

    /**
     * Product has the usual eight members, for example loadProductSnippet(id, options) returning
     * BaseRequest<ProductSnippet>.
     */
    fun loadProduct(id: String): BaseRequest<Product>

    fun loadProduct(id: String, cachingOptions: CachingOptions?): BaseRequest<Product>

    fun loadProductSnippet(id: String): BaseRequest<ProductSnippet>

    fun loadProductSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<ProductSnippet>

    fun loadProductSnippets(ids: List<String>): PageableRequest<ProductSnippet>

    fun loadProductSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<ProductSnippet>

    fun loadProducts(ids: List<String>): PageableRequest<Product>

    fun loadProducts(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Product>

    /**
     * loadRegions(ids, options) returns PageableRequest<Region>, and the single-id calls return a
     * BaseRequest around one Region or RegionSnippet.
     */
    fun loadRegion(id: String): BaseRequest<Region>

    fun loadRegion(id: String, cachingOptions: CachingOptions?): BaseRequest<Region>

    fun loadRegionSnippet(id: String): BaseRequest<RegionSnippet>

    fun loadRegionSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<RegionSnippet>

    fun loadRegionSnippets(ids: List<String>): PageableRequest<RegionSnippet>

    fun loadRegionSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<RegionSnippet>

    fun loadRegions(ids: List<String>): PageableRequest<Region>

    fun loadRegions(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Region>

    /**
     * loadSkiResort(id) returns BaseRequest<SkiResort>. SkiResort is distinct from the SkiRun
     * types that the loadSlope members return.
     */
    fun loadSkiResort(id: String): BaseRequest<SkiResort>

    fun loadSkiResort(id: String, cachingOptions: CachingOptions?): BaseRequest<SkiResort>

    fun loadSkiResortSnippet(id: String): BaseRequest<SkiResortSnippet>

    fun loadSkiResortSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<SkiResortSnippet>

    fun loadSkiResortSnippets(ids: List<String>): PageableRequest<SkiResortSnippet>

    fun loadSkiResortSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SkiResortSnippet>

    fun loadSkiResorts(ids: List<String>): PageableRequest<SkiResort>

    fun loadSkiResorts(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SkiResort>

    /**
     * loadSledgingTrackSnippets(listOf(id)) returns PageableRequest<SledgingTrackSnippet>, even
     * though only one id is given.
     */
    fun loadSledgingTrack(id: String): BaseRequest<SledgingTrack>

    fun loadSledgingTrack(id: String, cachingOptions: CachingOptions?): BaseRequest<SledgingTrack>

    fun loadSledgingTrackSnippet(id: String): BaseRequest<SledgingTrackSnippet>

    fun loadSledgingTrackSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<SledgingTrackSnippet>

    fun loadSledgingTrackSnippets(ids: List<String>): PageableRequest<SledgingTrackSnippet>

    fun loadSledgingTrackSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SledgingTrackSnippet>

    fun loadSledgingTracks(ids: List<String>): PageableRequest<SledgingTrack>

    fun loadSledgingTracks(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SledgingTrack>

    /**
     * These members are named Slope but typed SkiRun and SkiRunSnippet. No member here is named
     * after SkiRun, so look for ski run loaders by type rather than by name.
     */
    fun loadSlope(id: String): BaseRequest<SkiRun>

    fun loadSlope(id: String, cachingOptions: CachingOptions?): BaseRequest<SkiRun>

    fun loadSlopeSnippet(id: String): BaseRequest<SkiRunSnippet>

    fun loadSlopeSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<SkiRunSnippet>

    /**
     * For example, loadSlopeSnippets(ids) returns PageableRequest<SkiRunSnippet>.
     */
    fun loadSlopeSnippets(ids: List<String>): PageableRequest<SkiRunSnippet>

    fun loadSlopeSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SkiRunSnippet>

    fun loadSlopes(ids: List<String>): PageableRequest<SkiRun>

    fun loadSlopes(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SkiRun>

    /**
     * loadSnowShoeingTrack(id, null) returns BaseRequest<SnowShoeingTrack>, and
     * loadSnowShoeingTracks(ids) returns PageableRequest<SnowShoeingTrack>.
     */
    fun loadSnowShoeingTrack(id: String): BaseRequest<SnowShoeingTrack>

    fun loadSnowShoeingTrack(id: String, cachingOptions: CachingOptions?): BaseRequest<SnowShoeingTrack>

    fun loadSnowShoeingTrackSnippet(id: String): BaseRequest<SnowShoeingTrackSnippet>

    fun loadSnowShoeingTrackSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<SnowShoeingTrackSnippet>

    fun loadSnowShoeingTrackSnippets(ids: List<String>): PageableRequest<SnowShoeingTrackSnippet>

    fun loadSnowShoeingTrackSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SnowShoeingTrackSnippet>

    fun loadSnowShoeingTracks(ids: List<String>): PageableRequest<SnowShoeingTrack>

    fun loadSnowShoeingTracks(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SnowShoeingTrack>

    /**
     * loadSocialGroupSnippet(id) returns BaseRequest<SocialGroupSnippet>, and
     * loadSocialGroups(ids) returns PageableRequest<SocialGroup>.
     */
    fun loadSocialGroup(id: String): BaseRequest<SocialGroup>

    fun loadSocialGroup(id: String, cachingOptions: CachingOptions?): BaseRequest<SocialGroup>

    fun loadSocialGroupSnippet(id: String): BaseRequest<SocialGroupSnippet>

    fun loadSocialGroupSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<SocialGroupSnippet>

    fun loadSocialGroupSnippets(ids: List<String>): PageableRequest<SocialGroupSnippet>

    fun loadSocialGroupSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SocialGroupSnippet>

    fun loadSocialGroups(ids: List<String>): PageableRequest<SocialGroup>

    fun loadSocialGroups(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SocialGroup>

    /**
     * The list loader for stories uses the plural Stories and is declared first.
     * loadStories(listOf(id1, id2)) returns PageableRequest<Story>.
     */
    fun loadStories(ids: List<String>): PageableRequest<Story>

    fun loadStories(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Story>

    fun loadStory(id: String): BaseRequest<Story>

    fun loadStory(id: String, cachingOptions: CachingOptions?): BaseRequest<Story>

    fun loadStorySnippet(id: String): BaseRequest<StorySnippet>

    fun loadStorySnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<StorySnippet>

    fun loadStorySnippets(ids: List<String>): PageableRequest<StorySnippet>

    fun loadStorySnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<StorySnippet>

    /**
     * Task is the imported verbose content class. loadTask(id) returns BaseRequest<Task>, and
     * loadTaskSnippets(ids) returns PageableRequest<TaskSnippet>.
     */
    fun loadTask(id: String): BaseRequest<Task>

    fun loadTask(id: String, cachingOptions: CachingOptions?): BaseRequest<Task>

    fun loadTaskSnippet(id: String): BaseRequest<TaskSnippet>

    fun loadTaskSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<TaskSnippet>

    fun loadTaskSnippets(ids: List<String>): PageableRequest<TaskSnippet>

    fun loadTaskSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<TaskSnippet>

    fun loadTasks(ids: List<String>): PageableRequest<Task>

    fun loadTasks(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Task>

    /**
     * loadTeamActivities(ids) returns PageableRequest<TeamActivity>. The single-id loaders that
     * follow return BaseRequest<TeamActivity> or BaseRequest<TeamActivitySnippet>.
     */
    fun loadTeamActivities(ids: List<String>): PageableRequest<TeamActivity>

    fun loadTeamActivities(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<TeamActivity>

    fun loadTeamActivity(id: String): BaseRequest<TeamActivity>

    fun loadTeamActivity(id: String, cachingOptions: CachingOptions?): BaseRequest<TeamActivity>

    fun loadTeamActivitySnippet(id: String): BaseRequest<TeamActivitySnippet>

    fun loadTeamActivitySnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<TeamActivitySnippet>

    fun loadTeamActivitySnippets(ids: List<String>): PageableRequest<TeamActivitySnippet>

    fun loadTeamActivitySnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<TeamActivitySnippet>

    /**
     * loadTour(id, options) returns BaseRequest<Tour>, and loadTourSnippets(listOf(id)) returns
     * PageableRequest<TourSnippet>.
     */
    fun loadTour(id: String): BaseRequest<Tour>

    fun loadTour(id: String, cachingOptions: CachingOptions?): BaseRequest<Tour>

    fun loadTourSnippet(id: String): BaseRequest<TourSnippet>

    fun loadTourSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<TourSnippet>

    fun loadTourSnippets(ids: List<String>): PageableRequest<TourSnippet>

    fun loadTourSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<TourSnippet>

    fun loadTours(ids: List<String>): PageableRequest<Tour>

    fun loadTours(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Tour>

    /**
     * Track has its own types, apart from the sledging, snow-shoeing and winter-hiking track
     * types, so each needs its own group of loaders.
     */
    fun loadTrack(id: String): BaseRequest<Track>

    fun loadTrack(id: String, cachingOptions: CachingOptions?): BaseRequest<Track>

    fun loadTrackSnippet(id: String): BaseRequest<TrackSnippet>

    fun loadTrackSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<TrackSnippet>

    fun loadTrackSnippets(ids: List<String>): PageableRequest<TrackSnippet>

    fun loadTrackSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<TrackSnippet>

    fun loadTracks(ids: List<String>): PageableRequest<Track>

    fun loadTracks(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Track>

    /**
     * loadUser(id) returns the full User, while loadUserSnippets(ids) returns a PageableRequest of
     * UserSnippet values.
     */
    fun loadUser(id: String): BaseRequest<User>

    fun loadUser(id: String, cachingOptions: CachingOptions?): BaseRequest<User>

    fun loadUserSnippet(id: String): BaseRequest<UserSnippet>

    fun loadUserSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<UserSnippet>

    fun loadUserSnippets(ids: List<String>): PageableRequest<UserSnippet>

    fun loadUserSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<UserSnippet>

    fun loadUsers(ids: List<String>): PageableRequest<User>

    fun loadUsers(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<User>

    /**
     * loadWebcams(listOf(id1, id2)) returns PageableRequest<Webcam>, and loadWebcamSnippet(id1)
     * returns BaseRequest<WebcamSnippet>.
     */
    fun loadWebcam(id: String): BaseRequest<Webcam>

    fun loadWebcam(id: String, cachingOptions: CachingOptions?): BaseRequest<Webcam>

    fun loadWebcamSnippet(id: String): BaseRequest<WebcamSnippet>

    fun loadWebcamSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<WebcamSnippet>

    fun loadWebcamSnippets(ids: List<String>): PageableRequest<WebcamSnippet>

    fun loadWebcamSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<WebcamSnippet>

    fun loadWebcams(ids: List<String>): PageableRequest<Webcam>

    fun loadWebcams(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Webcam>

    /**
     * loadWinterHikingTrackSnippets(ids, null) returns PageableRequest<WinterHikingTrackSnippet>,
     * and the single-id forms return a BaseRequest of one track or snippet.
     */
    fun loadWinterHikingTrack(id: String): BaseRequest<WinterHikingTrack>

    fun loadWinterHikingTrack(id: String, cachingOptions: CachingOptions?): BaseRequest<WinterHikingTrack>

    fun loadWinterHikingTrackSnippet(id: String): BaseRequest<WinterHikingTrackSnippet>

    fun loadWinterHikingTrackSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<WinterHikingTrackSnippet>

    fun loadWinterHikingTrackSnippets(ids: List<String>): PageableRequest<WinterHikingTrackSnippet>

    fun loadWinterHikingTrackSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<WinterHikingTrackSnippet>

    fun loadWinterHikingTracks(ids: List<String>): PageableRequest<WinterHikingTrack>

    fun loadWinterHikingTracks(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<WinterHikingTrack>

    /**
     * The literature group comes after the winter-hiking group and breaks the alphabetical order
     * of the groups above, so look for it by name.
     */
    fun loadLiterature(id: String): BaseRequest<Literature>

    fun loadLiterature(id: String, cachingOptions: CachingOptions?): BaseRequest<Literature>

    fun loadLiteratureSnippet(id: String): BaseRequest<LiteratureSnippet>

    fun loadLiteratureSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<LiteratureSnippet>

    fun loadLiteratureSnippets(ids: List<String>): PageableRequest<LiteratureSnippet>

    fun loadLiteratureSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<LiteratureSnippet>

    /**
     * This shares the name loadLiterature with the single-id loader, and only the parameter type,
     * List<String> versus String, picks the overload. For example, loadLiterature(listOf(id))
     * returns PageableRequest<Literature>.
     */
    fun loadLiterature(ids: List<String>): PageableRequest<Literature>

    fun loadLiterature(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Literature>

    /**
     * This is a loading contract separate from the module methods above. Its load function takes
     * ids, a DisplayOption, an optional OoiType and a Class<T>, bounded by OoiSnippet, whose
     * runtime value carries the type that JVM erasure removes from T. It also takes a nullable
     * DataSource of its own type and nullable caching options. It returns a nullable BaseRequest
     * over a plain List<T>, not a PageableRequest, so callers must handle a null request.
     */
    interface DataSource {

        // The result is nullable, so callers must handle the case where no related-content data
        // source is returned.
        fun getRelatedDataSource(): ContentsRelatedModule.DataSource?

        fun <T : OoiSnippet> load(
            defaultDataSource: DataSource?,
            ids: List<String>,
            displayOption: DisplayOption,
            type: OoiType?,
            classType: Class<T>,
            cachingOptions: CachingOptions?
        ): BaseRequest<List<T>>?
    }
}
