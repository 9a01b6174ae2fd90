/*
 * A ViewPager whose height comes from one of three modes chosen by measureHeight. With wrapping
 * off, it uses a fixed viewPagerHeight or the parent's spec. With biggest-child mode, it uses the
 * tallest child. Otherwise it uses a single child, either the first one or the one at currentItem.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import androidx.core.view.children

open class HeightWrapViewPager : ViewPager {

    private var viewPagerHeight = 0
    private var heightWrapEnabled = false
    private var useBiggestChildHeight = false
    private var useDynamicHeight = false

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    /**
     * Only stores the flags. They take effect on the next measure pass.
     */
    fun measureHeight(enable: Boolean, heightOfBiggestChild: Boolean, dynamicHeight: Boolean = false) {
        heightWrapEnabled = enable
        useBiggestChildHeight = heightOfBiggestChild
        useDynamicHeight = dynamicHeight
    }

    fun setViewPagerHeight(height: Int) {
        viewPagerHeight = height
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var resultHeightMeasureSpec = heightMeasureSpec

        // A viewPagerHeight of zero or less means the parent's height spec is used as is.
        if (!heightWrapEnabled) {
            super.onMeasure(
                widthMeasureSpec,
                if (viewPagerHeight > 0)
                    MeasureSpec.makeMeasureSpec(viewPagerHeight, MeasureSpec.EXACTLY)
                else heightMeasureSpec
            )
        } else if (useBiggestChildHeight) {
            if (childCount > 0) {
                var heightMax = 0
                children.forEach { child ->
                    child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                    if (child.measuredHeight > heightMax) {
                        heightMax = child.measuredHeight
                    }
                }

                // If every child measures zero tall, the parent's spec is kept.
                if (heightMax != 0) {
                    resultHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightMax, MeasureSpec.EXACTLY)
                }
            }

            super.onMeasure(widthMeasureSpec, resultHeightMeasureSpec)
        } else {
            // In dynamic mode, currentItem is used as the child index. Otherwise the first child
            // sets the height.
            val child: View? = if (childCount > 0) getChildAt(if (useDynamicHeight) currentItem else 0) else null

            if (child != null) {
                val wrapContent = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                child.measure(widthMeasureSpec, wrapContent)
                resultHeightMeasureSpec = MeasureSpec.makeMeasureSpec(child.measuredHeight, MeasureSpec.EXACTLY)
            }
            super.onMeasure(widthMeasureSpec, resultHeightMeasureSpec)
        }
    }
}
