/*
 * Builds a vertical, centred strip of extra action buttons for a detailed object, and hides the
 * strip when it has no buttons. bind clears the old buttons and passes this view, as the action,
 * to the object's apply method. Of the handle overloads here, only the Challenge one adds a
 * button, a link-style "leave challenge" button. A click on that button goes through
 * leaveChallenge to the listener stored by setCallback. If no listener is set by the time of the
 * click, the click does nothing.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import app.action2.DetailCallback
import app.action2.OoiAction
import app.avalanche.ui.OoiDetailedView
import app.challenge.ui.ChallengeTextFormatter
import app.units.format.FormatterFactory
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

/**
 * Acts both as the bound view and as the per-type action passed to OoiDetailed.apply, so the
 * handle calls land back on this layout.
 */
class AdditionalStandardButtonsView : LinearLayout, OoiDetailedView, OoiDetailedAction {
    /**
     * The only constructor takes an AttributeSet, so the view is created through layout inflation.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Nullable; while it is null, leaveChallenge returns before reporting anything.
     */
    private var listener: DetailCallback? = null

    /**
     * Starts hidden at runtime until bind finds buttons, but stays visible in the layout editor
     * preview.
     */
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        if (!isInEditMode) {
            visibility = GONE
        }
    }

    override fun setCallback(listener: DetailCallback?) {
        this.listener = listener
    }

    /**
     * linkButton selects both the theme overlay and the default style, borderless for links and
     * coloured otherwise. The button is appended after the existing children, spans the full width
     * and is returned so the caller can set its text and click handler.
     */
    fun addStandardButton(linkButton: Boolean): StandardButton {
        val style = if (linkButton) R.style.AppTheme_Base_LinkTextButton else R.style.AppTheme_Base_GroupBButton
        val defaultStyle = if (linkButton) com.huawei.wearengine.R.style.Widget_AppCompat_Button_Borderless
        else com.huawei.wearengine.R.style.Widget_AppCompat_Button_Colored
        // The chosen style is applied as a theme through ContextThemeWrapper, and the default
        // style is passed as the third constructor argument.
        val button = StandardButton(ContextThemeWrapper(context, style), null, defaultStyle)
        button.gravity = Gravity.CENTER
        button.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
        // Passing childCount as the index keeps buttons in the order they are added.
        addView(button, childCount, LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        return button
    }

    override fun bind(oa: OAX?, glideRequests: GlideRequests?, formatter: FormatterFactory?, detailed: OoiDetailed?) {
        // Clearing first stops buttons from a previous bind from piling up when the view is
        // rebound.
        removeAllViews()
        // With a null object nothing is added, so the strip ends up GONE.
        detailed?.apply(this)
        // Visibility follows the buttons added by this bind, so a strip with none is hidden
        // again and leaves no gap.
        if (childCount > 0) {
            visibility = VISIBLE
        } else {
            visibility = GONE
        }
    }

    /**
     * This overload and the other empty handle overloads add no button, so objects of those types
     * leave the strip hidden.
     */
    override fun handle(basket: Basket) {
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
    }

    override fun handle(user: User) {
    }

    override fun handle(webcam: Webcam) {
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
    }

    /**
     * A button is added only if the user is linked to the challenge, either through a participant
     * entry or because the local challenges repository holds its id. The challenge must also not
     * be done yet, and the challenges feature flag must be on. For example, a joined but finished
     * challenge gets no button.
     */
    override fun handle(challenge: Challenge) {
        if (challenge.challengeParticipant != null ||
            RepositoryManager.instance(context).challenges.hasId(challenge.id)
        ) {
            if (!ChallengeTextFormatter(context).isDone(challenge) &&
                resources.getBoolean(R.bool.challenges__enabled)
            ) {
                val button = addStandardButton(true)
                button.text = button.resources.getString(R.string.challenges_leavechallenge)
                // The click handler captures this challenge, so each rebind builds a new button
                // bound to the current object.
                button.setOnClickListener {
                    leaveChallenge(button, challenge, it)
                }
            }
        }
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
    }

    override fun handle(avalancheReport: AvalancheReport) {
    }

    /**
     * Two checks run before anything is reported: a listener must be set, and
     * REQUEST_CHALLENGE_LEAVE must report itself available for this challenge. If either fails,
     * the click is dropped silently.
     */
    private fun leaveChallenge(button: StandardButton, challenge: Challenge, view: View) {
        if (listener == null) {
            return
        }
        val action = OoiAction.REQUEST_CHALLENGE_LEAVE
        if (!action.isAvailable(button.context, challenge)) {
            return
        }
        // The listener receives the action itself and carries out the leave.
        listener?.onResult(action)
    }
}
