/*
 * A ViewPager whose height wraps its tallest page. After the normal measure pass, it re-measures
 * each child at the pager's content width. It then measures itself again, using that height as an
 * exact spec.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.getMode
import android.view.View.MeasureSpec.getSize
import android.view.View.MeasureSpec.makeMeasureSpec
import androidx.core.view.children
import androidx.viewpager.widget.ViewPager

class AdjustToChildrenSizeViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val contentLeftRightPadding = paddingLeft + paddingRight
        // Children get the pager width minus horizontal padding, clamped at 0, with the parent's
        // width mode. For example, a width of 400 with 16 + 16 padding gives 368.
        val childWidthMeasureSpec = makeMeasureSpec(
            maxOf(getSize(widthMeasureSpec) - contentLeftRightPadding, 0),
            getMode(widthMeasureSpec)
        )

        var maxHeight = 0
        for (childView in children) {
            // A height spec of 0 means UNSPECIFIED with size 0, so each child reports its natural
            // height.
            childView.measure(childWidthMeasureSpec, 0)
            maxHeight = maxOf(maxHeight, childView.measuredHeight)
        }

        // With no children, or only zero-height ones, the result of the first super.onMeasure
        // stands.
        if (maxHeight != 0) {
            val heightMeasureSpecExactly = makeMeasureSpec(maxHeight, EXACTLY)
            super.onMeasure(widthMeasureSpec, heightMeasureSpecExactly)
        }
    }
}
