/*
 * Shows a closure banner on a tour's detail page when the tour is closed by a closure that is not
 * set to be ignored. At construction it inflates its layout, starts hidden and picks a light or
 * dark background colour. applyDetails passes the view to detailed.apply, and only handle(Tour)
 * has a body. That body either shows the banner and makes the whole view clickable, or hides it
 * and clears the click handler. A tap reports OPEN_CURRENT_INFORMATION to the DetailCallback set
 * through setListener.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible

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
import com.zendelix.showcase.framework.ViewLayoutUtils
import app.action2.DetailCallback
import app.action2.OoiAction
import app.avalanche.ui.OoiDetailedView
import androidx.core.content.ContextCompat
import app.units.format.FormatterFactory

class OoiDetailedClosureView(
    context: Context,
    attrs: AttributeSet
) : LinearLayout(context, attrs), OoiDetailedView, OoiDetailedAction {

    /**
     * Null until setListener is called. A banner tap before that reaches no one because of the
     * safe call in onClosureClicked.
     */
    private var listener: DetailCallback? = null
    private lateinit var closureMessage: ConstraintLayout

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // When a root is given, View.inflate returns that root, so contentView is this view and
        // the background below covers the whole module.
        val contentView = View.inflate(context, R.layout.ooi_details_module_closure_view, this)

        closureMessage = findViewById(R.id.closure_message)
        // Hidden until handle(Tour) decides that the tour is closed.
        isVisible = false

        // The colour is chosen once, from the dark-mode state at construction time.
        if (ViewLayoutUtils.isDarkMode(context)) {
            contentView.setBackgroundColor(ContextCompat.getColor(context, R.color.oa_open_state_closed_background_dark_mode))
        } else {
            contentView.setBackgroundColor(ContextCompat.getColor(context, R.color.oa_open_state_closed_background))
        }
    }

    override fun setListener(listener: DetailCallback) {
        this.listener = listener
    }

    override fun handle(accessibilityReport: AccessibilityReport) {}

    override fun applyDetails(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed
    ) {
        // Only handle(Tour) has a body, so for every other object type the banner stays hidden.
        detailed.apply(this)
    }

    /**
     * These handlers are deliberately empty; the banner applies only to tours.
     */
    override fun handle(avalancheReport: AvalancheReport?) {}

    override fun handle(basket: Basket) {}

    override fun handle(challenge: Challenge) {}

    override fun handle(comment: Comment) {}

    override fun handle(condition: Condition) {}

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {}

    override fun handle(customPage: CustomPage) {}

    override fun handle(document: Document) {}

    override fun handle(event: Event) {}

    override fun handle(facility: Facility) {}

    override fun handle(gastronomy: Gastronomy) {}

    override fun handle(guide: Guide) {}

    override fun handle(hut: Hut) {}

    override fun handle(image: Image) {}

    override fun handle(knowledgePage: KnowledgePage) {}

    override fun handle(landingPage: LandingPage) {}

    override fun handle(literature: Literature) {}

    override fun handle(lodging: Lodging) {}

    override fun handle(mountainLift: MountainLift) {}

    override fun handle(offer: Offer) {}

    override fun handle(organization: Organization) {}

    override fun handle(poi: Poi) {}

    override fun handle(product: Product) {}

    override fun handle(region: Region) {}

    override fun handle(skiResort: SkiResort) {}

    override fun handle(skiRun: SkiRun) {}

    override fun handle(sledgingTrack: SledgingTrack) {}

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {}

    override fun handle(socialGroup: SocialGroup) {}

    override fun handle(story: Story) {}

    override fun handle(task: Task) {}

    override fun handle(teamActivity: TeamActivity) {}

    override fun handle(track: Track) {}

    override fun handle(user: User) {}

    override fun handle(webcam: Webcam) {}

    override fun handle(winterHikingTrack: WinterHikingTrack) {}

    override fun handle(tour: Tour) {
        // The ignore flag overrides the closure. closed=true with ignore=false shows the banner,
        // closed=true with ignore=true hides it, and closed=false always hides it.
        if (tour.isClosedByClosure && !tour.isIgnoreClosedByClosure) {
            isVisible = true
            // The whole module acts as the tap target, not just the message inside it.
            setOnClickListener {
                onClosureClicked(it)
            }
        } else {
            isVisible = false
            // Removing the handler keeps a hidden banner from carrying a click action left over
            // from an earlier closed tour.
            setOnClickListener(null)
        }
    }

    private fun onClosureClicked(view: View) {
        // Unlike the challenge module, no availability check is made here. The action is reported
        // whenever a listener is set.
        listener?.onResult(OoiAction.OPEN_CURRENT_INFORMATION)
    }
}
