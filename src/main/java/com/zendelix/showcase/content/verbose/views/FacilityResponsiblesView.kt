/*
 * Shows, for a facility or task, up to five responsible persons or assignees as tappable rows with
 * round avatars and names, then adds an ellipsis row when more exist and a claim button when the
 * claim action is available. The view starts hidden outside edit mode, and bind makes it visible
 * only after it accepts the data. Taps are passed on as OoiAction values to the DetailCallback
 * given through setListener, so clicks before that call do nothing. getSharedElements reads the
 * rows that bind built and returns each avatar with its transition name for shared-element
 * transitions.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.util.Pair
import androidx.core.view.ViewCompat

import com.bumptech.glide.Priority
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.showcase.framework.views.StandardButton

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import app.action2.DetailCallback
import app.action2.OoiAction
import app.avalanche.ui.OoiDetailedView
import app.display.DimensionUtils
import androidx.core.view.children
import app.ui.fragments.TextViewHelper
import app.units.format.FormatterFactory

import transitions.ImageUrls

class FacilityResponsiblesView : LinearLayout, OoiDetailedView, ImageUrls.SharedElementProvider {

    /**
     * Stays null until setListener is called, so every click handler uses a safe call and drops
     * the event.
     */
    private var listener: DetailCallback? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        setupView()
    }

    private fun setupView() {
        orientation = VERTICAL
        // Stays gone if bind returns early; in edit mode it is left visible so a layout preview
        // still shows it.
        if (!isInEditMode) visibility = View.GONE
    }

    /**
     * The extras are ignored. A child contributes only if it is a ViewGroup with at least one
     * child whose first child has a transition name; in bind's person rows that first child is the
     * avatar ImageView.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val sharedViews = mutableListOf<Pair<View, String>>()
        children.forEach { view ->
            (view as? ViewGroup)?.let { viewGroup ->
                if (viewGroup.childCount == 0) return@let
                val image = viewGroup.getChildAt(0)
                ViewCompat.getTransitionName(viewGroup.getChildAt(0))?.let {
                    sharedViews.add(Pair(image, it))
                }
            }
        }
        return sharedViews
    }

    override fun setListener(listener: DetailCallback) {
        this.listener = listener
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed,
    ) {
        // Only facility and task details pass; any other type returns at once and leaves the view
        // as it was.
        when (detailed.type) {
            OoiType.FACILITY,
            OoiType.TASK -> Unit
            else -> return
        }

        val facility = detailed as? Facility
        val task = detailed as? Task

        // This is also true when the detail is not a Facility, because a null facility makes the
        // left side null; the facility != null check below keeps that case from mattering.
        val showClaimFacilityResponsibilityButton =
            facility?.responsiblePersons == null || facility.responsiblePersons!!.isEmpty()
        val showClaimTaskResponsibilityButton =
            task?.assignees == null || task.assignees!!.isEmpty()

        // There is nobody to list and nothing to claim, so nothing is drawn. Because this comes
        // before removeAllViews, the content and visibility from an earlier bind remain.
        if (facility != null && showClaimFacilityResponsibilityButton && !OoiAction.CLAIM_FACILITY_RESPONSIBILITY.isAvailable(
                context,
                facility
            )
        ) {
            return
        }

        if (task != null && showClaimTaskResponsibilityButton && !OoiAction.CLAIM_TASK_RESPONSIBILITY.isAvailable(
                context,
                task
            )
        ) {
            return
        }

        // Clears rows from an earlier bind so that binding again does not duplicate them.
        removeAllViews()
        visibility = View.VISIBLE

        val defaultMargin = DimensionUtils.dpToPixelSize(context, 16f)
        val imageSize =
            context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)

        val tv = TypedValue()
        // Resolving with resolveRefs true yields the resource id of the theme's selectable
        // background, which the rows and the ellipsis use as their touch feedback.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
        val selectableItemBackground = tv.resourceId

        val rowHeight = DimensionUtils.dpToPixelSize(context, 60f)
        val linearLayoutParamsFill = LayoutParams(
            LayoutParams.MATCH_PARENT,
            rowHeight
        )
        val linearLayoutParamsAvatar = LayoutParams(
            imageSize,
            imageSize
        )
        linearLayoutParamsAvatar.gravity = Gravity.CENTER_VERTICAL
        val linearLayoutParamsText = LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        linearLayoutParamsText.marginStart = defaultMargin
        linearLayoutParamsText.gravity = Gravity.CENTER_VERTICAL

        val headerView = TextView(context)
        headerView.setText(
            if (task == null)
                R.string.responsiblePersons
            else
                R.string.task_assignee
        )
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        headerView.setTypeface(null, Typeface.BOLD)
        headerView.setPadding(defaultMargin, defaultMargin, defaultMargin, defaultMargin)
        headerView.textAlignment = TEXT_ALIGNMENT_VIEW_START
        addView(headerView)

        // The facility list takes priority. For a Task the facility is null, so assignees are
        // used, and two null lists give an empty list, which leaves the header and at most the
        // claim button.
        val persons: List<UserSnippet> = facility?.responsiblePersons ?: task?.assignees ?: emptyList()
        // Responsible persons and assignees are treated in the same way

        val maxCount = persons.size.coerceAtMost(5)
        // Caps the rows at five; for example, seven persons give rows for indices 0 to 4 and then
        // trigger the ellipsis row below.
        for (i in 0 until maxCount) {
            val user: UserSnippet = persons[i]

            val clickableLayout = LinearLayout(context)
            clickableLayout.orientation = LinearLayout.HORIZONTAL
            clickableLayout.setPadding(defaultMargin, 0, defaultMargin, 0)
            clickableLayout.isFocusable = true
            clickableLayout.setBackgroundResource(selectableItemBackground)
            // Every row reports the same action whichever person was tapped.
            clickableLayout.setOnClickListener { onPersonClicked(it) }

            val imageView = ImageView(context)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            clickableLayout.addView(imageView, linearLayoutParamsAvatar)

            val textView = TextView(context)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            clickableLayout.addView(textView, linearLayoutParamsText)

            addView(clickableLayout, linearLayoutParamsFill)

            TextViewHelper.setTrimmedTextOrHide(textView, user.title)
            // Users without a primary image all share the fixed fallback name, so their transition
            // names are the same; getSharedElements later picks these names up.
            ViewCompat.setTransitionName(
                imageView,
                ImageUrls.transitionName(
                    null,
                    if (user.primaryImage != null) user.primaryImage!!.id else "user_default"
                )
            )
            // The image id may be null; the default profile drawable covers both loading and
            // failure, and circleCrop makes the avatar round.
            glideRequests.load(
                OAImage.builder(user.primaryImage?.id).smallSquare().build()
            )
                .priority(Priority.LOW)
                .placeholder(R.drawable.user_profile_image_default)
                .error(R.drawable.user_profile_image_default)
                .transition(DrawableTransitionOptions.withCrossFade())
                .circleCrop()
                .into(imageView)

            addView(DividerView(context, false, false))
        }

        // True only when more than five persons exist; the single ellipsis row opens the same
        // responsibles action as a person row.
        if (maxCount < persons.size) {
            val extraView = TextView(context)
            extraView.gravity = Gravity.CENTER
            extraView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            extraView.text = "…"
            extraView.setBackgroundResource(selectableItemBackground)
            extraView.setOnClickListener { onMoreClicked(it) }
            addView(extraView, linearLayoutParamsFill)
            addView(DividerView(context, false, false))
        }

        // This check is separate from the person list, so a claim button can appear below listed
        // persons whenever the claim action is available.
        if (facility != null && OoiAction.CLAIM_FACILITY_RESPONSIBILITY.isAvailable(
                context,
                facility
            ) ||
            task != null && OoiAction.CLAIM_TASK_RESPONSIBILITY.isAvailable(context, task)
        ) {
            // Wraps the context in the button style theme so that StandardButton takes its look
            // from that style.
            val contextWrapper = ContextThemeWrapper(context, R.style.AppTheme_Base_GroupBButton)
            val claimButton = StandardButton(contextWrapper)
            claimButton.setText(R.string.facility_claimButton)
            // The captured facility is null for tasks, which makes onClaimClicked send the task
            // claim action.
            claimButton.setOnClickListener { onClaimClicked(facility, it) }
            val lp = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            lp.setMargins(
                defaultMargin,
                defaultMargin * 2,
                defaultMargin,
                defaultMargin
            )
            addView(claimButton, lp)
        }
    }

    /**
     * Chooses the claim action by whether a Facility was bound: a non-null facility sends the
     * facility claim, otherwise the task claim.
     */
    fun onClaimClicked(facility: Facility?, view: View?) {
        listener?.onResult(
            if (facility != null)
                OoiAction.CLAIM_FACILITY_RESPONSIBILITY
            else
                OoiAction.CLAIM_TASK_RESPONSIBILITY
        )
    }

    /**
     * A row tap and the ellipsis tap send the same action, so the callback cannot tell which
     * person was chosen.
     */
    fun onPersonClicked(view: View?) {
        listener?.onResult(OoiAction.OPEN_RESPONSIBLES)
    }

    fun onMoreClicked(view: View?) {
        listener?.onResult(OoiAction.OPEN_RESPONSIBLES)
    }

}
