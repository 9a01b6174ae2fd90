/*
 * Fills a vertical list with rule rows for a protected area or for a tour, and each call first
 * clears what the previous call added. For a protected area it tints the whole view by whether the
 * area is closed today and by dark mode. It then adds a coloured open/closed label and one
 * full-width row per entry rule, built by RuleViewHelper. For a tour it adds a heading and one row
 * per important rule, passing the area name along. When there are no rules, neither method adds
 * any child.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.action2.RuleViewHelper
import androidx.core.content.ContextCompat
import app.display.DimensionUtils
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.ProtectedAreaInfo
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.ViewLayoutUtils

class OoiDetailedRulesView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * 16dp converted once to pixels at construction; it is reused as horizontal text padding, as
     * the label's margins and as bottom padding.
     */
    private val sidePadding = DimensionUtils.dpToPixelSize(context, 16f)

    init {
        orientation = VERTICAL
    }

    fun showProtectedAreaRules(protectedAreaInfo: ProtectedAreaInfo?) {
        // Clearing first lets the method be called repeatedly, for example on rebinding, without
        // duplicating rows.
        removeAllViews()

        // A null info, or a null or empty rule list, adds nothing.
        protectedAreaInfo?.run {
            val rules = entryBehaviourRules()

            if (!rules.isNullOrEmpty()) {
                // There are four background choices: closed today or open, each with a light and a
                // dark-mode colour; for example, an area closed today in dark mode gets the closed
                // dark-mode colour.
                val backgroundColor = if (isClosedToday) {
                    if (ViewLayoutUtils.isDarkMode(context)) R.color.oa_open_state_closed_background_dark_mode else R.color.oa_open_state_closed_background
                } else {
                    if (ViewLayoutUtils.isDarkMode(context)) R.color.oa_open_state_opened_background_dark_mode else R.color.oa_open_state_opened_background
                }
                background = ColorDrawable(ContextCompat.getColor(context, backgroundColor))

                TextView(context).also {
                    it.setPadding(
                        sidePadding,
                        DimensionUtils.dpToPixelSize(it.context, 4f),
                        sidePadding,
                        DimensionUtils.dpToPixelSize(it.context, 4f)
                    )
                    it.gravity = Gravity.CENTER_VERTICAL
                    // The dimension is read as pixels and set in COMPLEX_UNIT_PX, so the size is
                    // not scaled a second time.
                    it.setTextSize(TypedValue.COMPLEX_UNIT_PX, it.context.resources.getDimensionPixelSize(R.dimen.text_default).toFloat())
                    it.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    it.layoutParams = LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).also { params ->
                        params.topMargin = sidePadding
                        params.leftMargin = sidePadding
                    }

                    // On Android 10 and later the label opts out of forced dark, so its fixed
                    // white-on-colour status stays as set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        it.isForceDarkAllowed = false
                    }

                    // The label's text and colour follow the same isClosedToday flag used for the
                    // background.
                    if (isClosedToday) {
                        it.text = it.context.getString(R.string.openTime_todayClosed)
                        it.setTextColor(ContextCompat.getColor(it.context, R.color.oa_white))
                        it.setBackgroundColor(ContextCompat.getColor(it.context, R.color.oa_open_state_closed))
                    } else {
                        it.text = it.context.getString(R.string.openTime_todayOpened)
                        it.setTextColor(ContextCompat.getColor(it.context, R.color.oa_white))
                        it.setBackgroundColor(Color.parseColor("#00bb00"))
                    }

                    addView(it)
                }

                // entryBehaviourRules is called again here; each rule becomes a full-width row
                // built from its icon name and restriction text.
                entryBehaviourRules()?.forEach {
                    addView(
                        RuleViewHelper.createRuleView(context, it.ruleIconName, it.mRestrictionText),
                        LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    )
                }

                // Only bottom padding is added; the top spacing comes from the label's top margin.
                setPadding(0, 0, 0, sidePadding)
            }
        }
    }

    fun showImportantRules(tour: Tour) {
        removeAllViews()

        // Unlike the protected-area method, this sets no background or status label; only a
        // heading precedes the rules.
        val rules = tour.importantRules
        if (!rules.isNullOrEmpty()) {
            TextView(context).also {
                it.text = it.context.getString(R.string.protectedArea_importantRules_tour)
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, it.context.resources.getDimensionPixelSize(R.dimen.text_default).toFloat())
                it.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                it.setPadding(sidePadding, 0, sidePadding, DimensionUtils.dpToPixelSize(it.context, 4f))

                addView(it)
            }

            // Each row also gets the rule's protected area name as an extra argument to
            // createRuleView.
            tour.importantRules.forEach {
                addView(
                    RuleViewHelper.createRuleView(
                        context,
                        it.ruleIconName,
                        it.restrictionText,
                        it.protectedAreaName
                    ),
                    LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
            }

            // Uses the same 16dp bottom padding as the protected-area list.
            setPadding(0, 0, 0, sidePadding)
        }
    }
}
