/*
 * Shows a wrap-around cloud of small label chips for a detailed item: open state, difficulty and
 * tag labels, registration notices, an active notice and an accessibility chip. bindOoiDetailed
 * passes this view as an OoiDetailedAction to the item's apply. The handle overload for the item's
 * type then clears the children, adds that type's chips and recomputes visibility. Many types have
 * empty handlers and leave the view as it was. After dispatch, bindOoiDetailed may append a
 * clickable accessibility chip, whose click is forwarded to the attached DetailCallback.
 * Visibility follows the child count, so a view left with no chips is GONE.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.widget.LinearLayoutCompat
import app.action2.DetailCallback
import app.action2.OoiAction
import app.action2.OoiIdExtractor
import app.avalanche.ui.OoiDetailedView
import androidx.core.content.ContextCompat
import app.display.DimensionUtils
import app.list.DifficultyLabelHelper
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import app.units.format.FormatterFactory
import com.zendelix.framework.views.TagCloudView
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.OpenState
import com.zendelix.sdk.objects.ooi.RegistrationInfo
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
import com.zendelix.sdk.objects.ooi.verbose.WinterSportsTrackOoiDetailed
import app.extensions.difficulty

/**
 * Serves both as the bound detail view and as the per-type visitor. The bodiless handle overloads
 * are types that get no chips, and whatever children they had stay in place.
 */
class LabelsView(context: Context, attrs: AttributeSet?) : TagCloudView(context, attrs),
    OoiDetailedView, OoiDetailedAction {

    /**
     * Written only through attachListener and read when the accessibility chip is clicked, so a
     * listener attached after binding still receives the click.
     */
    var listener: DetailCallback? = null
        private set

    init {
        initWithAttributes(context, attrs)
    }

    /**
     * Limits the cloud to three rows and converts the 4dp row padding and 5dp column padding to
     * pixels for the current density. Pads 16dp on the left, top and bottom, and nothing on the
     * right.
     */
    private fun initWithAttributes(context: Context, attrs: AttributeSet?) {
        val padding = DimensionUtils.dpToPixelSize(context, 16f)

        setMaxLines(3)
        setRowPadding(DimensionUtils.dpToPixels(context, 4f))
        setColumnPadding(DimensionUtils.dpToPixels(context, 5f))
        setPadding(padding, padding, 0, padding)
    }

    override fun attachListener(listener: DetailCallback?) {
        this.listener = listener
    }

    override fun bindOoiDetailed(
        oa: OAX?,
        glideRequests: GlideRequests?,
        format: FormatterFactory?,
        detailed: OoiDetailed?
    ) {
        // Dispatches to the handle overload for the item's type, which usually rebuilds the chips.
        // When detailed is null, nothing is dispatched and the current children stay.
        detailed?.apply(this)

        // Accessibility
        val accessibilityReports = OoiIdExtractor.getAccessibilityReportIds(detailed)
        // The accessibility chip is appended after the type's chips, so it comes last. It is added
        // even when the type handler hid the view; for example, a Track sets GONE without
        // clearing, and then this chip plus updateVisibility make the view VISIBLE again.
        if (accessibilityReports.isNotEmpty()) {
            addAccessibilityView()
            updateVisibility()
        }
    }

    // AccessibilityReport
    override fun handle(accessibilityReport: AccessibilityReport) {}

    // Challenge
    override fun handle(challenge: Challenge) {}

    // Comment
    override fun handle(comment: Comment) {}

    // Image
    override fun handle(image: Image) {}

    // User
    override fun handle(user: User) {}

    // Document
    override fun handle(document: Document) {}

    // Facility
    override fun handle(facility: Facility) {}

    // Guide
    override fun handle(guide: Guide) {}

    // Organization
    override fun handle(organization: Organization) {}

    // Product
    override fun handle(product: Product) {}

    // AvalancheReport
    override fun handle(avalancheReport: AvalancheReport) {}

    // LandingPage
    override fun handle(landingPage: LandingPage) {}

    // SocialGroup
    override fun handle(socialGroup: SocialGroup) {}

    // Offer
    override fun handle(offer: Offer) {}

    // Basket
    override fun handle(basket: Basket) {}

    // TeamActivity
    override fun handle(teamActivity: TeamActivity) {}

    // Task
    override fun handle(task: Task) {}

    // KnowledgePage
    override fun handle(knowledgePage: KnowledgePage) {}

    // Literature
    override fun handle(literature: Literature) {}

    // Track
    override fun handle(track: Track) = setVisibility(View.GONE)

    /**
     * Collects chips in display order: the rating's difficulty label, then the labels from
     * fromTour, then tag labels, then cross-country techniques. The open-state chip goes ahead of
     * all of them.
     */
    override fun handle(tour: Tour) {
        val labelHelperList = mutableListOf<DifficultyLabelHelper>()
        // A missing rating or difficulty label falls back to DifficultyLabel.UNKNOWN, so the list
        // always holds at least one helper. Whether that helper draws anything depends on
        // createView, and a null view is skipped in addPropertyViews.
        labelHelperList.add(DifficultyLabelHelper.fromLabel(tour.ratingInfo?.difficultyLabel ?: DifficultyLabel.UNKNOWN))
        labelHelperList.addAll(DifficultyLabelHelper.fromTour(tour))
        labelHelperList.addAll(DifficultyLabelHelper.fromTags(tour.properties))
        // Technique chips are added only when both winterInfo and its technique list are non-null.
        tour.winterInfo?.crossCountrySkiingTechniques?.let {
            labelHelperList.addAll(DifficultyLabelHelper.fromSkiingTechniques(context, it))
        }

        // Clearing after the list is built still removes the chips of any earlier binding before
        // the new ones go in.
        clearViews()
        addOpenStateView(tour.openState)
        addPropertyViews(labelHelperList)
        updateVisibility()
    }

    /**
     * Regions and ski resorts get no chips: clearing leaves zero children, so updateVisibility
     * sets GONE.
     */
    override fun handle(region: Region) {
        clearViews()
        updateVisibility()
    }

    override fun handle(skiResort: SkiResort) {
        clearViews()
        updateVisibility()
    }

    /**
     * Adds the open-state chip followed by tag labels. Gastronomy, webcam, lodging and hut below
     * use the same sequence.
     */
    override fun handle(poi: Poi) {
        clearViews()
        addOpenStateView(poi.openState)
        addPropertyViews(DifficultyLabelHelper.fromTags(poi.properties))
        updateVisibility()
    }

    override fun handle(gastronomy: Gastronomy) {
        clearViews()
        addOpenStateView(gastronomy.openState)
        addPropertyViews(DifficultyLabelHelper.fromTags(gastronomy.properties))
        updateVisibility()
    }

    override fun handle(webcam: Webcam) {
        clearViews()
        addOpenStateView(webcam.openState)
        addPropertyViews(DifficultyLabelHelper.fromTags(webcam.properties))
        updateVisibility()
    }

    /**
     * Only a condition valid today gets the active-notice chip. Otherwise no step runs, so the
     * earlier children and the current visibility are kept.
     */
    override fun handle(condition: Condition) {
        if (condition.isValidToday) {
            clearViews()
            addActiveNoticeView()
            updateVisibility()
        }
    }

    /**
     * Events show only registration chips, with no open state or tag labels.
     */
    override fun handle(event: Event) {
        clearViews()
        addRegistrationViews(event.registrationInfo)
        updateVisibility()
    }

    override fun handle(lodging: Lodging) {
        clearViews()
        addOpenStateView(lodging.openState)
        addPropertyViews(DifficultyLabelHelper.fromTags(lodging.properties))
        updateVisibility()
    }

    /**
     * Stories show tag labels only, with no open-state chip.
     */
    override fun handle(story: Story) {
        clearViews()
        addPropertyViews(DifficultyLabelHelper.fromTags(story.properties))
        updateVisibility()
    }

    override fun handle(hut: Hut) {
        clearViews()
        addOpenStateView(hut.openState)
        addPropertyViews(DifficultyLabelHelper.fromTags(hut.properties))
        updateVisibility()
    }

    /**
     * Only clears the existing children and refreshes the visibility.
     */
    override fun handle(customPage: CustomPage) {
        clearViews()
        updateVisibility()
    }

    /**
     * Lifts show only the open-state chip, so a closed or unknown lift ends with no children and
     * the view hidden.
     */
    override fun handle(mountainLift: MountainLift) {
        clearViews()
        addOpenStateView(mountainLift.openState)
        updateVisibility()
    }

    // WinterSports
    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) =
        showWinterSportsTrack(crossCountrySkiRun)

    override fun handle(skiRun: SkiRun) =
        showWinterSportsTrack(skiRun)

    override fun handle(sledgingTrack: SledgingTrack) =
        showWinterSportsTrack(sledgingTrack)

    override fun handle(snowShoeingTrack: SnowShoeingTrack) =
        showWinterSportsTrack(snowShoeingTrack)

    override fun handle(winterHikingTrack: WinterHikingTrack) =
        showWinterSportsTrack(winterHikingTrack)

    /**
     * Every handle overload that adds chips calls this first.
     */
    fun clearViews() = removeAllViews()

    /**
     * Shared by all five winter track types: an open-state chip plus at most one difficulty chip.
     * When difficulty() gives null, listOfNotNull yields an empty list and addPropertyViews
     * returns at once.
     */
    fun showWinterSportsTrack(winterSportsTrackOoiDetailed: WinterSportsTrackOoiDetailed) {
        clearViews()
        addOpenStateView(winterSportsTrackOoiDetailed.openState)
        val difficultyLabelHelper = winterSportsTrackOoiDetailed.difficulty()?.let {
            DifficultyLabelHelper.fromLabel(it)
        }
        addPropertyViews(listOfNotNull(difficultyLabelHelper))
        updateVisibility()
    }

    /**
     * GONE with zero children, VISIBLE otherwise. For example, a lift marked CLOSED adds nothing
     * and the view disappears, while a single OPENED chip makes it visible.
     */
    fun updateVisibility() =
        this.setVisibility(if (this.childCount == 0) View.GONE else View.VISIBLE)

    /**
     * Every call in this file uses the default opened label. PARTLY_OPENED always uses its own
     * string, so openStateLabel affects only OPENED.
     */
    fun addOpenStateView(openState: OpenState?, @StringRes openStateLabel: Int = R.string.openedState_opened) {
        // No open state means no chip.
        if (openState == null) return

        val textView = PropertyView(context)
        when (openState) {
            OpenState.OPENED -> {
                textView.showGrayResourceWithDot(
                    openStateLabel,
                    ContextCompat.getColor(context, R.color.oa_open_state_opened)
                )
            }
            OpenState.PARTLY_OPENED -> {
                textView.showGrayResourceWithDot(
                    R.string.partly_open,
                    ContextCompat.getColor(context, R.color.oa_open_state_partly)
                )
            }
            // Closed and unknown states return before addView, so only open or partly open items
            // get a chip.
            OpenState.CLOSED, OpenState.UNKNOWN -> return
        }
        addView(textView, LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        ))
    }

    /**
     * Adds one chip with the active-notice text and an orange dot. It does not touch visibility;
     * the caller refreshes it.
     */
    fun addActiveNoticeView() {
        val textView = PropertyView(context)
        textView.showGrayResourceWithDot(
            R.string.notice_active,
            ContextCompat.getColor(context, R.color.oa_orange)
        )

        addView(
            textView, LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            )
        )
    }

    /**
     * Builds the accessibility chip in blue-gray and white, the only clickable chip in this view.
     * A click sends OPEN_ACCESSIBILITY_REPORT to the listener.
     */
    fun addAccessibilityView() {
        val propertyView = PropertyView(context)
        propertyView.showResource(
            R.string.accessibility,
            ContextCompat.getColor(propertyView.context, R.color.oa_blue_gray),
            ContextCompat.getColor(propertyView.context, R.color.oa_white)
        )
        propertyView.setOnClickListener(object : View.OnClickListener {
            // this@LabelsView is needed because a plain this inside the object expression refers
            // to the click listener.
            override fun onClick(v: View) = openAccessibilityReport(this@LabelsView, v)
        })
        addView(
            propertyView, LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            )
        )
    }

    /**
     * Does nothing while no listener is attached.
     */
    private fun openAccessibilityReport(labelsView: LabelsView, v: View) {
        labelsView.listener?.onResult(OoiAction.OPEN_ACCESSIBILITY_REPORT)
    }

    /**
     * Adds one chip for each helper whose createView returns a view; helpers returning null are
     * skipped. An empty list returns before updateVisibility, which leaves visibility to the
     * caller.
     */
    fun addPropertyViews(properties: List<DifficultyLabelHelper>) {
        if (properties.isEmpty()) return
        for (property in properties) {
            val view = property.createView(context)
            if (view != null) {
                addView(
                    view, LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT
                    )
                )
            }
        }
        // Refreshes visibility itself, so callers that also call updateVisibility get the same
        // result twice.
        updateVisibility()
    }

    /**
     * A null registrationInfo adds nothing.
     */
    fun addRegistrationViews(registrationInfo: RegistrationInfo?) {
        if (registrationInfo == null) return

        // The two labels are checked independently. An event with both gets two chips, pre-sale
        // first, and an event with neither gets none.
        if (registrationInfo.hasLabel(Label.PRE_SALE_AVAILABLE)) {
            val propertyView = PropertyView(context)
            propertyView.showResource(
                R.string.oaevent_preSaleAvailable,
                ContextCompat.getColor(context, R.color.oa_gray_divider),
                ContextCompat.getColor(context, R.color.oa_preregistration_required)
            )
            addView(
                propertyView, LinearLayoutCompat.LayoutParams(
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT
                )
            )
        }

        if (registrationInfo.hasLabel(Label.REGISTRATION_REQUIRED)) {
            val propertyView = PropertyView(context)
            propertyView.showResource(
                R.string.oaevent_registrationRequired,
                ContextCompat.getColor(context, R.color.oa_gray_divider),
                ContextCompat.getColor(context, R.color.oa_preregistration_required)
            )
            addView(
                propertyView, LinearLayoutCompat.LayoutParams(
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT
                )
            )
        }
    }
}
