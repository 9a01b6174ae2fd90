/*
 * Offers up to two actions for a team activity, each a button paired with a divider. The first
 * opens the activity's related content; the second adds participants. bind passes this view to the
 * detailed object's apply method, and the TeamActivity handle overload decides which buttons
 * appear. A click does not act on its own: it reports an OoiAction to the DetailCallback stored
 * through setListener. If no callback has been set, clicks are dropped. The other content types
 * leave the view untouched.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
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
import com.zendelix.showcase.framework.views.StandardButton

import app.action2.DetailCallback
import app.action2.OoiAction

import app.avalanche.ui.OoiDetailedView

import app.extensions.isCurrentUserAuthor

import app.units.format.FormatterFactory

/**
 * Acts as both the bound view and the OoiDetailedAction passed to apply. Button visibility is
 * therefore decided per call to the TeamActivity handle overload.
 */
class TeamActivityDetailsView(context: Context, attrs: AttributeSet) :
        ConstraintLayout(context, attrs), OoiDetailedView, OoiDetailedAction {

    private lateinit var showRouteButton: StandardButton
    private lateinit var addParticipantsButton: StandardButton
    private lateinit var bottomDivider: View
    private lateinit var topDivider: View

    /**
     * Nullable because setListener may never be called. The click handlers read this field at
     * click time, so the callback can be set before or after handle runs and still receive later
     * clicks.
     */
    private var listener: DetailCallback? = null

    /**
     * The inflate call must run before the lookups so the button and divider ids exist inside this
     * layout.
     */
    init {
        inflate(context, R.layout.teamactivity_details_view, this)
        showRouteButton = findViewById(R.id.team_activity_button_show_route)
        addParticipantsButton = findViewById(R.id.team_activity_button_add_participants)
        bottomDivider = findViewById(R.id.team_activity_divider_bottom)
        topDivider = findViewById(R.id.team_activity_divider_top)
    }

    /**
     * Replaces any earlier callback. Only the most recent one gets the actions from later clicks.
     */
    override fun setListener(listener: DetailCallback) {
        this.listener = listener
    }

    /**
     * The other parameters are unused. Which buttons show depends only on the TeamActivity
     * overload chosen through apply.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        detailed.apply(this)
    }

    override fun handle(teamActivity: TeamActivity) {
        // Unlike the date section, this one is made visible for every team activity, even if both
        // buttons end up hidden.
        visibility = View.VISIBLE

        // Both a null targetContent and an isValid result of false count as invalid. The bottom
        // divider is shown or hidden together with the route button.
        if (teamActivity.targetContent?.isValid() == true) {
            showRouteButton.visibility = View.VISIBLE
            // The method reference fits View.OnClickListener, which is why the handler takes a
            // View it never uses. Calling setOnClickListener again on a rebind replaces the
            // previous handler.
            showRouteButton.setOnClickListener(::onShowRouteClicked)
            bottomDivider.visibility = View.VISIBLE
        } else {
            showRouteButton.visibility = View.GONE
            bottomDivider.visibility = View.GONE
        }

        // The add-participants button and the top divider appear only when isCurrentUserAuthor
        // reports true for this context. In every other case both are removed from layout with
        // GONE.
        if (teamActivity.isCurrentUserAuthor(context)) {
            addParticipantsButton.visibility = View.VISIBLE
            addParticipantsButton.setOnClickListener(::onAddParticipantsClicked)
            topDivider.visibility = View.VISIBLE
        } else {
            addParticipantsButton.visibility = View.GONE
            topDivider.visibility = View.GONE
        }
    }

    /**
     * Only reports the action to the stored callback; opening the related content is up to the
     * receiver. With no callback set, the safe call skips the report and the click has no effect.
     */
    private fun onShowRouteClicked(view: View) {
        listener?.onResult(OoiAction.OPEN_TEAM_ACTIVITY_RELATED_OOI)
    }

    /**
     * Reports the add-participants action in the same way as the route button. It does nothing
     * while the listener is null.
     */
    private fun onAddParticipantsClicked(view: View) {
        listener?.onResult(OoiAction.ADD_TEAM_ACTIVITY_PARTICIPANTS)
    }

    /**
     * Every remaining overload is empty, so the buttons, dividers and visibility stay as they were
     * for other content types.
     */
    override fun handle(facility: Facility) { }
    override fun handle(poi: Poi) { }
    override fun handle(track: Track) { }
    override fun handle(accessibilityReport: AccessibilityReport) { }
    override fun handle(avalancheReport: AvalancheReport) { }
    override fun handle(basket: Basket) { }
    override fun handle(challenge: Challenge) { }
    override fun handle(comment: Comment) { }
    override fun handle(condition: Condition) { }
    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) { }
    override fun handle(customPage: CustomPage) { }
    override fun handle(document: Document) { }
    override fun handle(event: Event) { }
    override fun handle(gastronomy: Gastronomy) { }
    override fun handle(guide: Guide) { }
    override fun handle(hut: Hut) { }
    override fun handle(image: Image) { }
    override fun handle(knowledgePage: KnowledgePage) { }
    override fun handle(landingPage: LandingPage) { }
    override fun handle(literature: Literature) { }
    override fun handle(lodging: Lodging) { }
    override fun handle(mountainLift: MountainLift) { }
    override fun handle(offer: Offer) { }
    override fun handle(organization: Organization) { }
    override fun handle(product: Product) { }
    override fun handle(region: Region) { }
    override fun handle(skiResort: SkiResort) { }
    override fun handle(skiRun: SkiRun) { }
    override fun handle(sledgingTrack: SledgingTrack) { }
    override fun handle(snowShoeingTrack: SnowShoeingTrack) { }
    override fun handle(socialGroup: SocialGroup) { }
    override fun handle(story: Story) { }
    override fun handle(task: Task) { }
    override fun handle(tour: Tour) { }
    override fun handle(user: User) { }
    override fun handle(webcam: Webcam) { }
    override fun handle(winterHikingTrack: WinterHikingTrack) { }

}
