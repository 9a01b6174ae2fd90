/*
 * A button that asks for a recorded track to be converted into a route, shown only for tracks the
 * current user owns. Binding passes the view to the detailed object's apply method as an
 * OoiDetailedAction, so type-specific work sits in the handle overloads. Only the Track overload
 * wires the button and may show the view. A click forwards REQUEST_CONVERT_TRACK_TO_ROUTE to the
 * callback from setListener, so that callback must be set before the user taps.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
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

import app.units.format.FormatterFactory

/**
 * A sub view of a detailed OOI that shows the convert track to route
 * action.
 */
class OoiConvertTrackToRouteView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), OoiDetailedView, OoiDetailedAction {

    /**
     * Null until setListener is called; the safe call in onConvertClick means a tap before then
     * does nothing.
     */
    private var listener: DetailCallback? = null

    /**
     * Assigned in initView during construction, so it is always set before any handle overload
     * runs.
     */
    private lateinit var button: StandardButton

    /**
     * Runs after the ConstraintLayout constructor, so the inflated layout can be attached to this
     * view as its parent.
     */
    init {
        initView(context)
    }

    private fun initView(context: Context) {
        inflate(context, R.layout.ooi_detailed_module_convert_track_to_route, this)
        button = findViewById(R.id.ooi_detailed_create_route_btn)
        // Hidden from the start, so any object whose handle overload is empty leaves the view
        // hidden.
        visibility = View.GONE
    }

    /**
     * Replaces any earlier callback; only the most recent one receives click results.
     */
    override fun setListener(listener: DetailCallback) {
        this.listener = listener
    }

    /**
     * The oa, glideRequests and formatter arguments are not used here; everything depends on which
     * handle overload the detailed object reaches.
     */
    override fun bindDetailed(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        detailed.apply(this)
    }

    /**
     * The clicked view is not read; the click only reports a fixed action to the listener.
     */
    private fun onConvertClick(view: View) {
        listener?.onResult(OoiAction.REQUEST_CONVERT_TRACK_TO_ROUTE)
    }

    /**
     * Like every overload except handle(Track), this does nothing, so the view keeps its current
     * visibility.
     */
    override fun handle(accessibilityReport: AccessibilityReport) {
    }

    override fun handle(avalancheReport: AvalancheReport?) {
    }

    override fun handle(basket: Basket) {
    }

    override fun handle(challenge: Challenge) {
    }

    override fun handle(comment: Comment) {
    }

    override fun handle(condition: Condition) {
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
    }

    override fun handle(customPage: CustomPage) {
    }

    override fun handle(document: Document) {
    }

    override fun handle(event: Event) {
    }

    override fun handle(facility: Facility) {
    }

    override fun handle(gastronomy: Gastronomy) {
    }

    override fun handle(guide: Guide) {
    }

    override fun handle(hut: Hut) {
    }

    override fun handle(image: Image) {
    }

    override fun handle(knowledgePage: KnowledgePage) {
    }

    override fun handle(landingPage: LandingPage) {
    }

    override fun handle(literature: Literature) {
    }

    override fun handle(lodging: Lodging) {
    }

    override fun handle(mountainLift: MountainLift) {
    }

    override fun handle(offer: Offer) {
    }

    override fun handle(organization: Organization) {
    }

    override fun handle(poi: Poi) {
    }

    override fun handle(product: Product) {
    }

    override fun handle(region: Region) {
    }

    override fun handle(skiResort: SkiResort) {
    }

    override fun handle(skiRun: SkiRun) {
    }

    override fun handle(sledgingTrack: SledgingTrack) {
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
    }

    override fun handle(socialGroup: SocialGroup) {
    }

    override fun handle(story: Story) {
    }

    override fun handle(task: Task) {
    }

    override fun handle(teamActivity: TeamActivity) {
    }

    override fun handle(tour: Tour) {
    }

    override fun handle(track: Track) {
        // Only show to the owner of the track
        val ownedContent = RepositoryManager.instance(context).utils().isOwnedContent(track)
        // For a track the user does not own, this returns before the click listener is set or
        // visibility is changed.
        if (!ownedContent) {
            return
        }

        // The listener is wired only after the ownership check passes, so only an owner's track
        // ever gets a working button.
        button.setOnClickListener { onConvertClick(it) }

        // Ownership alone is not enough. An owned track for which
        // CONVERT_TRACK_TO_ROUTE.isAvailable returns false ends up GONE, and only when it returns
        // true is the button shown.
        visibility = if (OoiAction.CONVERT_TRACK_TO_ROUTE.isAvailable(context, track)) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun handle(user: User) {
    }

    override fun handle(webcam: Webcam) {
    }

    /**
     * Winter hiking tracks are handled separately from Track and get no button.
     */
    override fun handle(winterHikingTrack: WinterHikingTrack) {
    }
}
