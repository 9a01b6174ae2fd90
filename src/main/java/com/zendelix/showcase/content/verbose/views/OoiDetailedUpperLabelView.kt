/*
 * Builds the row of small coloured dot labels shown above a detailed ooi, such as closed, deleted,
 * not published, premium, top, plan, track and stage labels. bindOoi clears the earlier labels and
 * adds a closed label based on the ooi's open state. It then passes this view as the
 * OoiDetailedAction to the ooi's apply, whose per-type handle callbacks add the type-specific
 * labels. Each label is a new TextView appended by addLabel, so labels appear in the order they
 * are added, and the view is shown only when at least one label exists.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.action2.DetailCallback
import app.avalanche.ui.OoiDetailedView
import app.ui.fragments.TextViewHelper
import app.units.format.FormatterFactory
import app.duration.ResourceTextBuilder
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.OpenState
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
import app.extensions.openState
import java.util.Locale

/**
 * A view that draws the "upperLabels" for an ooi object (premium, open/close etc.)
 *
 */
class OoiDetailedUpperLabelView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), OoiDetailedView,
    OoiDetailedAction {
    /**
     * Starts hidden, so nothing takes space before the first bind decides whether any label
     * exists.
     */
    init {
        visibility = View.GONE
    }

    /**
     * No label is clickable, so the callback is not kept.
     */
    override fun setListener(listener: DetailCallback) {}

    /**
     * Labels go in this order: the closed label first, then whatever the type's handle adds. For a
     * tour, that is the workflow label first, then premium, top or plan.
     */
    override fun bindOoi(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed,
    ) {
        // Ensure there are no leftovers
        removeAllViews()

        // Only the CLOSED state gets a label here. The background and text colours switch with
        // dark mode, while the dot keeps the same closed colour in both modes.
        if (detailed.openState == OpenState.CLOSED) {
            addLabel(
                context.getString(R.string.openedState_closed),
                ContextCompat.getColor(
                    context,
                    if (ViewLayoutUtils.isDarkMode(context)) R.color.oa_open_state_closed_background_dark_mode else R.color.oa_open_state_closed_background
                ),
                ContextCompat.getColor(context, if (ViewLayoutUtils.isDarkMode(context)) R.color.oa_gray_f3 else R.color.oa_gray_27),
                dotColor = ContextCompat.getColor(context, R.color.oa_open_state_closed)
            )
        }

        // apply receives this view as the action, and the handle overloads below are the per-type
        // callbacks. Most of them add nothing, so for those types only the closed label can
        // appear.
        detailed.apply(this)

        // Visibility follows the label count, so a bind that adds no labels hides the view again.
        visibility = if (childCount > 0) View.VISIBLE else View.GONE
    }

    /**
     * Adds a red "Deleted" label for deleted oois (when DMS is enabled), otherwise an orange
     * "Not published" label for every ooi that is not marked as "PUBLISHED"
     */
    private fun showWorkflowStateLabel(workflowState: Meta.WorkflowState?) {
        // The deleted label needs both the DELETED state and the dms__enabled boolean resource.
        // With DMS off, a deleted ooi falls through to the next branch and is labelled not
        // published instead.
        if (workflowState == Meta.WorkflowState.DELETED && context.resources.getBoolean(R.bool.dms__enabled)) {
            addLabel(
                context.getString(R.string.deleted),
                ContextCompat.getColor(context, R.color.oa_gray_f3),
                ContextCompat.getColor(context, R.color.oa_gray_27),
                dotColor = ContextCompat.getColor(context, R.color.oa_red_delete)
            )
        } else if (workflowState != Meta.WorkflowState.PUBLISHED) {
            // A null workflow, as when the caller's meta is null and meta?.workflow yields null,
            // also differs from PUBLISHED and so gets this label. Only PUBLISHED adds nothing.
            addLabel(
                context.getString(R.string.not_published),
                ContextCompat.getColor(context, R.color.oa_gray_f3),
                ContextCompat.getColor(context, R.color.oa_gray_27),
                dotColor = ContextCompat.getColor(context, R.color.oa_orange)
            )
        }
    }

    /***********
     * Adders *
     ***********/

    private fun addLabel(label: String, labelBgColor: Int, labelTextColor: Int, dotColor: Int = -1) {
        // Each call creates and appends a fresh TextView, so calling it twice adds two labels, and
        // only removeAllViews in bindOoi clears them. When a caller gives no dotColor, the default
        // -1 is forwarded to addDotLabel unchanged.
        with(TextView(context)) {
            gravity = Gravity.CENTER_VERTICAL
            // Keep the labels out of forced dark mode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // isForceDarkAllowed exists only from API 29 (Q), hence the version check; on
                // older devices the flag is never set.
                isForceDarkAllowed = false
            }
            // Gives each label a start padding of the activity horizontal margin, while the top,
            // end and bottom padding stay zero.
            setPaddingRelative(resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0, 0, 0)

            // Text, colours and dot are applied to the TextView before it is attached to this
            // layout.
            TextViewHelper.addDotLabel(context, this, label, labelBgColor, labelTextColor, dotColor = dotColor)
            addView(this)
        }
    }

    /**
     * Types whose handle is empty add no label of their own, so their row holds at most the closed
     * label.
     */
    override fun handle(accessibilityReport: AccessibilityReport) {}

    override fun handle(avalancheReport: AvalancheReport) {}

    override fun handle(basket: Basket) {}

    override fun handle(challenge: Challenge) {}

    /**
     * Like the other one-line handlers, this adds only the workflow state label, so a published
     * item gets nothing from here.
     */
    override fun handle(comment: Comment) {
        showWorkflowStateLabel(comment.meta?.workflow)
    }

    override fun handle(condition: Condition) {
        showWorkflowStateLabel(condition.meta?.workflow)
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {}

    override fun handle(customPage: CustomPage) {}

    override fun handle(document: Document) {}

    override fun handle(event: Event) {
        showWorkflowStateLabel(event.meta?.workflow)
    }

    override fun handle(facility: Facility) {
        showWorkflowStateLabel(facility.meta?.workflow)
    }

    override fun handle(gastronomy: Gastronomy) {
        showWorkflowStateLabel(gastronomy.meta?.workflow)
    }

    override fun handle(guide: Guide) {}

    override fun handle(hut: Hut) {}

    override fun handle(image: Image) {}

    override fun handle(knowledgePage: KnowledgePage) {}

    override fun handle(landingPage: LandingPage) {}

    /**
     * Literature gets no workflow label. Only PREMIUM is checked, drawn gold with black text and
     * no dot colour.
     */
    override fun handle(literature: Literature) {
        if (literature.hasLabel(Label.PREMIUM)) {
            addLabel(
                context.getString(R.string.premium),
                ContextCompat.getColor(context, R.color.oa_premium_gold),
                ContextCompat.getColor(context, R.color.oa_black)
            )
        }
    }

    override fun handle(lodging: Lodging) {
        showWorkflowStateLabel(lodging.meta?.workflow)
    }

    override fun handle(mountainLift: MountainLift) {}

    override fun handle(offer: Offer) {
        showWorkflowStateLabel(offer.meta?.workflow)
    }

    override fun handle(organization: Organization) {}

    override fun handle(poi: Poi) {
        showWorkflowStateLabel(poi.meta?.workflow)
    }

    override fun handle(product: Product) {}

    override fun handle(region: Region) {
        showWorkflowStateLabel(region.meta?.workflow)
    }

    override fun handle(skiResort: SkiResort) {}

    override fun handle(skiRun: SkiRun) {}

    override fun handle(sledgingTrack: SledgingTrack) {}

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {}

    override fun handle(socialGroup: SocialGroup) {}

    override fun handle(story: Story) {
        // Story labels ignore the workflow state. The TOP text is uppercased with Locale.ENGLISH,
        // so the result does not change with the device locale.
        if (story.hasLabel(Label.TOP)) {
            addLabel(
                context.getString(R.string.label_top).uppercase(Locale.ENGLISH),
                ContextCompat.getColor(context, R.color.oa_black),
                ContextCompat.getColor(context, R.color.oa_white)
            )
        }
    }

    override fun handle(task: Task) {}

    override fun handle(teamActivity: TeamActivity) {}

    /**
     * Tour labels come in two steps: the workflow label first, then at most one of premium, top or
     * plan. Premium wins when several of these labels are set.
     */
    override fun handle(tour: Tour) {
        showWorkflowStateLabel(tour.meta?.workflow)

        if (tour.hasLabel(Label.PREMIUM)) {
            addLabel(
                context.getString(R.string.premium),
                ContextCompat.getColor(context, R.color.oa_premium_gold),
                ContextCompat.getColor(context, R.color.oa_black)
            )
        } else if (tour.hasLabel(Label.TOP)) {
            addLabel(
                context.getString(R.string.label_top).uppercase(Locale.ENGLISH),
                ContextCompat.getColor(context, R.color.oa_black),
                ContextCompat.getColor(context, R.color.oa_white)
            )

            // The stages tour and stage labels are checked only inside the TOP branch, so a
            // premium or plan tour never shows them.
            if (tour.isStagesTour) {
                addLabel(
                    context.getString(R.string.stagesTour),
                    ContextCompat.getColor(context, R.color.oa_gray_divider),
                    ContextCompat.getColor(context, R.color.oa_black)
                )
            }

            // The null check guards stageTourInfo before indexing, and only the first entry is
            // read.
            if (tour.stageTourInfo != null && tour.stageTourInfo.isNotEmpty()) {
                val stage = tour.stageTourInfo[0].stage
                // A positive stage is filled into the stageApps text, so stage 3 gives that text
                // with the value "3". Zero or a negative stage falls back to the plain stage text.
                if (stage > 0) {
                    addLabel(
                        ResourceTextBuilder.createWithResource(context, R.string.stageApps)
                            .withValue(stage.toString()).text, ContextCompat.getColor(context, R.color.oa_gray_divider),
                        ContextCompat.getColor(context, R.color.oa_black)
                    )
                } else {
                    addLabel(
                        context.getString(R.string.stage),
                        ContextCompat.getColor(context, R.color.oa_gray_divider),
                        ContextCompat.getColor(context, R.color.oa_black)
                    )
                }
            }
        } else if (tour.hasLabel(Label.PLAN)) {
            // The plan label is reached only when neither PREMIUM nor TOP is set.
            addLabel(
                context.getString(R.string.tour_plan).uppercase(Locale.ENGLISH),
                ContextCompat.getColor(context, R.color.oa_gray_57),
                ContextCompat.getColor(context, R.color.oa_white)
            )
        }
    }

    override fun handle(track: Track) {
        showWorkflowStateLabel(track.meta?.workflow)

        // Every track gets the TRACK label after its workflow label, so binding a track always
        // leaves the view visible.
        addLabel(
            context.getString(R.string.track).uppercase(Locale.ENGLISH),
            ContextCompat.getColor(context, R.color.oa_gray_57),
            ContextCompat.getColor(context, R.color.oa_white)
        )
    }

    override fun handle(user: User) {}

    override fun handle(webcam: Webcam) {
        showWorkflowStateLabel(webcam.meta?.workflow)
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {}

}
