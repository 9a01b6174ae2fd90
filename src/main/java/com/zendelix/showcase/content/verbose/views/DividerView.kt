/*
 * Inflates a divider layout into a FrameLayout and can strip its margins: turning off vertical
 * margin zeroes top and bottom, turning off horizontal margin zeroes left and right, and with both
 * on the inflated margins stay as they are.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.zendelix.gozo.R

class DividerView : FrameLayout {
    // -----------------------------------------------------------------------------------------------------------------
    // i n i t

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, useVerticalMargin: Boolean = true, useHorizontalMargin: Boolean = true) : super(context, attrs, defStyleAttr) {
        inflateDivider(context, useVerticalMargin, useHorizontalMargin)
    }

    /**
     * Lets callers choose the margin flags without passing attrs or a style; DividerView(context,
     * false, false) gives a divider with no margins.
     */
    constructor(context: Context, useVerticalMargin: Boolean, useHorizontalMargin: Boolean) : this(context, null, 0, useVerticalMargin, useHorizontalMargin)

    protected fun inflateDivider(context: Context, useVerticalMargin: Boolean, useHorizontalMargin: Boolean) {
        val rootView = View.inflate(context, R.layout.view_divider, this)
        if (!useVerticalMargin || !useHorizontalMargin) {
            val dividerView = rootView.findViewById<View>(R.id.divider_view)
            // The cast to FrameLayout.LayoutParams requires divider_view to sit directly inside
            // this FrameLayout.
            val layoutParams = dividerView.layoutParams as LayoutParams
            if (!useVerticalMargin) {
                layoutParams.topMargin = 0
                layoutParams.bottomMargin = 0
            }
            if (!useHorizontalMargin) {
                layoutParams.leftMargin = 0
                layoutParams.rightMargin = 0
            }
            // Assigning the params back makes the view apply the changed margins on the next
            // layout.
            dividerView.layoutParams = layoutParams
        }
    }
}
