/*
 * Shows up to three action buttons (website, getting there, call) on the detail screen of
 * classified or top-partner places. Entry is bind, which hands this view as an OoiDetailedAction
 * to the detailed object. Its handle overloads send Poi, Gastronomy, Lodging and Hut to
 * bindDetails and hide the whole view for every other type. bindDetails turns on only the buttons
 * whose OoiAction is available, then schedules relayoutButtons once before the next draw so
 * margins can follow the flexbox line wrapping. A click sends its OoiAction to the DetailCallback
 * from setCallback, and nothing happens while no callback is set.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.google.android.flexbox.FlexboxLayout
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
import com.zendelix.showcase.framework.views.StandardButton
import app.action2.DetailCallback
import app.action2.OoiAction
import app.avalanche.ui.OoiDetailedView
import app.units.format.FormatterFactory
import androidx.appcompat.content.res.AppCompatResources
import app.extensions.isClassifiedPoi
import app.extensions.priceInfo
import androidx.core.view.OneShotPreDrawListener

/**
 * Acts as both the detail view that is bound and the visitor that picks a branch per object type,
 * so bind and the handle methods share this one instance.
 */
class OoiActionButtons(
    context: Context,
    attrs: AttributeSet?
) :
        LinearLayout(context, attrs), OoiDetailedView, OoiDetailedAction {

    /**
     * May be null when the inflated layout has no container. Both the pre-draw scheduling and
     * isWrappedButton then skip flex-line logic, so no button is ever treated as wrapped.
     */
    private val flexboxLayout: FlexboxLayout?
    private val buttons = mutableListOf<StandardButton>()
    /**
     * Nullable so a layout without a divider still binds. Its visibility follows the price info.
     */
    private val divider: DividerView?

    private var listener: DetailCallback? = null

    init {
        // Inflation has to run before the findViewById calls below, because they look up children
        // that this inflate adds to this view.
        View.inflate(getContext(), R.layout.view_ooi_action_buttons, this)

        flexboxLayout = findViewById(R.id.container)

        // The order of these adds fixes each slot. Index 0 is the website, 1 is getting there and
        // 2 is call. bindDetails and isWrappedButton both address buttons by these positions.
        buttons.add(findViewById(R.id.ooi_action_button_1))
        buttons.add(findViewById(R.id.ooi_action_button_2))
        buttons.add(findViewById(R.id.ooi_action_button_3))

        divider = findViewById(R.id.divider)
    }

    /**
     * Passing null clears the listener, after which the three click handlers still run but report
     * nothing.
     */
    override fun setCallback(listener: DetailCallback?) {
        this.listener = listener
    }

    // Wrapped buttons get a top margin; the first visible button loses its start margin
    private fun relayoutButtons() {
        // Reads flex lines from the layout pass that ran before the pre-draw callback. Assigning
        // layoutParams back makes the new margins apply on a following layout.
        buttons.forEachIndexed { index, button ->
            if (isWrappedButton(index)) {
                (button.layoutParams as? FlexboxLayout.LayoutParams)?.let { layoutParams ->
                    layoutParams.topMargin =
                        context.resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)
                    button.layoutParams = layoutParams
                }
            }
        }

        // When no button is visible before the layout pass there is no start margin to clear.
        val firstButtonIndex = buttons.indexOfFirst { it.visibility == View.VISIBLE }
        // indexOfFirst gives -1 when nothing is visible, and getOrNull(-1) is null, so the method
        // returns without touching margins.
        val firstButton = buttons.getOrNull(firstButtonIndex) ?: return

        (firstButton.layoutParams as? FlexboxLayout.LayoutParams)?.let { layoutParams ->
            layoutParams.marginStart = 0
            firstButton.layoutParams = layoutParams
        }
    }

    private fun bindDetails(ooiDetailed: OoiDetailed) {
        // The `!= true` checks count a null meta or null displayOptions as not containing the
        // option. For example, a non-classified object with meta == null is hidden, while one
        // listing TOP_PARTNER_REGULAR is shown.
        if (!ooiDetailed.isClassifiedPoi() &&
            ooiDetailed.meta?.displayOptions?.contains(Meta.DisplayOption.TOP_PARTNER_REACH) != true &&
            ooiDetailed.meta?.displayOptions?.contains(Meta.DisplayOption.TOP_PARTNER_REGULAR) != true) {
            visibility = View.GONE
            return
        } else {
            visibility = View.VISIBLE
        }

        // Each button is hidden first and only switched on when its action is available.
        buttons.forEach { it.visibility = View.GONE }
        // Each action owns a fixed slot and never moves to another one. If only CALL_PHONE is
        // available, buttons 0 and 1 stay GONE and button 2 is the sole visible button.
        if (OoiAction.OPEN_HOMEPAGE.isAvailable(context, ooiDetailed)) {
            buttons[0].visibility = View.VISIBLE
            buttons[0].text = context.getString(R.string.website)
            buttons[0].setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_website))
            buttons[0].setOnClickListener {
                openHomepage(it)
            }
        }

        if (OoiAction.OPEN_GETTING_THERE_DIALOG.isAvailable(context, ooiDetailed)) {
            buttons[1].visibility = View.VISIBLE
            buttons[1].text = context.getString(R.string.button_title_getting_there)
            buttons[1].setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_plan_a_route))
            buttons[1].setOnClickListener {
                openGettingThere(it)
            }
        }

        if (OoiAction.CALL_PHONE.isAvailable(context, ooiDetailed)) {
            buttons[2].visibility = View.VISIBLE
            buttons[2].text = context.getString(R.string.button_title_call)
            buttons[2].setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_telephone))
            buttons[2].setOnClickListener {
                callPhone(it)
            }
        }

        // OneShotPreDrawListener runs the runnable once, just before the next draw, and then
        // removes itself. By then the flexbox has measured the buttons made visible above, so
        // flexLines reflects the current wrapping. Each bindDetails call registers a fresh
        // listener.
        flexboxLayout?.let { OneShotPreDrawListener.add(it, RelayoutRunnable(it, this)) }

        // The divider is shown only when there is no price info, and is hidden whenever priceInfo
        // is present.
        if (ooiDetailed.priceInfo == null) {
            divider?.visibility = View.VISIBLE
        } else {
            divider?.visibility = View.GONE
        }
    }

    /**
     * Runnable wrapper so the one-shot pre-draw listener can call back into relayoutButtons on the
     * owning view.
     */
    private class RelayoutRunnable(private val view: View, private val buttons: OoiActionButtons) : Runnable {

        override fun run() {
            buttons.relayoutButtons()
        }
    }

    override fun bind(oa: OAX?, glideRequests: GlideRequests?, formatter: FormatterFactory?, detailed: OoiDetailed?) {
        // A null detailed leaves the view and its buttons exactly as the previous bind left them.
        detailed?.apply(this)
    }

    /**
     * Types without actions hide the whole view. Every handle below that only sets GONE follows
     * the same rule and never touches the buttons.
     */
    override fun handle(tour: Tour) {
        visibility = GONE
    }

    override fun handle(track: Track) {
        visibility = GONE
    }

    /**
     * VISIBLE is set first, but bindDetails may still switch the view back to GONE when the object
     * is neither classified nor a top partner.
     */
    override fun handle(poi: Poi) {
        visibility = View.VISIBLE
        bindDetails(poi)
    }

    override fun handle(gastronomy: Gastronomy) {
        visibility = View.VISIBLE
        bindDetails(gastronomy)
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
        visibility = View.VISIBLE
        bindDetails(lodging)
    }

    override fun handle(offer: Offer) {
        visibility = GONE
    }

    override fun handle(story: Story) {
        visibility = GONE
    }

    override fun handle(skiResort: SkiResort) {
        visibility = View.GONE
    }

    override fun handle(literature: Literature) {
        visibility = View.GONE
    }

    override fun handle(basket: Basket) {
        visibility = View.GONE
    }

    override fun handle(hut: Hut) {
        visibility = View.VISIBLE
        bindDetails(hut)
    }

    override fun handle(user: User) {
        visibility = View.GONE
    }

    override fun handle(guide: Guide) {
        visibility = View.GONE
    }

    override fun handle(customPage: CustomPage) {
        visibility = View.GONE
    }

    override fun handle(landingPage: LandingPage) {
        visibility = View.GONE
    }

    override fun handle(knowledgePage: KnowledgePage) {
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

    override fun handle(image: Image) {
        visibility = View.GONE
    }

    override fun handle(document: Document) {
        visibility = View.GONE
    }

    override fun handle(challenge: Challenge) {
        visibility = View.GONE
    }

    override fun handle(socialGroup: SocialGroup) {
        visibility = View.GONE
    }

    override fun handle(teamActivity: TeamActivity) {
        visibility = View.GONE
    }

    override fun handle(mountainLift: MountainLift) {
        visibility = View.GONE
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
        visibility = View.GONE
    }

    override fun handle(skiRun: SkiRun) {
        visibility = View.GONE
    }

    override fun handle(sledgingTrack: SledgingTrack) {
        visibility = View.GONE
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
        visibility = View.GONE
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
        visibility = View.GONE
    }

    override fun handle(product: Product) {
        visibility = View.GONE
    }

    /**
     * buttonIndex is a position in buttons, while firstIndex counts flexbox children. The
     * comparison therefore assumes the three buttons are the container's children in the same
     * order.
     */
    private fun isWrappedButton(buttonIndex: Int): Boolean {
        // If the flexbox is missing or has no second line, this falls back to Int.MAX_VALUE, so no
        // button counts as wrapped.
        val flexLine = flexboxLayout?.flexLines?.getOrNull(1)
        val firstIndex = flexLine?.firstIndex ?: Int.MAX_VALUE

        // A button counts as wrapped when its index is at or beyond the value taken from the second
        // flex line. For example, a value of 2 marks only button 2 (call) as wrapped.
        return buttonIndex >= firstIndex
    }

    /**
     * All three click handlers ignore the clicked view and only report their OoiAction, leaving
     * the actual opening or dialling to the callback.
     */
    private fun openHomepage(view: View) {
        listener?.onResult(OoiAction.OPEN_HOMEPAGE)
    }

    private fun openGettingThere(view: View) {
        listener?.onResult(OoiAction.OPEN_GETTING_THERE_DIALOG)
    }

    private fun callPhone(view: View) {
        listener?.onResult(OoiAction.CALL_PHONE)
    }
}
