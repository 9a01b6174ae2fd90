package com.zendelix.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View.MeasureSpec

/**
 * The platform sliding drawer (handle and content from the layout attributes) whose expanded
 * position can be set at runtime: when open, the handle sits [expandedOffset] pixels below the top.
 */
@Suppress("DEPRECATION")
class SlidingDrawer(context: Context, attrs: AttributeSet?) : android.widget.SlidingDrawer(context, attrs) {
    var expandedOffset: Int = 0

    @JvmName("getExpandedOffsetValue")
    fun getExpandedOffset(): Int = expandedOffset

    /** Applies a changed [expandedOffset] to the open drawer. */
    fun updateExpandedOffset() = requestLayout()

    /** The platform drawer refuses an unspecified size (in a scrolling page): it then takes its own size, else the screen's. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        fun sized(spec: Int, own: Int, screen: Int) =
            if (MeasureSpec.getMode(spec) != MeasureSpec.UNSPECIFIED) spec
            else MeasureSpec.makeMeasureSpec(if (own > 0) own else screen, MeasureSpec.EXACTLY)
        val metrics = resources.displayMetrics
        super.onMeasure(sized(widthMeasureSpec, layoutParams?.width ?: 0, metrics.widthPixels),
            sized(heightMeasureSpec, layoutParams?.height ?: 0, metrics.heightPixels))
        if (!inScrollingPage) return
        // In a scrolling page the drawer takes what it shows: its handle, and when open its content's share
        // below the expanded offset; a screen-high drawer left a screen-high empty block above its closed handle.
        val shown = if (isOpened) (metrics.heightPixels - expandedOffset).coerceAtLeast(0) else 0
        if (shown > 0) content.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(shown, MeasureSpec.EXACTLY))
        setMeasuredDimension(measuredWidth, handle.measuredHeight + shown)
    }

    private val inScrollingPage: Boolean
        get() = generateSequence(parent) { it.parent }.any { it is androidx.core.widget.NestedScrollView || it is android.widget.ScrollView }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (isOpened && !isMoving && !inScrollingPage) {
            val shift = expandedOffset - handle.top
            if (shift != 0) {
                handle.offsetTopAndBottom(shift)
                content.layout(content.left, handle.bottom, content.right, handle.bottom + content.measuredHeight)
            }
        }
    }
}
