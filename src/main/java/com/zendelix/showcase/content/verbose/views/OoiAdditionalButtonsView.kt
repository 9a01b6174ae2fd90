/*
 * Builds the list of extra action buttons shown on the detail screen of a detailed object. bind
 * clears the layout and passes this view to detailed.apply as its OoiDetailedAction; the handle
 * overloads below are where buttons are added for each object type. Each button goes through
 * addActionButton, which adds it only when the OoiAction reports itself available for that object.
 * A click hands the button's OoiAction to the DetailCallback set through setListener. After the
 * handlers run, bind shows the layout only if at least one SelectionButton child exists.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.StringRes
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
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
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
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
import app.action2.DetailCallback
import app.action2.OoiAction
import app.avalanche.ui.OoiDetailedView
import androidx.core.view.children
import app.list.SelectionButtonLayout
import app.units.format.FormatterFactory

/**
 * A SelectionButtonLayout that is also the OoiDetailedView bound on the detail screen and the
 * OoiDetailedAction handed to detailed.apply. Its children are rebuilt from scratch on every bind
 * call.
 */
class OoiAdditionalButtonsView(
    context: Context, attrs: AttributeSet?
) : SelectionButtonLayout(context, attrs), OoiDetailedView, OoiDetailedAction {

    /**
     * Resolves the string resource in the view's current context, then applies the same
     * availability check as addActionButton.
     */
    fun addButton(@StringRes textRes: Int, action: OoiAction, detailed: OoiDetailed) {
        addActionButton(context.getString(textRes), action, detailed)
    }

    /**
     * Most handlers reach this method through addButton with a resource id; calling it directly
     * lets a caller pass text that is already resolved.
     */
    fun addActionButton(text: String, action: OoiAction, detailed: OoiDetailed) {
        // An unavailable action adds no child at all, not a disabled button, so a handler's
        // buttons can shrink to none and bind will then hide the layout.
        if (action.isAvailable(context, detailed)) {
            // addButton(text) is the SelectionButtonLayout overload that takes a String, not the
            // resource-id overload above, so there is no recursion. The listener captures the
            // action, not the object; the callback gets only the OoiAction.
            addButton(text).setOnClickListener { onButtonClick(action) }
        }
    }

    fun addDivider(detailed: OoiDetailed) {
    }

    /**
     * Shared by Condition, Event, Offer, Story, SkiResort and Literature, and always added last in
     * those handlers. It still passes the availability check.
     */
    fun addRelatedContentButton(detailed: OoiDetailed) {
        addButton(R.string.related_content, OoiAction.OPEN_OOIS, detailed)
    }

    @JvmField
    var listener: DetailCallback? = null

    /**
     * When no listener has been set, the click is dropped without any error.
     */
    private fun onButtonClick(action: OoiAction) {
        listener?.onResult(action)
    }

    /**
     * Replaces any earlier listener. Buttons that already exist read the field when clicked, so
     * they reach the new one.
     */
    override fun setListener(listener: DetailCallback) {
        this.listener = listener
    }

    /**
     * The oax, glideRequests and formatter arguments are not used here; only the detailed object
     * drives which buttons appear.
     */
    override fun bind(
        oax: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed
    ) {
        // Clears the buttons from any earlier bind, so binding a second object does not add to the
        // first one's list.
        removeAllViews()

        // Any handler for a type not listed below adds nothing. That leaves the layout empty, and
        // the visibility check then hides it.
        detailed.apply(this)

        // This runs after the handler and overrides whatever visibility the handler set. Children
        // added by addDivider(childCount) only count if they are SelectionButtons, so a divider
        // alone leaves the view GONE.
        visibility = if (children.any { it is SelectionButton }) View.VISIBLE else View.GONE
    }

    override fun handle(tour: Tour) {
        // A tour labelled PLAN returns before adding anything. The layout stays empty, so bind
        // also ends on GONE and its final check agrees with this early exit.
        if (tour.hasLabel(Label.PLAN)) {
            visibility = View.GONE
            return
        }

        // Called with the current child count, which is 0 right after removeAllViews in bind.
        // Every handler that calls it does so before adding its first button.
        addDivider(childCount)

        // Buttons appear in call order, so this sequence is the on-screen order for tours. Each
        // one is dropped individually when its action is unavailable.
        addButton(R.string.details, OoiAction.OPEN_DETAILS, tour)

        addButton(R.string.directions, OoiAction.OPEN_ROADBOOK, tour)

        addButton(R.string.journey, OoiAction.OPEN_GETTING_THERE_MODULE, tour)

        addButton(R.string.restStop, OoiAction.OPEN_REST_STOPS, tour)

        addButton(R.string.literature, OoiAction.OPEN_LITERATURE, tour)

        addButton(R.string.currentInfos, OoiAction.OPEN_CURRENT_INFORMATION, tour)

        addButton(R.string.stages, OoiAction.OPEN_STAGES, tour)

        addButton(R.string.stages, OoiAction.OPEN_PART_OF_STAGES, tour)

        addButton(R.string.statistics, OoiAction.OPEN_STATISTICS, tour)

        addButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, tour)
    }

    override fun handle(track: Track) {
        addDivider(childCount)

        addButton(R.string.currentInfos, OoiAction.OPEN_CURRENT_INFORMATION, track)
    }

    /**
     * Point-like types (Poi, Gastronomy, Lodging, Hut, Facility) share one pattern. They call both
     * addDivider overloads, then start with opening hours, description, features and journey, then
     * add type-specific buttons.
     */
    override fun handle(poi: Poi) {
        addDivider(childCount)
        addDivider(poi)

        // The poi_HotelFeatures label below is used with OPEN_DETAILS for every point-like type,
        // not only for hotels.
        addButton(R.string.businessHours, OoiAction.OPEN_OPENING_HOURS, poi)

        addButton(R.string.description, OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION, poi)

        addButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, poi)

        addButton(R.string.journey, OoiAction.OPEN_GETTING_THERE_MODULE, poi)

        addButton(R.string.poi_tourRecommendations, OoiAction.OPEN_TOUR_RECOMMENDATIONS, poi)

        addButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, poi)

        addButton(R.string.poi_nearbySuggestions, OoiAction.OPEN_POI_RECOMMENDATIONS, poi)
    }

    /**
     * Adds exactly the same actions, in the same order, as the Poi handler.
     */
    override fun handle(gastronomy: Gastronomy) {
        addDivider(childCount)
        addDivider(gastronomy)

        addButton(R.string.businessHours, OoiAction.OPEN_OPENING_HOURS, gastronomy)

        addButton(R.string.description, OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION, gastronomy)

        addButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, gastronomy)

        addButton(R.string.journey, OoiAction.OPEN_GETTING_THERE_MODULE, gastronomy)

        addButton(R.string.poi_tourRecommendations, OoiAction.OPEN_TOUR_RECOMMENDATIONS, gastronomy)

        addButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, gastronomy)

        addButton(R.string.poi_nearbySuggestions, OoiAction.OPEN_POI_RECOMMENDATIONS, gastronomy)
    }

    override fun handle(webcam: Webcam) {
        addDivider(childCount)

        addButton(R.string.contact, OoiAction.OPEN_CONTACT, webcam)

        addButton(R.string.details, OoiAction.OPEN_DETAILS, webcam)

        addButton(R.string.journey, OoiAction.OPEN_GETTING_THERE_MODULE, webcam)
    }

    override fun handle(condition: Condition) {
        addDivider(childCount)

        addButton(R.string.currentRisks, OoiAction.OPEN_CURRENT_RISKS, condition)

        addButton(R.string.current_weather, OoiAction.OPEN_CURRENT_WEATHER, condition)

        addButton(R.string.journey, OoiAction.OPEN_GETTING_THERE_MODULE, condition)

        addRelatedContentButton(condition)
    }

    override fun handle(event: Event) {
        addDivider(childCount)

        addButton(R.string.details, OoiAction.OPEN_DETAILS, event)

        addButton(R.string.journey, OoiAction.OPEN_GETTING_THERE_MODULE, event)

        addButton(R.string.allDates, OoiAction.OPEN_ALL_DATES, event)

        addRelatedContentButton(event)
    }

    /**
     * Matches the Poi list except that it has no tour-recommendations button.
     */
    override fun handle(lodging: Lodging) {
        addDivider(childCount)
        addDivider(lodging)

        addButton(R.string.businessHours, OoiAction.OPEN_OPENING_HOURS, lodging)

        addButton(R.string.description, OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION, lodging)

        addButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, lodging)

        addButton(R.string.journey, OoiAction.OPEN_GETTING_THERE_MODULE, lodging)

        addButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, lodging)

        addButton(R.string.poi_nearbySuggestions, OoiAction.OPEN_POI_RECOMMENDATIONS, lodging)
    }

    override fun handle(offer: Offer) {
        addDivider(childCount)

        addButton(R.string.details, OoiAction.OPEN_DETAILS, offer)

        addButton(R.string.journey, OoiAction.OPEN_GETTING_THERE_MODULE, offer)

        addRelatedContentButton(offer)
    }

    override fun handle(story: Story) {
        addDivider(childCount)

        addRelatedContentButton(story)
    }

    /**
     * Current information here uses OPEN_SKI_RESORT_CURRENT_INFORMATION, not the
     * OPEN_CURRENT_INFORMATION used for tours and tracks. The label is the same, but the action is
     * specific to ski resorts.
     */
    override fun handle(skiResort: SkiResort) {
        addDivider(childCount)

        addButton(R.string.currentInfos, OoiAction.OPEN_SKI_RESORT_CURRENT_INFORMATION, skiResort)

        addButton(R.string.theSkiresort, OoiAction.OPEN_DETAILS, skiResort)

        addButton(R.string.skipasses, OoiAction.OPEN_SKIPASSES, skiResort)

        addButton(R.string.skiresort_reststops, OoiAction.OPEN_SKI_RESORT_REST_STOPS, skiResort)

        addButton(R.string.lodgings, OoiAction.OPEN_SKI_LODGINGS, skiResort)

        addButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, skiResort)

        addButton(R.string.journey, OoiAction.OPEN_GETTING_THERE_MODULE, skiResort)

        addButton(R.string.contact, OoiAction.OPEN_CONTACT, skiResort)

        addRelatedContentButton(skiResort)
    }

    override fun handle(literature: Literature) {
        addDivider(childCount)

        addRelatedContentButton(literature)
    }

    /**
     * Adds the point-like buttons, then three tour-related entries: nearby tours, transitions to
     * further huts, and access tours.
     */
    override fun handle(hut: Hut) {
        addDivider(childCount)
        addDivider(hut)

        addButton(R.string.businessHours, OoiAction.OPEN_OPENING_HOURS, hut)

        addButton(R.string.description, OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION, hut)

        addButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, hut)

        addButton(R.string.journey, OoiAction.OPEN_GETTING_THERE_MODULE, hut)

        addButton(R.string.nearbyTours, OoiAction.OPEN_TOUR_RECOMMENDATIONS, hut)

        addButton(R.string.transitionsToFurtherHuts, OoiAction.OPEN_TRANSIT_TOURS, hut)

        addButton(R.string.access_tours_section_title, OoiAction.OPEN_ACCESS_TOURS, hut)

        addButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, hut)

        addButton(R.string.poi_nearbySuggestions, OoiAction.OPEN_POI_RECOMMENDATIONS, hut)
    }

    /**
     * These buttons are gated twice: first on the organization's published counts, then on each
     * action's own availability.
     */
    override fun handle(organization: Organization) {
        addDivider(childCount)

        val stats = organization.stats

        // Only a strictly positive count adds the button. For example, publishedToursCount 0 adds
        // no tours button, while publishedListsCount 3 still needs OPEN_ORGANIZATION_LISTS to be
        // available.
        if (stats.publishedToursCount > 0) {
            addButton(R.string.tours, OoiAction.OPEN_ORGANIZATION_TOURS, organization)
        }
        if (stats.publishedListsCount > 0) {
            addButton(R.string.lists, OoiAction.OPEN_ORGANIZATION_LISTS, organization)
        }
        if (stats.activeAuthorsCount > 0) {
            addButton(R.string.authors, OoiAction.OPEN_AUTHORS, organization)
        }
        if (stats.publishedConditionsCount > 0) {
            addButton(
                R.string.currentConditions, OoiAction.OPEN_ORGANIZATION_CONDITIONS, organization
            )
        }
        if (stats.publishedLodgingsCount > 0) {
            addButton(R.string.lodgings, OoiAction.OPEN_LODGINGS, organization)
        }
        if (stats.publishedHutsCount > 0) {
            addButton(R.string.huts, OoiAction.OPEN_HUTS, organization)
        }
        if (stats.publishedPoisCount > 0) {
            addButton(R.string.sights, OoiAction.OPEN_POIS, organization)
        }
    }

    /**
     * A Facility gets no opening-hours button. Instead it adds documents, reachability, tasks and
     * inspections, and signpost buttons between journey and nearby suggestions.
     */
    override fun handle(facility: Facility) {
        addDivider(childCount)
        addDivider(facility)

        addButton(R.string.description, OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION, facility)

        addButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, facility)

        addButton(R.string.journey, OoiAction.OPEN_GETTING_THERE_MODULE, facility)

        addButton(R.string.document, OoiAction.OPEN_FACILITY_DOCUMENTS, facility)

        addButton(R.string.reachability, OoiAction.OPEN_REACHABILITY, facility)

        addButton(R.string.tasks_and_inspections, OoiAction.OPEN_TASKS, facility)

        addButton(R.string.signpost, OoiAction.OPEN_SIGNPOST_DETAILS, facility)

        addButton(R.string.poi_nearbySuggestions, OoiAction.OPEN_POI_RECOMMENDATIONS, facility)
    }

    override fun handle(region: Region) {
        addDivider(childCount)

        addButton(R.string.literature, OoiAction.OPEN_LITERATURE, region)
    }

    override fun handle(image: Image) {
        addDivider(childCount)

        addButton(R.string.contact, OoiAction.OPEN_CONTACT, image)

        addButton(R.string.details, OoiAction.OPEN_DETAILS, image)

        addButton(R.string.journey, OoiAction.OPEN_GETTING_THERE_MODULE, image)
    }

    /**
     * Four of these buttons share OPEN_DETAILS and differ only in label, so a click tells the
     * callback nothing about which section was chosen.
     */
    override fun handle(challenge: Challenge) {
        addDivider(childCount)

        addButton(R.string.details, OoiAction.OPEN_DETAILS, challenge)

        // Each optional text section adds its button only when that section is non-null. If texts
        // itself is null, the rules, prizes and terms buttons are all skipped.
        if (challenge.texts?.rules != null) {
            addButton(R.string.rules, OoiAction.OPEN_DETAILS, challenge)
        }

        if (challenge.texts?.prizes != null) {
            addButton(R.string.challenges_prizes, OoiAction.OPEN_DETAILS, challenge)
        }

        // The questions button depends on whether the challenge allows user comments, not on any
        // text section.
        if (challenge.allowUserComments()) {
            addButton(R.string.contribution_questions, OoiAction.OPEN_QUESTIONS, challenge)
        }

        if (challenge.texts?.terms != null) {
            addButton(R.string.challenge_challengeTerms, OoiAction.OPEN_DETAILS, challenge)
        }
    }

    /**
     * The winter-sport and lift types call neither addDivider overload. They only add a journey
     * button, so the layout is hidden whenever getting-there is unavailable.
     */
    override fun handle(mountainLift: MountainLift) {
        addButton(R.string.journey, OoiAction.OPEN_GETTING_THERE_MODULE, mountainLift)
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
        addButton(R.string.journey, OoiAction.OPEN_GETTING_THERE_MODULE, crossCountrySkiRun)
    }

    override fun handle(skiRun: SkiRun) {
        addButton(R.string.journey, OoiAction.OPEN_GETTING_THERE_MODULE, skiRun)
    }

    override fun handle(sledgingTrack: SledgingTrack) {
        addButton(R.string.journey, OoiAction.OPEN_GETTING_THERE_MODULE, sledgingTrack)
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
        addButton(R.string.journey, OoiAction.OPEN_GETTING_THERE_MODULE, snowShoeingTrack)
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
        addButton(R.string.journey, OoiAction.OPEN_GETTING_THERE_MODULE, winterHikingTrack)
    }

    //region unsupported ooi types

    override fun handle(avalancheReport: AvalancheReport) {
        // no-op
    }

    /**
     * Like every handler in this region, this adds no child, so bind leaves the layout GONE for
     * these types.
     */
    override fun handle(basket: Basket) {
        // no-op
    }

    override fun handle(comment: Comment) {
        // no-op
    }

    override fun handle(customPage: CustomPage) {
        // no-op
    }

    override fun handle(document: Document) {
        // no-op
    }

    override fun handle(guide: Guide) {
        // no-op
    }

    override fun handle(knowledgePage: KnowledgePage) {
        // no-op
    }

    override fun handle(landingPage: LandingPage) {
        // no-op
    }

    override fun handle(product: Product) {
        // no-op
    }

    override fun handle(socialGroup: SocialGroup) {
        // no-op
    }

    override fun handle(task: Task) {
        // no-op
    }

    override fun handle(teamActivity: TeamActivity) {
        // no-op
    }

    override fun handle(user: User) {
        // no-op
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        // no-op
    }

    //endregion
}
