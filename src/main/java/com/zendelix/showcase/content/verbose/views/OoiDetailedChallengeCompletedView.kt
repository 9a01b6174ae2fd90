/*
 * Shows a "challenge completed" module on a detail page, but only for a challenge that is
 * completed while the challenges feature flag is on. The view builds its layout and hides itself
 * at construction. applyDetails passes the view to detailed.apply, and of the handle overloads
 * only handle(Challenge) has a body. That body fills in the completion text and the claim button,
 * then makes the module visible. A tap on the claim button goes to the DetailCallback stored by
 * setListener, so setListener has to run before a tap for the action to reach anyone.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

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
import com.zendelix.showcase.framework.views.StandardButton
import app.action2.DetailCallback
import app.action2.OoiAction
import app.avalanche.ui.OoiDetailedView
import app.challenge.ui.ChallengeTextFormatter
import app.ui.fragments.TextViewHelper
import app.units.format.FormatterFactory

class OoiDetailedChallengeCompletedView(
    context: Context,
    attrs: AttributeSet
) : LinearLayout(context, attrs), OoiDetailedView, OoiDetailedAction {

    /**
     * Null until setListener is called, so a claim tap before then is dropped silently by the safe
     * call in onClaimClicked.
     */
    private var listener: DetailCallback? = null

    /**
     * These three are assigned once in initViews during construction and are only read after that.
     */
    private lateinit var challengeCompletedLayout: LinearLayout
    private lateinit var completionText: TextView
    private lateinit var btnClaim: StandardButton

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Passing this as the root attaches the inflated children directly to this LinearLayout,
        // so the findViewById calls below search inside this module.
        View.inflate(context, R.layout.ooi_details_module_challenge_completed, this)

        challengeCompletedLayout = findViewById(R.id.challenge_completed)
        completionText = findViewById(R.id.completion_text)
        btnClaim = findViewById(R.id.claim_btn)

        // Starts hidden so that detail pages for any other object type, whose handlers are empty,
        // never show the module.
        isVisible = false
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
        // The only body of work in this class is handle(Challenge), so for every other object type
        // the module stays as it is.
        detailed.apply(this)
    }

    /**
     * The remaining handlers are deliberately empty, which means this module has nothing to show
     * for these object types.
     */
    override fun handle(avalancheReport: AvalancheReport?) {}

    override fun handle(basket: Basket) {}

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

    override fun handle(tour: Tour) {}

    override fun handle(track: Track) {}

    override fun handle(user: User) {}

    override fun handle(webcam: Webcam) {}

    override fun handle(winterHikingTrack: WinterHikingTrack) {}

    override fun handle(challenge: Challenge) {
        // Both conditions must hold. There is no else branch, so when either is false the
        // visibility is left as it was, which is hidden after construction.
        if (ChallengeTextFormatter(context).isCompleted(challenge)
            && resources.getBoolean(R.bool.challenges__enabled)
        ) {
            // Completion text
            val completionText = challenge.texts?.onCompletionText

            if (completionText != null) {
                // Rendering is delegated to TextViewHelper.setHtmlOrHide, which gets the raw
                // completion text.
                TextViewHelper.setHtmlOrHide(this.completionText, completionText)
            } else {
                this.completionText.isVisible = false
            }

            // Claim button
            if (challenge.prizeButtonText != null && challenge.prizeButtonUrl != null) {
                btnClaim.text = challenge.prizeButtonText
                btnClaim.setOnClickListener {
                    // The lambda captures this challenge, so the tap checks availability against
                    // the same object that was shown.
                    onClaimClicked(challenge, it)
                }
            } else {
                btnClaim.isVisible = false
            }

            // The module is revealed only after its children are configured, so it never appears
            // half filled.
            isVisible = true
        }
    }

    private fun onClaimClicked(challenge: Challenge, view: View) {
        // Availability is checked at tap time, not when the module is shown. If the action is
        // unavailable for this challenge, the tap does nothing.
        val action = OoiAction.OPEN_CHALLENGES_REWARDS
        if (action.isAvailable(context, challenge)) {
            listener?.onResult(action)
        }
    }
}
