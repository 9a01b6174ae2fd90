/*
 * Arranges legend entries in a grid of equal-width cells, wrapping to a new row when a row is full
 * and mirroring the order for right-to-left layouts. readAttributes runs at construction and sets
 * the screen width and paddings. onMeasure stores the chosen width in a private field, and
 * onLayout reads that field to place children, so layout relies on a measure pass having run
 * first. In both passes a cell is the widest child plus a fixed 16 px.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.zendelix.gozo.R
import app.display.DimensionUtils
import kotlin.math.max

class ElevationProfileLegendView(context: Context,
                                 attributeSet: AttributeSet) : ViewGroup(context, attributeSet) {

    private var columnPadding = 0
    private var rowPadding = 16
    private var gravity = 0
    private var screenWidth = 0

    /**
     * Width chosen in onMeasure; inside this class the name refers to this field rather than to
     * View's measured width, and onLayout reads it from here.
     */
    private var measuredWidth = 0

    private lateinit var rowWidths: ArrayList<Int>

    init {
        readAttributes(context, attributeSet)
    }

    /**
     * Positive fixed widths are kept and MATCH_PARENT takes the parent's spec size. Any other
     * width, such as WRAP_CONTENT, or missing layout params, falls back to the screen width, e.g.
     * 1080 px.
     */
    fun resolveWidth(parentWidth: Int): Int {
        return if (layoutParams != null) {
            if (layoutParams.width > 0) layoutParams.width else if (layoutParams.width == LayoutParams.MATCH_PARENT) parentWidth else screenWidth
        } else screenWidth
    }

    fun readAttributes(context: Context,
                       attributeSet: AttributeSet?) {

        val window = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = window.defaultDisplay
        val size = Point()

        @Suppress("DEPRECATION")
        display.getSize(size)
        screenWidth = size.x

        rowWidths = ArrayList()

        // gravity
        gravity = 0
        attributeSet?.let { set ->
            val baseAttrs = this.context.obtainStyledAttributes(set, intArrayOf(android.R.attr.gravity, android.R.attr.maxLines))
            gravity = baseAttrs.getInteger(0, gravity)
            baseAttrs.recycle()

            val settingsAttrs = this.context.obtainStyledAttributes(set, R.styleable.LegendView)
            // Without the attributes rowPadding keeps its default of 16, already in pixels, and
            // columnPadding becomes 0; the setters below take dp instead.
            rowPadding = settingsAttrs.getDimensionPixelSize(1, rowPadding)
            columnPadding = settingsAttrs.getDimensionPixelSize(0, 0)
            settingsAttrs.recycle()
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        val count = childCount

        val isRightToLeft = resources.getBoolean(R.bool.is_right_to_left)
        var x = if (isRightToLeft) measuredWidth.toFloat() else 0f
        var y = 0f

        val editHorizontalPadding = 16

        var maxChildWidth = 0f
        var maxChildHeight = 0f
        for (i in 0 until count) {
            val child = getChildAt(i)
            maxChildWidth = max(child.measuredWidth.toFloat(), maxChildWidth)
            maxChildHeight = max(child.measuredHeight.toFloat(), maxChildHeight)
        }
        // Each cell is the widest child plus 16 px wide and the tallest child plus rowPadding
        // high, so entries line up in columns whatever their own size.
        maxChildWidth += editHorizontalPadding
        maxChildHeight += rowPadding
        // A 400 px width and a widest child of 84 give 100 px cells and 4 columns; at least one
        // column is used even when a child is wider than the view.
        val columns = max(1, (measuredWidth.toFloat() / maxChildWidth).toInt())
        // In right-to-left the first cell starts one cell width in from the right edge, and later
        // cells move left.
        if (isRightToLeft) {
            x -= maxChildWidth
        }
        for (i in 0 until count) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) {
                // GONE children are skipped, and the children after them are still placed.
                continue
            }
            val width = child.measuredWidth

            child.layout(x.toInt(),
                         y.toInt(),
                         if (isRightToLeft) (x + maxChildWidth).toInt() else (x + width).toInt(),
                         (y + child.measuredHeight + child.paddingTop + child.paddingBottom).toInt())
            if (i % columns == columns - 1) {
                y += maxChildHeight
                x = if (isRightToLeft) measuredWidth.toFloat() - maxChildWidth else 0f
            } else {
                if (isRightToLeft) {
                    x -= maxChildWidth
                } else {
                    x += maxChildWidth
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = childCount
        var row = 0
        var width = 0
        var height = 0
        var rowsHeight = 0
        var spacing = 0
        var openRow = false

        rowWidths.clear()
        rowWidths.add(0)

        measuredWidth = resolveWidth(MeasureSpec.getSize(widthMeasureSpec))

        var maxChildWidth = 0f
        for (i in 0 until count) {
            val child = getChildAt(i)
            // measureChildWithMargins needs MarginLayoutParams and throws a ClassCastException for
            // plain LayoutParams, so plain measuring is the fallback.
            try {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            } catch (e: Exception) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec)
            }
            maxChildWidth = max(child.measuredWidth.toFloat(), maxChildWidth)
        }
        val perRow = max(1, (measuredWidth / (maxChildWidth + 16)).toInt())

        for (i in 0 until count) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) {
                continue
            }
            try {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            } catch (e: Exception) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec)
            }
            val childWidth = child.measuredWidth + child.paddingRight + child.paddingLeft
            val childHeight = child.measuredHeight + child.paddingTop + child.paddingBottom

            width = max(width, childWidth)
            // height is a running maximum over all visible children so far and is not reset per
            // row, so each completed row adds the tallest child seen up to that point.
            height = max(height, childHeight)

            if (i % perRow == perRow - 1) {
                row++
                rowWidths.add(childWidth)
                rowsHeight += rowPadding + height
                openRow = false
            } else {
                rowWidths[row] = rowWidths[row] + spacing + childWidth
                spacing = columnPadding
                openRow = true
            }
        }
        if (layoutParams.width == LayoutParams.WRAP_CONTENT) {
            // With the screen-wide width from resolveWidth, a 1080 px screen and a widest child of
            // 84 give 10 cells per row and a width of 10 * 100 = 1000.
            measuredWidth = max(width, (perRow * (maxChildWidth + 16)).toInt())
        }
        // The height is the completed rows plus the height of a partly filled last row, if any,
        // and the vertical padding, for example 2 rows of 20 with padding 16 plus 20 gives 92.
        height = rowsHeight + ((if (openRow) height else 0) + paddingTop + paddingBottom)
        setMeasuredDimension(measuredWidth, height)
    }

    fun setColumnPadding(padding: Float) {
        // Converts dp to pixels; the new value only takes effect at the next measure and layout
        // pass, since no relayout is requested here.
        this.columnPadding = DimensionUtils.dpToPixelSize(this.context, padding)
    }

    fun setGravity(gravity: Int) {
        this.gravity = gravity
    }

    fun setRowPadding(padding: Float) {
        this.rowPadding = DimensionUtils.dpToPixelSize(this.context, padding)
    }
}
