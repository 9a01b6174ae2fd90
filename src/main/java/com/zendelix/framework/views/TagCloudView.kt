/*
 * Arranges child views in rows that wrap at a resolved width, aligned left, right or centered.
 * onMeasure fills rowWidths and maxWidth. For centered gravity, onLayout reads those through
 * getRowStart, getRowEnd and getCenteredOffset, so it depends on the last measure pass. The
 * right-aligned path fills each row leftward from the right edge and does not use rowWidths.
 * Gravity and maxLines come from platform attributes or setters, and row and column gaps come from
 * the view's styleable or dp setters.
 */
package com.zendelix.framework.views

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import app.display.DimensionUtils
import kotlin.math.max
import androidx.annotation.BoolRes
import com.zendelix.gozo.R

open class TagCloudView : ViewGroup {
    /**
     * Fallback width for resolveWidth when the layout params give neither a positive width nor
     * MATCH_PARENT.
     */
    private var screenWidth: Int = 0
    /**
     * Content width of each row from the last onMeasure: the child widths plus the column gaps
     * between them. Only centered layout reads it.
     */
    private lateinit var rowWidths: MutableList<Int>
    private var columnPadding: Int = 0
    private var rowPadding: Int = 0
    /**
     * The resolved width from onMeasure, or the widest row plus horizontal padding under
     * WRAP_CONTENT. It is the right bound for left and centered rows.
     */
    private var maxWidth: Int = 0
    private var gravity: Int = 0
    private var maxLines: Int = 0

    /**
     * Only this constructor skips attribute parsing, so its gaps stay 0 and its gravity stays 0.
     */
    constructor(context: Context) : super(context) {
        initDefaults(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initWithAttributes(context, attrs)
    }

    private fun initDefaults(context: Context) {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        screenWidth = size.x

        rowWidths = mutableListOf()
        gravity = 0
        // A value of -1 turns off the row limit in both measure and layout.
        maxLines = -1

        isFocusable = true
    }

    private fun initWithAttributes(context: Context, attrs: AttributeSet?) {
        initDefaults(context)

        if (attrs != null) {
            // The values are read by index 0 and 1, in the order of this int array; missing values
            // give gravity 0 and maxLines -1.
            val typedArray = this.context.obtainStyledAttributes(
                attrs, intArrayOf(
                    android.R.attr.gravity,
                    android.R.attr.maxLines
                )
            )
            gravity = typedArray.getInteger(0, 0)
            maxLines = typedArray.getInteger(1, -1)
            typedArray.recycle()

            // Row and column gaps are pixel sizes from this view's own styleable and default to 0.
            val a = this.context.obtainStyledAttributes(attrs, R.styleable.TagCloudView)
            rowPadding =
                a.getDimensionPixelSize(R.styleable.TagCloudView_rowPadding, 0)
            columnPadding =
                a.getDimensionPixelSize(R.styleable.TagCloudView_columnPadding, 0)
            a.recycle()
        }
    }

    /**
     * Get the maximum width allowed for this ViewGroup
     * @param parentWidth  width of parent, given as default
     * @return width that shouldn't be exceeded
     */
    fun resolveWidth(parentWidth: Int): Int {
        var width = screenWidth
        val params = layoutParams
        // A positive explicit width wins, and MATCH_PARENT takes the parent's measured size.
        // WRAP_CONTENT or missing params give the screen width. For example, params.width 300
        // returns 300.
        if (params != null) {
            if (params.width > 0) {
                width = params.width
            } else if (params.width == LayoutParams.MATCH_PARENT) {
                width = parentWidth
            }
        }
        return width
    }

    fun getRowEnd(row: Int): Int {
        // For centered rows, the end sits as far from maxWidth as the start sits from 0, which
        // keeps the row symmetric. Otherwise the row ends at maxWidth minus paddingRight.
        return if (gravity == Gravity.CENTER) maxWidth - getCenteredOffset(row) else maxWidth - paddingRight
    }

    fun getCenteredOffset(row: Int): Int {
        var offset = 0
        if (row < rowWidths.size) {
            // For example, maxWidth 300 and a row width of 199 give round(100 / 2) = 50. A row
            // wider than maxWidth clamps to 0, and a row index past rowWidths also gives 0.
            offset = max(Math.round((maxWidth - rowWidths[row] - 1) / 2f), 0)
        }
        return offset
    }

    fun getRowStart(row: Int): Int {
        return if (gravity == Gravity.CENTER) getCenteredOffset(row) else paddingLeft
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        // Direction comes from the rtl boolean resource. When it is true, START and NO_GRAVITY
        // align right; when it is false, END does.
        val rtl = resources.getBoolean(R.bool.rtl)

        // Handle right-aligned layout, with START and END depending on layout direction

        if ((gravity == Gravity.RIGHT)
            || (rtl && (gravity == Gravity.START || gravity == Gravity.NO_GRAVITY))
            || (!rtl && gravity == Gravity.END)
        ) {
            // Coordinates are relative to this view: the row starts at the inner right edge and
            // fills leftward until a child would cross paddingLeft.
            val rightStart = r - paddingRight - l
            val xLimit = paddingLeft
            var yPos = paddingTop
            var lineCount = 1

            var xPos = rightStart

            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child.visibility != GONE) {
                    val childWidth = child.measuredWidth + child.paddingRight + child.paddingLeft
                    val childHeight = child.measuredHeight + child.paddingBottom + child.paddingTop

                    // xPos equals rightStart only while the row is empty, so the column gap goes
                    // only between children.
                    if ((xPos < rightStart)) xPos -= columnPadding

                    if ((xPos - childWidth) < xLimit) {
                        // lineCount starts at 1. With maxLines 2, the wrap to a third row breaks
                        // and leaves the remaining children unplaced.
                        lineCount++
                        if (maxLines > -1 && lineCount > maxLines) break
                        // The next row drops by rowPadding plus the height of the child that
                        // wrapped.
                        yPos += rowPadding + childHeight
                        xPos = rightStart
                    }

                    child.layout(xPos - childWidth, yPos, xPos, yPos + childHeight)
                    xPos -= childWidth
                }
            }
        } else {

            // Left-aligned or centered layout

            var y = paddingTop
            // These are the bounds of row 0; with centered gravity they depend on rowWidths from
            // onMeasure.
            var start = getRowStart(0)
            var maxAllowed = getRowEnd(0)
            var rowStart = start

            var row = 0

            for (i in 0 until childCount) {
                val c = getChildAt(i)
                if (c.visibility == GONE) continue
                val width = c.measuredWidth + c.paddingRight + c.paddingLeft
                val height = c.measuredHeight + c.paddingBottom + c.paddingTop
                var x = start
                // start moves past rowStart only after a child is placed, so the first child of a
                // row gets no gap.
                if (x > rowStart) x += columnPadding
                if ((x + width) > maxAllowed) {
                    // "maxLines in 0..row" is true once row reaches maxLines. So maxLines 2
                    // returns on the wrap to row index 2, and 0 returns on the first wrap.
                    // Negative values never match.
                    row++

                    if (maxLines in 0..row) return

                    y += (rowPadding + height)
                    rowStart = getRowStart(row)
                    maxAllowed = getRowEnd(row)
                    x = rowStart
                }
                start = x + width
                c.layout(
                    x,
                    y, x + width, y + height
                )
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // Seeding row 0 with 0 keeps rowWidths[row] valid before the first child.
        rowWidths.clear()
        rowWidths.add(0)

        var maxHeight = 0
        var w = 0
        var h: Int
        var row = 0

        val widthSize = resolveWidth(MeasureSpec.getSize(widthMeasureSpec))
        maxWidth = widthSize

        var padding = 0
        var totalHeight = 0
        var maxRowContentWidth = 0

        for (i in 0 until childCount) {
            val child = getChildAt(i)

            if (child.visibility != GONE) {
                try {
                    // The margin variant needs MarginLayoutParams on the child. If that fails, the
                    // child is measured without margins.
                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
                } catch (e: Exception) {
                    // fall back to measuring without margins
                    measureChild(child, widthMeasureSpec, heightMeasureSpec)
                }

                w = child.measuredWidth + child.paddingRight + child.paddingLeft
                h = child.measuredHeight + child.paddingTop + child.paddingBottom

                maxRowContentWidth = max(maxRowContentWidth, w)

                // A child wraps when the row plus the gap plus the child would exceed the inner
                // width. For example, with widthSize 300, padding 10 per side, a row at 250, gap 8
                // and a child of 40, 298 > 280, so the child starts a new row.
                if (rowWidths[row] + padding + w > (widthSize - paddingLeft - paddingRight)) {
                    row++

                    if (maxLines in 0..row) break

                    // Add new listitem for new row
                    rowWidths.add(w)
                    // This adds rowPadding plus maxHeight. maxHeight carries across rows and is
                    // the tallest child seen so far.
                    totalHeight += rowPadding + maxHeight
                    maxHeight = max(maxHeight, h)
                } else {
                    // Increment row width and update max height of row
                    rowWidths[row] = rowWidths[row] + padding + w
                    maxHeight = max(maxHeight, h)
                    // The gap applies from the second child on, and it is not reset after a wrap.
                    padding = columnPadding
                }
            }
        }

        // With WRAP_CONTENT the width is the widest row plus horizontal padding.
        if (layoutParams.width == LayoutParams.WRAP_CONTENT) {
            // For example, rows of 120 and 200 with 16 px of padding per side give 232.
            maxWidth = rowWidths.fold(0) { acc, rw -> max(acc, rw) } + paddingLeft + paddingRight
        }

        val width = maxWidth
        // The height is the rows counted before the last wrap, plus the tallest child and the
        // vertical padding.
        val height = totalHeight + (maxHeight + paddingTop + paddingBottom)

        setMeasuredDimension(width, height)
    }

    fun setColumnPadding(padding: Float) {
        // The value converts from dp to pixels. No relayout is requested here, so it applies on
        // the next measure and layout.
        this.columnPadding = DimensionUtils.dpToPixelSize(context, padding)
    }

    fun setGravity(gravity: Int) {
        // onLayout compares gravity with Gravity constants for equality, so combined flags other
        // than exactly CENTER lay out from the left.
        this.gravity = gravity
    }

    fun setMaxLines(maxLines: Int) {
        // Any negative value turns off the limit. A value of 0 still places the first row.
        this.maxLines = maxLines
    }

    fun setRowPadding(padding: Float) {
        this.rowPadding = DimensionUtils.dpToPixelSize(context, padding)
    }
}
