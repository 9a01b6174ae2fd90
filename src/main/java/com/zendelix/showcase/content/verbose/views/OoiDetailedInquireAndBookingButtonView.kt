/*
 * Shows an inquire button and a booking button for a detailed object and reports taps on them to a
 * DetailCallback. bind passes this view to the object's apply, which calls back into one handle
 * overload. Only the Poi, Lodging, Gastronomy, Offer, Hut and Facility handlers run updateButtons;
 * every other handler does nothing. updateButtons asks OoiAction whether inquiring and booking are
 * available, picks the inquire label from the object type, and turns the whole view on when either
 * button is shown. Within this class the view is set to GONE only at construction and is otherwise
 * only ever switched to VISIBLE.
 */
package com.zendelix.showcase.content.verbose.views

import app.action2.DetailCallback
import app.action2.OoiAction
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.HutInfo
import com.zendelix.sdk.objects.ooi.snippet.OoiType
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
import app.avalanche.ui.OoiDetailedView
import app.units.format.FormatterFactory

/**
 * Acts as both the detail module, through bind and setCallback, and the per-type visitor, through
 * the handle overloads that apply dispatches to.
 */
class OoiDetailedInquireAndBookingButtonView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs), OoiDetailedView, OoiDetailedAction {

    private var inquireButton: StandardButton? = null
    private var bookingButtonContainer: LinearLayout? = null
    private var bookingButton: StandardButton? = null
    private var bookingButtonText: TextView? = null

    /**
     * Stays null until setCallback runs; taps before that reach no one, because both click
     * handlers use a safe call.
     */
    private var listener: DetailCallback? = null
    private var divider: DividerView? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        View.inflate(context, R.layout.ooi_details_module_inquire_and_booking_button, this)

        inquireButton = findViewById(R.id.ooi_detailed_inquire_btn)
        divider = findViewById(R.id.divider)
        bookingButtonContainer = findViewById(R.id.booking_button_container)
        bookingButton = findViewById(R.id.ooi_detailed_booking_btn)
        bookingButtonText = findViewById(R.id.ooi_detailed_booking_btn_text)

        // The module starts hidden, so an object with no available action leaves nothing on
        // screen.
        visibility = View.GONE
    }

    private fun onInquireClicked(view: View) {
        listener?.onResult(OoiAction.OPEN_INQUIRE)
    }

    private fun onBookingClicked(view: View) {
        listener?.onResult(OoiAction.OPEN_BOOKING)
    }

    /**
     * Handles the inquire button first, then the booking button, then the label, and finally the
     * visibility of the booking container. The label step can override the earlier visibility of
     * the inquire button (LODGING) and of the booking subtext (official huts).
     */
    private fun updateButtons(detailed: OoiDetailed) {
        if (OoiAction.OPEN_INQUIRE.isAvailable(context, detailed)) {
            inquireButton?.setOnClickListener(::onInquireClicked)
            inquireButton?.visibility = View.VISIBLE
            visibility = View.VISIBLE
            divider?.visibility = View.VISIBLE
        } else {
            // Only the inquire button is hidden here; the module and the divider keep whatever
            // visibility they already had.
            inquireButton?.visibility = View.GONE
        }

        // The return value is true only when OPEN_BOOKING is available for this object, and the
        // booking block below depends on it.
        val bookingShown = bindBookingButton(
            context,
            detailed,
            bookingButton,
            bookingButtonText,
            ::onBookingClicked
        )

        // Label of the inquire button depends on the object type
        val textId: Int? = when (detailed.type) {
            // Shows the inquire button for lodging regardless of the availability result above.
            OoiType.LODGING -> {
                inquireButton?.visibility = View.VISIBLE
                R.string.booking_request
            }

            OoiType.GASTRONOMY -> {
                R.string.reservation_request
            }

            OoiType.POI -> {
                R.string.message
            }

            OoiType.HUT -> {
                val hut = detailed as? Hut

                // For an official hut, bindBookingButton has just set the subtext to GONE if
                // booking was available. This step runs later and sets it back to VISIBLE, so the
                // subtext ends up shown either way.
                if (hut?.hutInfo?.contains(HutInfo.IS_OFFICIAL_AV_MOUNTAIN_HUT) == true) {
                    bookingButtonText?.visibility = View.VISIBLE
                    R.string.classified_poi_book_place_to_sleep
                } else {
                    R.string.booking_request
                }
            }

            else -> {
                null
            }
        }

        // When the type matched no branch, the button keeps the text it already had from the
        // layout or an earlier bind.
        textId?.let { id ->
            inquireButton?.text = context.resources.getString(id)
        }

        // bindBookingButton only makes the button itself visible; the container, the divider and
        // this view must also be turned on here, or the button would stay inside a hidden parent.
        if (bookingShown) {
            divider?.visibility = View.VISIBLE
            visibility = View.VISIBLE
            bookingButton?.visibility = View.VISIBLE
            bookingButtonContainer?.visibility = View.VISIBLE
        }
    }

    override fun setCallback(listener: DetailCallback) {
        this.listener = listener
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed
    ) {
        detailed.apply(this)
    }

    override fun handle(poi: Poi) {
        updateButtons(poi)
    }

    override fun handle(lodging: Lodging) {
        updateButtons(lodging)
    }

    override fun handle(gastronomy: Gastronomy) {
        updateButtons(gastronomy)
    }

    override fun handle(offer: Offer) {
        updateButtons(offer)
    }

    override fun handle(hut: Hut) {
        // The icon is set before updateButtons, so the booking button shows the hut icon whenever
        // it becomes visible.
        bookingButton?.setIconResource(R.drawable.ic_suggest_hut)
        updateButtons(hut)

        // Runs after updateButtons and wins over it: an official hut never shows the inquire
        // button and always shows the booking button, even if OPEN_BOOKING was unavailable.
        if (hut.hutInfo?.contains(HutInfo.IS_OFFICIAL_AV_MOUNTAIN_HUT) == true) {
            inquireButton?.visibility = View.GONE
            bookingButton?.visibility = View.VISIBLE
        }
    }

    override fun handle(facility: Facility) {
        updateButtons(facility)
    }

    /**
     * These types get no buttons. Because each handler is empty, any visibility set by an earlier
     * bind of another object stays as it was.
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
    override fun handle(guide: Guide) {}

    override fun handle(image: Image) {}
    override fun handle(knowledgePage: KnowledgePage) {}
    override fun handle(landingPage: LandingPage) {}
    override fun handle(literature: Literature) {}
    override fun handle(mountainLift: MountainLift) {}
    override fun handle(organization: Organization) {}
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
    override fun handle(accessibilityReport: AccessibilityReport) {}

    companion object {
        /**
         * Lives in the companion object so other views can reuse it with their own button, subtext
         * and listener. When booking is unavailable it returns false and leaves the button and
         * subtext exactly as they were, without hiding them.
         */
        fun bindBookingButton(
            context: Context,
            detailed: OoiDetailed,
            button: StandardButton?,
            subText: TextView?,
            clickListener: View.OnClickListener
        ): Boolean {
            if (OoiAction.OPEN_BOOKING.isAvailable(context, detailed)) {
                button?.setOnClickListener(clickListener)
                button?.text = context.resources.getString(R.string.booking_online)
                button?.visibility = View.VISIBLE
                // The subtext is hidden each time booking is bound; a caller that wants it shown
                // must set it afterwards, as updateButtons does for official huts.
                subText?.visibility = View.GONE
                return true
            }
            return false
        }
    }
}
