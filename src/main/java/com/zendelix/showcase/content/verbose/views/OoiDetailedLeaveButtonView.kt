/*
 * Shows a leave or cancel button on detail screens for social groups and team activities, and
 * reports the chosen action back through a callback. bind passes this view as the
 * OoiDetailedAction to the detailed object's apply. The handle overload for that object's type
 * then decides the button's text, visibility and click behaviour. Only the SocialGroup and
 * TeamActivity overloads do anything; every other overload leaves the button untouched. A click
 * forwards the matching OoiAction to the DetailCallback given to setDetailListener.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.action2.DetailCallback
import app.action2.OoiAction
import app.avalanche.ui.OoiDetailedView
import app.units.format.FormatterFactory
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

class OoiDetailedLeaveButtonView(
    context: Context,
    attrs: AttributeSet
) : StandardButton(
    context,
    attrs
), OoiDetailedView, OoiDetailedAction {
    /**
     * Holds the single callback that receives the chosen OoiAction; a later setDetailListener call
     * replaces it, and while it is null a click has no effect.
     */
    private var listener: DetailCallback? = null

    override fun setDetailListener(listener: DetailCallback) {
        this.listener = listener
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed
    ) {
        // Dispatches on the concrete detail type: apply receives this view as OoiDetailedAction,
        // and the type-specific handle overload below does the work; oa, glideRequests and
        // formatter are not used here.
        detailed.apply(this)
    }

    override fun handle(socialGroup: SocialGroup) {
        // The button is shown and wired only when the leave action is available for this group;
        // otherwise its text, visibility and click listener keep whatever values they already had.
        if (OoiAction.LEAVE_SOCIAL_GROUP.isAvailable(context, socialGroup)) {
            text = context.getString(R.string.socialGroup_quit)
            visibility = View.VISIBLE
            // setOnClickListener replaces any earlier listener, so binding again does not stack
            // handlers.
            setOnClickListener { leaveSocialGroup() }
        }
    }

    /**
     * Types without a leave action get no-op overloads, which leave the button as the layout or an
     * earlier bind set it.
     */
    override fun handle(lodging: Lodging) {
    }

    override fun handle(poi: Poi) {
    }

    override fun handle(event: Event) {
    }

    override fun handle(tour: Tour) {
    }

    override fun handle(track: Track) {
    }

    override fun handle(skiResort: SkiResort) {
    }

    override fun handle(skiRun: SkiRun) {
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
    }

    override fun handle(facility: Facility) {
    }

    override fun handle(gastronomy: Gastronomy) {
    }

    override fun handle(region: Region) {
    }

    override fun handle(story: Story) {
    }

    override fun handle(image: Image) {
    }

    override fun handle(user: User) {
    }

    override fun handle(landingPage: LandingPage) {
    }

    override fun handle(basket: Basket) {
    }

    override fun handle(teamActivity: TeamActivity) {
        // Leaving takes precedence: if both leave and cancel-request are available, only the leave
        // button is offered, and the cancel request is reachable only when leave is not available.
        if (OoiAction.LEAVE_TEAM_ACTIVITY.isAvailable(context, teamActivity)) {
            text = context.getString(R.string.teamActivityLeaveTrip)
            visibility = View.VISIBLE
            setOnClickListener { leaveTeamActivity() }
        } else if (OoiAction.REQUEST_CANCEL_TEAM_ACTIVITY.isAvailable(context, teamActivity)) {
            // The same button is reused with different text and a different click target, so at
            // most one of the two actions is offered at a time.
            text = context.getString(R.string.teamActivity_cancelTour)
            visibility = View.VISIBLE
            setOnClickListener { cancelTeamActivityRequest() }
        }
    }

    override fun handle(product: Product) {
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
    }

    override fun handle(sledgingTrack: SledgingTrack) {
    }

    override fun handle(avalancheReport: AvalancheReport) {
    }

    override fun handle(mountainLift: MountainLift) {
    }

    // Actions

    private fun leaveSocialGroup() {
        // Each private action only reports which OoiAction was picked; carrying it out is left to
        // the owner of the callback.
        listener?.onResult(OoiAction.LEAVE_SOCIAL_GROUP)
    }

    private fun leaveTeamActivity() {
        listener?.onResult(OoiAction.LEAVE_TEAM_ACTIVITY)
    }

    private fun cancelTeamActivityRequest() {
        listener?.onResult(OoiAction.REQUEST_CANCEL_TEAM_ACTIVITY)
    }

    /**
     * More no-op overloads that OoiDetailedAction requires; a new leave-type action for one of
     * these types would go in its overload.
     */
    override fun handle(guide: Guide) {
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
    }

    override fun handle(task: Task) {
    }

    override fun handle(condition: Condition) {
    }

    override fun handle(offer: Offer) {
    }

    override fun handle(challenge: Challenge) {
    }

    override fun handle(knowledgePage: KnowledgePage) {
    }

    override fun handle(organization: Organization) {
    }

    override fun handle(customPage: CustomPage) {
    }

    override fun handle(literature: Literature) {
    }

    override fun handle(hut: Hut) {
    }

    override fun handle(comment: Comment) {
    }

    override fun handle(document: Document) {
    }

    override fun handle(webcam: Webcam) {
    }
}
