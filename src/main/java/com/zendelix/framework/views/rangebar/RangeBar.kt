/*
 * Draws evenly spaced ticks and two thumbs and keeps 0 ≤ leftIndex ≤ rightIndex ≤ tickCount - 1. A
 * touch down picks the nearer thumb, moves snap it to the nearest tick without crossing the other
 * thumb, and the listener hears only changes made by touch.
 */
package com.zendelix.framework.views.rangebar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import app.ui.rangebar.RangeChangeListener
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A bar with [tickCount] ticks and two thumbs selecting a range of tick indices. Without
 * [setAllowLastValueOnly] the range cannot consist of the last tick alone.
 */
class RangeBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Kept at 2 or more, so xOf never divides by zero.
     */
    private var tickCount = 2
    private var allowLastValueOnly = true
    private var listener: RangeChangeListener? = null
    /**
     * Null between touches; otherwise it tells which thumb is being dragged.
     */
    private var draggingLeft: Boolean? = null
    var leftIndex = 0
        private set
    var rightIndex = 1
        private set

    private val density = resources.displayMetrics.density
    private val thumbRadius = 10 * density
    private val accent = TypedValue().let { if (context.theme.resolveAttribute(android.R.attr.colorAccent, it, true)) it.data else Color.BLUE }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY; strokeWidth = 2 * density }
    private val rangePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent; strokeWidth = 4 * density }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }

    fun setTickCount(count: Int) {
        tickCount = count.coerceAtLeast(2)
        // Changing the tick count resets the selection to the full range.
        setThumbIndices(0, tickCount - 1)
    }

    fun setAllowLastValueOnly(allow: Boolean) {
        allowLastValueOnly = allow
    }

    fun setOnRangeBarChangeListener(listener: RangeChangeListener?) {
        this.listener = listener
    }

    fun setThumbIndices(left: Int, right: Int) {
        val last = tickCount - 1
        rightIndex = right.coerceIn(0, last)
        // The right thumb is clamped first and the left one to [0, right]. Example: 5 ticks and
        // (4, 4) with last-value-only off becomes (3, 4).
        leftIndex = left.coerceIn(0, rightIndex)
        if (!allowLastValueOnly && leftIndex == last) leftIndex = (last - 1).coerceAtLeast(0)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize((thumbRadius * 3).toInt(), heightMeasureSpec))
    }

    /**
     * Ticks span the width inside the paddings and one thumb radius. Example: width 300, no
     * padding, radius 10 and 4 ticks put tick 1 at 10 + 280 / 3 ≈ 103.3.
     */
    private fun xOf(index: Int): Float {
        val start = paddingLeft + thumbRadius
        val width = width - paddingLeft - paddingRight - 2 * thumbRadius
        return start + width * index / (tickCount - 1)
    }

    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        canvas.drawLine(xOf(0), y, xOf(tickCount - 1), y, linePaint)
        for (i in 0 until tickCount) canvas.drawCircle(xOf(i), y, 2 * density, linePaint)
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, rangePaint)
        canvas.drawCircle(xOf(leftIndex), y, thumbRadius, thumbPaint)
        canvas.drawCircle(xOf(rightIndex), y, thumbRadius, thumbPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        // Before layout the step can be zero or negative, and then the touch is ignored.
        val step = (xOf(1) - xOf(0)).takeIf { it > 0 } ?: return false
        val index = ((event.x - xOf(0)) / step).roundToInt().coerceIn(0, tickCount - 1)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A tie favours the left thumb, unless both thumbs share a tick and the touch is
                // to its right, so the range can still grow rightwards.
                draggingLeft = abs(event.x - xOf(leftIndex)) <= abs(event.x - xOf(rightIndex)) && !(leftIndex == rightIndex && event.x > xOf(rightIndex))
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val oldLeft = leftIndex
                val oldRight = rightIndex
                if (draggingLeft == true) setThumbIndices(minOf(index, rightIndex), rightIndex) else setThumbIndices(leftIndex, maxOf(index, leftIndex))
                if (oldLeft != leftIndex || oldRight != rightIndex) listener?.onRangeChanged(this, leftIndex, rightIndex)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> draggingLeft = null
        }
        return true
    }
}
