/*
 * Shows a lodging's price text on a detail page and hides itself for every other kind of detailed
 * object. bind passes the view to detailed.apply as its OoiDetailedAction, and the handle
 * overloads then set the visibility: every overload except the lodging one simply sets GONE. The
 * lodging overload shows the view only when the lodging qualifies by classification or by a
 * top-partner display option and also carries a price text. The child text views are looked up
 * once during construction, so they exist before any bind or handle call.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.action2.DetailCallback
import app.avalanche.ui.OoiDetailedView
import app.units.format.FormatterFactory

import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Meta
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

import app.extensions.isClassifiedPoi

/**
 * Custom view to show the price of a lodging on its detail page
 */
class PriceView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs),
    OoiDetailedView, OoiDetailedAction {

    /**
     * Holds the callback given to setListener; it stays null until a callback is registered.
     */
    private var listener: DetailCallback? = null

    /**
     * Child views of the inflated view_price layout, assigned in initViews; they are nullable
     * because they start as null before the init block runs, and findViewById returns null when an
     * id is missing.
     */
    var fromText: TextView? = null
    var priceText: TextView? = null

    init {
        // Inflation happens during construction, so priceText is already found before the first
        // handle(lodging) writes to it.
        initViews(context, attrs)
    }

    private fun initViews(context: Context, attrs: AttributeSet?) {
        // Attaches the layout's children directly under this ConstraintLayout, because the root
        // argument is this view.
        inflate(context, R.layout.view_price, this)

        fromText = findViewById(R.id.from_price)
        priceText = findViewById(R.id.price)
    }

    override fun setListener(listener: DetailCallback?) {
        this.listener = listener
    }

    override fun bind(
        oa: OAX?,
        glideRequests: GlideRequests?,
        formatter: FormatterFactory?,
        detailed: OoiDetailed?
    ) {
        // With a null detailed no handle overload runs, and the current visibility is left
        // unchanged.
        detailed?.apply(this)
    }

    override fun handle(basket: Basket) {
        // Like every overload except handle(lodging), this only sets GONE, so a view that showed a
        // price for an earlier lodging is hidden for this type.
        visibility = View.GONE
    }

    override fun handle(poi: Poi) {
        visibility = View.GONE
    }

    override fun handle(challenge: Challenge) {
        visibility = View.GONE
    }

    override fun handle(comment: Comment) {
        visibility = View.GONE
    }

    override fun handle(condition: Condition) {
        visibility = View.GONE
    }

    override fun handle(event: Event) {
        visibility = View.GONE
    }

    override fun handle(gastronomy: Gastronomy) {
        visibility = View.GONE
    }

    override fun handle(region: Region) {
        visibility = View.GONE
    }

    override fun handle(track: Track) {
        visibility = View.GONE
    }

    override fun handle(tour: Tour) {
        visibility = View.GONE
    }

    override fun handle(user: User) {
        visibility = View.GONE
    }

    override fun handle(offer: Offer) {
        visibility = View.GONE
    }

    override fun handle(organization: Organization) {
        visibility = View.GONE
    }

    override fun handle(facility: Facility) {
        visibility = View.GONE
    }

    override fun handle(task: Task) {
        visibility = View.GONE
    }

    override fun handle(mountainLift: MountainLift) {
        visibility = View.GONE
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
        visibility = View.GONE
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
        visibility = View.GONE
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
        visibility = View.GONE
    }

    override fun handle(skiRun: SkiRun) {
        visibility = View.GONE
    }

    override fun handle(avalancheReport: AvalancheReport) {
        visibility = View.GONE
    }

    override fun handle(lodging: Lodging) {
        // Candidates for showing are lodgings that are classified POIs or that carry
        // TOP_PARTNER_REGULAR or TOP_PARTNER_REACH; the != true checks treat a null meta or null
        // displayOptions as lacking the option. Example: for an unclassified lodging whose
        // displayOptions holds only TOP_PARTNER_REACH, the third check is false, so the else
        // branch runs. With meta null and no classification, all three checks are true and the
        // view is hidden.
        if (!lodging.isClassifiedPoi()
            && lodging.meta?.displayOptions?.contains(Meta.DisplayOption.TOP_PARTNER_REGULAR) != true
            && lodging.meta?.displayOptions?.contains(Meta.DisplayOption.TOP_PARTNER_REACH) != true
        ) {
            visibility = View.GONE
        } else {
            // The view is hidden first and shown only when priceInfo and its priceText are both
            // present, so a recycled view never keeps the old price.
            visibility = View.GONE
            // A missing priceInfo or a null priceText leaves the view GONE from the line above;
            // only a non-null priceText reaches the VISIBLE step.
            lodging.priceInfo?.let { priceInfo ->
                priceInfo.priceText?.let {
                    // The string goes into the price TextView as it is, with no formatting.
                    priceText?.text = it
                    visibility = View.VISIBLE
                }
            }
        }
    }

    override fun handle(knowledgePage: KnowledgePage) {
        visibility = View.GONE
    }

    override fun handle(landingPage: LandingPage) {
        visibility = View.GONE
    }

    override fun handle(story: Story) {
        visibility = View.GONE
    }

    override fun handle(customPage: CustomPage) {
        visibility = View.GONE
    }

    override fun handle(webcam: Webcam) {
        visibility = View.GONE
    }

    override fun handle(socialGroup: SocialGroup) {
        visibility = View.GONE
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        visibility = View.GONE
    }

    override fun handle(sledgingTrack: SledgingTrack) {
        visibility = View.GONE
    }

    override fun handle(literature: Literature) {
        visibility = View.GONE
    }

    override fun handle(teamActivity: TeamActivity) {
        visibility = View.GONE
    }

    override fun handle(hut: Hut) {
        visibility = View.GONE
    }

    override fun handle(skiResort: SkiResort) {
        visibility = View.GONE
    }

    override fun handle(product: Product) {
        visibility = View.GONE
    }

    override fun handle(image: Image) {
        visibility = View.GONE
    }

    override fun handle(document: Document) {
        visibility = View.GONE
    }

    override fun handle(guide: Guide) {
        visibility = View.GONE
    }
}
