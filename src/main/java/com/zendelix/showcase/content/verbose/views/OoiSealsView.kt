/*
 * Shows a row of seal images above a divider, visible only for tours, lodgings and huts that yield
 * at least one image. A host calls bind with a detailed object, whose apply(this) calls back into
 * the one handle overload for that object's concrete type. The tour, lodging and hut overloads
 * pass the object's seals to showSeals, while every other overload just sets the view to GONE.
 * showSeals rebuilds the row from scratch on each call and decides the final visibility of the
 * view, the row and the divider together.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.LinearLayoutCompat

import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Tag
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
import app.avalanche.ui.OoiDetailedView
import app.avalanche.ui.SealImageFactory
import app.display.DimensionUtils
import app.units.format.FormatterFactory

/**
 * Shows the seals of tours, lodgings and huts; hidden for all other object types.
 */
class OoiSealsView : LinearLayout, OoiDetailedView, OoiDetailedAction {

    /**
     * Horizontal row holding one image per seal; created once in init and only emptied and
     * refilled afterwards.
     */
    private var sealsContainer: LinearLayout? = null
    /**
     * Starts GONE and afterwards always takes the same visibility as the row in showSeals.
     */
    private var divider: View? = null

    /**
     * The only constructor takes an AttributeSet, so the view is built through layout inflation.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    /**
     * Stored by attachListener.
     */
    @JvmField var listener: DetailCallback? = null
    private fun init(context: Context, attrs: AttributeSet) {
        orientation = VERTICAL
        // The row is added before the divider, so the divider is drawn under it in this vertical
        // layout.
        sealsContainer = LinearLayout(context).apply {
            orientation = HORIZONTAL
            val padding = DimensionUtils.dpToPixelSize(context, 8f)
            setPadding(padding, padding, padding, padding)
            // Inside this class LayoutParams resolves to LinearLayout.LayoutParams; a freshly
            // created view has no params yet, so the WRAP_CONTENT fallback is used and the width
            // is forced to WRAP_CONTENT in either case.
            layoutParams = (layoutParams as? LayoutParams ?: LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )).apply {
                width = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
        addView(sealsContainer)
        this.divider = DividerView(context, false, false).also { it.visibility = GONE }
        addView(this.divider)
    }

    override fun attachListener(listener: DetailCallback?) {
        this.listener = listener
    }

    fun showSeals(seals: List<Tag>) {
        // Clearing first makes each call replace the previous images instead of adding to them
        // when the view is bound again.
        sealsContainer?.removeAllViews()

        for (seal in seals) {
            // The factory may return null for a tag; such tags are skipped and add no child, e.g.
            // three tags with one null result give two images.
            val view = SealImageFactory.createSealImage(context, seal)
            if (view != null) {

                // Relative padding puts 5dp on the start and end sides, which swap in
                // right-to-left layouts, keeping neighbouring seals apart.
                val padding = DimensionUtils.dpToPixelSize(context, 5f)
                view.setPaddingRelative(padding, 0, padding, 0)

                // Every image is given the same square size, seals_image_size by seals_image_size.
                val imgSize = resources.getDimensionPixelSize(R.dimen.seals_image_size)
                sealsContainer?.addView(view, LinearLayoutCompat.LayoutParams(imgSize, imgSize))
            }
        }

        // Zero children covers both an empty list and a list where every tag produced null.
        val visibility = if (sealsContainer?.childCount == 0) {
            GONE
        } else {
            VISIBLE
        }

        // Setting all three together lets an empty result hide the whole view even though the
        // calling handler made it VISIBLE just before.
        this.visibility = visibility
        this.sealsContainer?.visibility = visibility
        this.divider?.visibility = visibility
    }

    override fun handle(tour: Tour) {
        // VISIBLE here is provisional; showSeals sets the final value from how many images it
        // added.
        visibility = VISIBLE
        showSeals(tour.getSeals())
    }

    /**
     * Only detailed is used; a null detailed leaves the view exactly as it was.
     */
    override fun bind(
        oa: OAX?,
        glideRequests: GlideRequests?,
        formatter: FormatterFactory?,
        detailed: OoiDetailed?
    ) {
        // Double dispatch: the object picks the handle overload matching its own type.
        detailed?.apply(this)
    }

    override fun handle(track: Track) {
        // The row keeps any images from an earlier bind, but they stay hidden until showSeals runs
        // again.
        visibility = GONE
    }

    override fun handle(poi: Poi) {
        visibility = GONE
    }

    override fun handle(gastronomy: Gastronomy) {
        visibility = GONE
    }

    override fun handle(webcam: Webcam) {
        visibility = GONE
    }

    override fun handle(region: Region) {
        visibility = GONE
    }

    override fun handle(avalancheReport: AvalancheReport) {
        visibility = GONE
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        visibility = GONE
    }

    override fun handle(comment: Comment) {
        visibility = GONE
    }

    override fun handle(condition: Condition) {
        visibility = GONE
    }

    override fun handle(event: Event) {
        visibility = GONE
    }

    override fun handle(lodging: Lodging) {
        // Same path as tours: visible only if at least one seal gives an image.
        visibility = VISIBLE
        showSeals(lodging.getSeals())
    }

    override fun handle(offer: Offer) {
        visibility = GONE
    }

    override fun handle(story: Story) {
        visibility = GONE
    }

    override fun handle(skiResort: SkiResort) {
        visibility = GONE
    }

    override fun handle(literature: Literature) {
        visibility = GONE
    }

    override fun handle(basket: Basket) {
        visibility = GONE
    }

    override fun handle(hut: Hut) {
        visibility = VISIBLE
        // The centered gravity is set only here, so the seal row is centered for huts.
        gravity = Gravity.CENTER
        showSeals(hut.getSeals())
    }

    override fun handle(user: User) {
        visibility = GONE
    }

    override fun handle(guide: Guide) {
        visibility = GONE
    }

    override fun handle(customPage: CustomPage) {
        visibility = GONE
    }

    override fun handle(landingPage: LandingPage) {
        visibility = GONE
    }

    override fun handle(knowledgePage: KnowledgePage) {
        visibility = GONE
    }

    override fun handle(organization: Organization) {
        visibility = GONE
    }

    override fun handle(facility: Facility) {
        visibility = GONE
    }

    override fun handle(task: Task) {
        visibility = GONE
    }

    override fun handle(image: Image) {
        visibility = GONE
    }

    override fun handle(document: Document) {
        visibility = GONE
    }

    override fun handle(challenge: Challenge) {
        visibility = GONE
    }

    override fun handle(socialGroup: SocialGroup) {
        visibility = GONE
    }

    override fun handle(teamActivity: TeamActivity) {
        visibility = GONE
    }

    /**
     * The winter sport types from here on also show no seals.
     */
    override fun handle(mountainLift: MountainLift) {
        visibility = GONE
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
        visibility = GONE
    }

    override fun handle(skiRun: SkiRun) {
        visibility = GONE
    }

    override fun handle(sledgingTrack: SledgingTrack) {
        visibility = GONE
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
        visibility = GONE
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
        visibility = GONE
    }

    /**
     * Like every overload apart from tour, lodging and hut, this one hides the view without
     * touching the row.
     */
    override fun handle(product: Product) {
        visibility = GONE
    }
}
