/*
 * Draws a single-series line or bar chart for a `UserStatsGraph`, with a labelled value grid,
 * column separators, x-axis labels and a tooltip for a tapped point or bar. `setData` scans the
 * first dataset for its extremes and colours, then `recalculateAxis` turns those extremes into a
 * tick step, a tick count and rounded axis bounds. `onMeasure` uses that axis to size the view and
 * fix the margins and column width. `draw` lays out the grid, rebuilds `points` and `barRects`,
 * and delegates the series to `drawBar` or `drawLineSeries`. `onTouchEvent` hit-tests against
 * those rebuilt lists to toggle `selectedIndex`, which the next draw renders as a tooltip.
 */
package com.zendelix.showcase.community.mypage.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import app.display.DimensionUtils
import app.display.ScreenSize
import app.extensions.lineThrough

import com.zendelix.gozo.R
import com.zendelix.sdk.objects.community.GraphType
import com.zendelix.sdk.objects.community.UserStatsGraph
import com.zendelix.showcase.framework.ViewLayoutUtils

import java.util.Locale

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

@Suppress("MemberVisibilityCanBePrivate", "CanBeParameter")
class UserStatsGraphView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : ViewGroup(context, attrs) {

    /**
     * Read from a boolean resource; when true the columns run from the right edge towards the left
     * and bars grow leftward from their cursor.
     */
    private val rightToLeft: Boolean = resources.getBoolean(R.bool.is_right_to_left)

    private var graph: UserStatsGraph? = null
    private var tickCount: Int = 0
    private var valueRange: Int = 0
    private var useTenths: Boolean = false

    private var columnWidth: Float = java.lang.Float.NaN
    private var gridStep: Float = java.lang.Float.NaN
    /**
     * Aims for roughly ten ticks across the value range, and is also the count used in tenths
     * mode.
     */
    private val tickDivisor: Double = 10.0
    private var tickStep: Int = 1
    /**
     * `setData` fills these with the raw data extremes, then `recalculateAxis` overwrites them
     * with the rounded bottom and top of the axis that drawing uses.
     */
    private var minValue: Int = Integer.MAX_VALUE
    private var maxValue: Int = Integer.MIN_VALUE
    private var graphLeft: Float = java.lang.Float.NaN
    /**
     * Rebuilt from scratch on every draw; touch hit-testing reads whatever the last draw left
     * here, and `barRects` only holds bars that were actually drawn.
     */
    private var points: MutableList<PointF> = mutableListOf()
    private var barRects: MutableList<RectF> = mutableListOf()
    /**
     * -1 means no tooltip; otherwise an index into `points`, the labels and the first dataset's
     * formatted values.
     */
    private var selectedIndex: Int = -1

    private val gridPaint: Paint
    private val axisTextPaint: Paint
    private val valueTextPaint: Paint
    private val labelTextPaint: Paint
    private val tooltipPaint: Paint
    private val linePaint: Paint
    private val pointPaint: Paint
    private val areaPaint: Paint
    private val barPaint: Paint
    private var gradientColor: Int = 0
    private val bounds = Rect()

    private var leftMargin: Float = 0f
    private var rightMargin: Float = 0f
    private var topPadding: Float = 0f
    private var labelPadding: Float = 0f
    private var tooltipGap: Float = 0f
    private var valueOffset: Float = 0f
    private var cornerRadius: Float = 0f
    private var plotWidth: Float = 0f
    /**
     * `labelHeight` is the tooltip box height measured from sample text, and `contentHeight` adds
     * the gap below a point, so `onMeasure` reserves room for a tooltip under the lowest point.
     */
    private var labelHeight: Float = 0f
    private var contentHeight: Float = 0f

    init {

        // The tooltip text and background colours swap in dark mode, so the box always contrasts
        // with the screen behind it.
        val darkMode = ViewLayoutUtils.isDarkMode(context)

        val tooltipTextColor = if (darkMode) {
            R.color.oa_gray_27
        } else {
            R.color.oa_gray_d7
        }

        val tooltipBackgroundColor = if (darkMode) {
            R.color.oa_gray_d7
        } else {
            R.color.oa_gray_27
        }

        setBackgroundResource(R.color.oa_transparent)

        axisTextPaint = Paint().apply {
            color = Color.GRAY
            textSize = DimensionUtils.dpToPixels(context, 13f)
            isAntiAlias = true
            textAlign = Paint.Align.RIGHT
        }

        valueTextPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.customer_colors__group_b)
            textSize = DimensionUtils.dpToPixels(context, 13f)
            isAntiAlias = true
            isFakeBoldText = true
            textAlign = Paint.Align.LEFT
        }

        labelTextPaint = Paint().apply {
            color = ContextCompat.getColor(context, tooltipTextColor)
            textSize = DimensionUtils.dpToPixels(context, 13f)
            isAntiAlias = true
            isFakeBoldText = false
            textAlign = Paint.Align.LEFT
        }

        tooltipPaint = Paint().apply {
            color = ContextCompat.getColor(context, tooltipBackgroundColor)
            isAntiAlias = true
        }

        gridPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.oa_gray_e7)
            isAntiAlias = true
            strokeWidth = DimensionUtils.dpToPixels(context, 0.5f)
            style = Paint.Style.STROKE
            isDither = true
        }

        linePaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.customer_colors__group_b)
            isAntiAlias = true
            strokeWidth = DimensionUtils.dpToPixels(context, 1.5f)
            style = Paint.Style.STROKE
            isDither = true
            textAlign = Paint.Align.LEFT
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }

        pointPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.customer_colors__group_b)
            isAntiAlias = true
            strokeWidth = DimensionUtils.dpToPixels(context, 7.5f)
            style = Paint.Style.STROKE
            isDither = true
            textAlign = Paint.Align.LEFT
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }

        areaPaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = DimensionUtils.dpToPixels(context, 1.5f)
            style = Paint.Style.FILL
        }

        barPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.customer_colors__group_b)
            isAntiAlias = true
            strokeWidth = DimensionUtils.dpToPixels(context, 1.5f)
            style = Paint.Style.FILL
        }

        gradientColor = ContextCompat.getColor(context, R.color.customer_colors__group_b)

        rightMargin = DimensionUtils.dpToPixels(context, 35f)
        leftMargin = DimensionUtils.dpToPixels(context, 38f)
        topPadding = DimensionUtils.dpToPixels(context, 10f)
        labelPadding = DimensionUtils.dpToPixels(context, 5f)
        tooltipGap = DimensionUtils.dpToPixels(context, 3f)
        valueOffset = DimensionUtils.dpToPixels(context, 6f)
        cornerRadius = DimensionUtils.dpToPixels(context, 2f)
        gridStep = DimensionUtils.dpToPixels(context, 25f)

        // The sample text is measured with both tooltip paints, using the same formula
        // `drawTooltip` uses for its box height.
        valueTextPaint.getTextBounds("T,", 0, 2, bounds)
        labelHeight = bounds.height().toFloat()

        labelTextPaint.getTextBounds("T,", 0, 2, bounds)
        labelHeight += bounds.height() + labelPadding * 2 + tooltipGap

        contentHeight = labelHeight + valueOffset
        // Initial width taken from the screen; `onMeasure` replaces it with the measured width
        // minus both margins.
        plotWidth = ScreenSize.from(context).width - rightMargin - leftMargin
    }

    // Derives the y-axis step and tick count from the current value range
    private fun recalculateAxis() {

        // Example: data 3..47 gives range 45, step roundUp(ceil(4.5)=5)=5 and tickCount
        // ceil(45/5)=9. Data 0..120 gives range 121, step roundUp(13)=20 and tickCount 7.
        valueRange = maxValue + 1 - minValue

        tickStep = roundUpToStep(ceil(valueRange / tickDivisor).toInt())
        tickCount = ceil(valueRange.toDouble() / tickStep.toDouble()).toInt()

        // Rounds the bottom down to a multiple of the power of ten below the step's leading digit;
        // any bottom that is zero or negative becomes 0.
        minValue = roundDownToStep(minValue)

        // Adds a tick when the span overflows the grid and drops one when the top tick would be
        // empty. For 0..120, 120 <= 20*6 cuts 7 ticks to 6.
        if (maxValue - minValue > tickCount * tickStep) {
            tickCount += 1
        } else if (maxValue - minValue <= tickStep * (tickCount - 1) && tickCount > 2) {
            tickCount -= 1
        }

        // A tiny range starting at zero, such as 0..1, is shown as ten ticks labelled 0.1 to 1.0;
        // `draw` scales the data by ten to match.
        useTenths = false
        if (valueRange <= 2 && minValue == 0) {
            tickCount = tickDivisor.toInt()
            useTenths = true
        }

        // The top becomes an exact grid line: 0 + 20*6 = 120 in the bar example, and 3 + 5*9 = 48
        // for data 3..47.
        maxValue = minValue + tickStep * tickCount
    }

    private fun drawLineSeries(canvas: Canvas, maxGraphHeight: Float) {

        if (points.isEmpty()) {
            return
        }

        // The gradient runs from the top of the view down to the bottom grid line, fading the fill
        // colour to transparent.
        val shaderEnd = topPadding + maxGraphHeight + gridStep

        areaPaint.shader = LinearGradient(
            0f,
            0f,
            /* x1 = */ 0f,
            shaderEnd,
            gradientColor,
            ContextCompat.getColor(context, R.color.oa_transparent),
            Shader.TileMode.REPEAT
        )

        val path = Path()
        val areaPath = Path()
        val bottomY = topPadding + maxGraphHeight + gridStep

        // Area below the line, closed along the bottom of the graph
        areaPath.lineThrough(points)
        // Closes the area down to the bottom grid line under the last point, back under the first
        // point and up to it, so the fill sits between the line and the axis.
        areaPath.lineTo(points.last().x, bottomY)
        areaPath.lineTo(points.first().x, bottomY)
        areaPath.lineTo(points.first().x, points.first().y)

        path.lineThrough(points)

        areaPath.close()

        canvas.drawPath(areaPath, areaPaint)

        // Each point is drawn with a 7.5dp stroke and a round cap, which renders it as a dot; the
        // line is drawn last so it stays on top of the dots and the fill.
        val floats = mutableListOf<Float>()
        for (point in points) {
            floats.addAll(listOf(point.x, point.y))
        }

        canvas.drawPoints(floats.toFloatArray(), pointPaint)
        canvas.drawPath(path, linePaint)
    }

    private fun drawBar(top: Float, canvas: Canvas, index: Int, maxGraphHeight: Float) {

        // A bar whose top is at or above the view's top edge is skipped and is not added to
        // `barRects`.
        if (top <= 0) {
            return
        }

        // The bar takes a third of the column but never less than 8dp. With a 60px column it is
        // 20px wide, leaving 20px on each side.
        var barWidth = columnWidth * 0.33f
        val minWidth = DimensionUtils.dpToPixels(context, 8f)

        if (barWidth < minWidth) {
            barWidth = minWidth
        }

        val distance = (columnWidth - barWidth) / 2
        val direction = if (rightToLeft) -1 else 1

        // `graphLeft` is the left margin in left-to-right mode and the width minus the left margin
        // in right-to-left mode, so in either mode the bar steps away from that edge.
        val cursorX = graphLeft + index * columnWidth * direction + direction * distance

        // Both the bar and its gradient stop one grid stroke above the bottom grid line, so the
        // bar does not cover that line.
        val shaderEnd = topPadding + maxGraphHeight + gridStep - gridPaint.strokeWidth

        barPaint.shader = LinearGradient(
            0f,
            /* y0 = */ top,
            /* x1 = */ 0f,
            shaderEnd,
            gradientColor,
            ContextCompat.getColor(context, R.color.oa_transparent),
            Shader.TileMode.REPEAT
        )

        val rect = if (rightToLeft) {
            RectF(cursorX - barWidth, top, cursorX, shaderEnd)
        } else {
            RectF(cursorX, top, cursorX + barWidth, shaderEnd)
        }

        canvas.drawRect(rect, barPaint)

        // Only drawn bars are recorded, in draw order, for `onTouchEvent` to hit-test.
        barRects.add(rect)
    }

    private fun drawTooltip(canvas: Canvas) {

        // With no formatted value or label at the selected index, nothing is drawn.
        val formatted = graph?.datasets?.getOrNull(0)?.formatted?.get(selectedIndex) ?: return
        val label = graph?.labels?.get(selectedIndex) ?: return

        valueTextPaint.getTextBounds(
            formatted,
            0,
            formatted.length,
            bounds
        )

        val textHeight = bounds.height()

        var boxWidth = bounds.width().toFloat()

        labelTextPaint.getTextBounds(
            label,
            0,
            label.length,
            bounds
        )

        // The box is as wide as the wider of the value and the label plus padding on both sides;
        // its height stacks both texts with padding and the gap, as in `init`.
        boxWidth = max(boxWidth, bounds.width().toFloat()) + labelPadding * 2

        val boxHeight = textHeight + bounds.height() + labelPadding * 2 + tooltipGap
        // The box is centred horizontally on the selected point and starts `valueOffset` below it;
        // for bars, that point is the bar's top centre.
        var x = points[selectedIndex].x - boxWidth / 2
        val y = points[selectedIndex].y + valueOffset
        val bottom = boxHeight + y
        val rect = RectF(x, y, x + boxWidth, bottom)

        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, tooltipPaint)

        x += labelPadding

        // The value baseline sits one text height plus padding below the box top, and the label
        // baseline sits one padding above the box bottom.
        canvas.drawText(
            formatted,
            x,
            y + textHeight + labelPadding,
            valueTextPaint
        )

        canvas.drawText(
            label,
            x,
            bottom - labelPadding,
            labelTextPaint
        )
    }

    override fun draw(canvas: Canvas) {

        super.draw(canvas)

        // After `onMeasure`, `leftX` equals `graphLeft` in both modes, since plotWidth +
        // rightMargin = width - leftMargin.
        val leftX = if (rightToLeft) plotWidth + rightMargin else leftMargin
        val rightX = if (rightToLeft) rightMargin else plotWidth + leftMargin

        // Holds the anchor of the last drawn x-axis label; it starts beyond every column so the
        // first label always passes the overlap test.
        var lastLabelX = if (rightToLeft) Float.MAX_VALUE else 0f
        var labelMaxHeight = 0f

        // Rows are as follows: 0 is the y-axis title; 1..tickCount are tick values from top to
        // bottom; tickCount + 1 is the bottom line, which has no text; tickCount + 2 is the x-axis
        // title. Grid lines are drawn only for rows 1..tickCount + 1.
        for (i in 0..(tickCount + 2)) {

            var returnLabel = false

            if (i > 0 && i < tickCount + 2) {
                val y = topPadding + i * gridStep
                canvas.drawLine(leftX, y, rightX, y, gridPaint)
            }

            val text: String
            // Ends at tickCount * gridStep, the distance from the top grid line to the bottom grid
            // line.
            labelMaxHeight = max(gridStep * (i - 2), labelMaxHeight)

            if (i == 0) {
                text = graph?.yAxisLabel ?: ""
            } else if (i in 1..tickCount) {

                // Row 1 gets the axis top, minValue + tickCount * tickStep, and row tickCount gets
                // minValue + tickStep. With bottom 0, step 20 and 6 ticks, the rows read 120, 100
                // … 20.
                val minTick = minValue + (tickCount - i + 1) * tickStep

                text = if (useTenths) {
                    String.format(Locale.getDefault(), "%.1f", minTick / 10.0)
                } else {
                    minTick.toString()
                }
            } else if (i == tickCount + 2) {
                text = graph?.xAxisLabel ?: ""
            } else {
                // Row tickCount + 1, the bottom line at minValue, gets a grid line but no text.
                returnLabel = true
                text = ""
            }

            if (returnLabel) {
                continue
            }

            axisTextPaint.textAlign = if (i == 0) Paint.Align.CENTER else Paint.Align.RIGHT
            axisTextPaint.getTextBounds(text, 0, text.length, bounds)

            var cursorY = topPadding + i * gridStep
            // Tick texts are centred vertically on their grid line; the x-axis title is pushed one
            // and a half text heights below its row.
            cursorY += if (i != tickCount + 2) bounds.height() / 2f else bounds.height() * 1.5f

            var svCursorX = if (rightToLeft && i == 0) {
                leftX
            } else if (rightToLeft && i != tickCount + 2) {
                DimensionUtils.dpToPixelSize(context, 6f) + leftX + bounds.width()
            } else if (rightToLeft) {
                axisTextPaint.textAlign = Paint.Align.CENTER
                rightX
            } else if (i != tickCount + 2) {
                DimensionUtils.dpToPixelSize(context, 6f) * -1 + leftX
            } else {
                rightX
            }

            axisTextPaint.isFakeBoldText = i == 0 || i == tickCount + 2

            // With more than 10 labels the x labels are rotated, so the x-axis title moves to the
            // horizontal centre of the plot and 18dp lower, below them.
            if (i == tickCount + 2 && graph?.labels?.size ?: 0 > 10) {
                svCursorX = plotWidth / 2f + leftMargin
                cursorY += DimensionUtils.dpToPixels(context, 18f)
            }

            canvas.drawText(
                text,
                svCursorX,
                cursorY,
                axisTextPaint
            )
        }

        axisTextPaint.isFakeBoldText = false

        // `bounds` still holds the x-axis title measured in the last loop pass, so that height
        // plus 6dp below the bottom grid line sets the label baseline.
        val bottomY = topPadding + labelMaxHeight + bounds.height() + DimensionUtils.dpToPixels(context, 6f) + gridStep
        axisTextPaint.textAlign = Paint.Align.CENTER

        points.clear()
        barRects.clear()

        val labels = graph?.labels ?: return
        val data = graph?.datasets?.getOrNull(0)?.data ?: return

        // Every label is overlap-tested with the width of the first label, or of "T" when there
        // are no labels.
        val firstLabel = labels.getOrNull(0) ?: "T"
        axisTextPaint.getTextBounds(firstLabel, 0, firstLabel.length, bounds)

        for ((index, label) in labels.withIndex()) {

            // Each column's left boundary gets a vertical line spanning from the top grid line to
            // the bottom grid line.
            val columnX = if (rightToLeft) leftX - columnWidth * index else columnWidth * index + leftX
            val bottom = topPadding + gridStep

            canvas.drawLine(
                columnX,
                bottom,
                columnX,
                topPadding + labelMaxHeight + gridStep,
                gridPaint
            )

            // Labels and points sit at column centres. With the measured label 30px wide and a
            // 20px column from x=38, the centres are 48, 68 and 88: 48 draws, 68 fails (78 < 68 is
            // false) and 88 draws.
            val svCursorX = if (rightToLeft) columnX - columnWidth / 2 else columnX + columnWidth / 2

            // Only draw a label if it does not overlap the previous one
            if (if (rightToLeft) svCursorX + bounds.width() < lastLabelX else lastLabelX + bounds.width() < svCursorX) {

                // Past 10 labels, each one is rotated -90° around an anchor 8dp lower, and the
                // canvas is rotated back straight after so later drawing is unaffected.
                if (labels.size > 10) {
                    val y = DimensionUtils.dpToPixels(context, 8f) + bottomY

                    canvas.rotate(-90f, svCursorX, y)
                    canvas.drawText(label, svCursorX, y, axisTextPaint)
                    canvas.rotate(90f, svCursorX, y)
                } else {
                    canvas.drawText(label, svCursorX, bottomY, axisTextPaint)
                }

                lastLabelX = svCursorX
            }

            // A value at the axis bottom lands on the bottom grid line and each tickStep rises one
            // grid step. With bottom 3 and step 5, the value 13 sits two steps up.
            val pointY = topPadding + (tickCount + 1) * gridStep -
                    (data[index].toFloat() - minValue) * (if (useTenths) 10 else 1) / tickStep * gridStep

            points.add(PointF(svCursorX, pointY))

            if (graph?.graphType == GraphType.BAR) {
                drawBar(pointY, canvas, index, labelMaxHeight)
            }
        }

        // Closes the last column on the far side of the plot.
        canvas.drawLine(
            rightX,
            topPadding + gridStep,
            /* x1 = */ rightX,
            topPadding + labelMaxHeight + gridStep,
            gridPaint
        )

        axisTextPaint.textAlign = Paint.Align.RIGHT

        if (graph?.graphType == GraphType.LINE) {
            drawLineSeries(canvas, labelMaxHeight)
        }

        // Drawn last so the tooltip overlaps the series.
        if (selectedIndex >= 0) {
            drawTooltip(canvas)
        }
    }

    private fun roundDownToStep(number: Int): Int {

        // Example: with step 20 the magnitude is 10, so 47 becomes 40. With step 5 the magnitude
        // is 1, so the value is kept.
        if (number <= 0 || tickStep <= 0) {
            return 0
        }

        val magnitude = 10.0.pow((tickStep.toString().length - 1).toDouble()).toInt()
        return (Math.floor(number / magnitude.toDouble()) * magnitude).toInt()
    }

    private fun roundUpToStep(number: Int): Int {

        // Rounds up on the leading digit: 5 stays 5, 13 becomes 20 and 101 becomes 200. Zero or
        // negative input returns 0.
        if (number <= 0) {
            return 0
        }

        val magnitude = 10.0.pow((number.toString().length - 1).toDouble())
        return (Math.ceil(number / magnitude.toDouble()) * magnitude.toInt()).toInt()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // No child views to lay out
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Without a graph or labels, the default measurement from `super` is kept.
        val graph = graph ?: return
        val labels = graph.labels ?: return
        // The height covers the top padding, every grid row up to the bottom line and the tooltip
        // reserve below it.
        var height = (topPadding + (tickCount + 1) * gridStep + contentHeight).roundToInt()

        if (labels.size > 0) {

            // One "T" per digit of the axis top plus one gives a width that tick labels fit in;
            // `leftMargin` only ever grows to it, never shrinks.
            val dummyText = "T".repeat(maxValue.toString().length + 1)
            axisTextPaint.getTextBounds(dummyText, 0, dummyText.length, bounds)

            height += bounds.height()
            val width = bounds.width().toFloat()

            if (leftMargin < width) {
                leftMargin = width
            }
        }

        // Makes extra room for the rotated x-axis labels `draw` uses past 10 labels.
        if (labels.size > 10) {
            height += DimensionUtils.dpToPixels(context, 16f).roundToInt()
        }

        plotWidth = View.MeasureSpec.getSize(widthMeasureSpec) - rightMargin - leftMargin
        // Splits the plot evenly, one column per label.
        columnWidth = if (labels.size - 1 == 0) plotWidth else plotWidth / labels.size
        // The edge that columns and bars are laid out from in `drawBar`.
        graphLeft = if (rightToLeft) View.MeasureSpec.getSize(widthMeasureSpec) - leftMargin else leftMargin

        setMeasuredDimension(
            measuredWidth,
            height
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {

        super.onTouchEvent(event)

        if (points.isEmpty()) {
            return false
        }

        // Taps count within 20dp of a point, or within 20dp of a bar's edges.
        val padding = DimensionUtils.dpToPixelSize(context, 20f)

        // Selection is only decided on ACTION_DOWN; returning false there means this view does not
        // receive the rest of that gesture.
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (graph?.graphType == GraphType.LINE) {
                for ((index, point) in points.withIndex()) {

                    if (abs(point.x - event.x) <= padding && abs(point.y - event.y) <= padding) {
                        // Tapping the already-selected item clears the selection; tapping another
                        // moves it.
                        selectedIndex = if (index != selectedIndex) index else -1
                        return true
                    }
                }
            }

            if (graph?.graphType == GraphType.BAR) {
                for ((index, rect) in barRects.withIndex()) {

                    if (rect.top - padding < event.y && rect.bottom + padding > event.y &&
                        rect.left - padding < event.x && rect.right + padding > event.x
                    ) {
                        selectedIndex = if (index != selectedIndex) index else -1
                        return true
                    }
                }
            }

            return false
        } else if (event.action == MotionEvent.ACTION_UP) {
            // The layout request after a consumed press is what picks up the new `selectedIndex`
            // on screen.
            requestLayout()
            return true
        }

        return false
    }

    fun setData(graph: UserStatsGraph) {
        // The selection is always reset, even when the data turns out to be unusable below.
        this.graph = graph
        selectedIndex = -1

        val datasets = graph.datasets
        if (datasets.isNullOrEmpty() || datasets.getOrNull(0) == null) {
            return
        }

        // Bar charts start the minimum at 0 so bars rise from zero; line charts take the smallest
        // value.
        maxValue = Integer.MIN_VALUE
        minValue = if (datasets[0]?.graphType == GraphType.BAR) 0 else Integer.MAX_VALUE

        // The maximum is rounded up (2.3 gives 3) while the minimum is truncated with `toInt`, so
        // the axis covers every value.
        for (value in datasets[0].data) {
            maxValue = max(ceil(value.toDouble()).toInt(), maxValue)
            minValue = min(value.toInt(), minValue)
        }

        // `Color.parseColor` throws `IllegalArgumentException` for a colour string it cannot
        // parse.
        datasets[0].pointColor?.let {
            val color = Color.parseColor(it)
            linePaint.color = color
            pointPaint.color = color
            valueTextPaint.color = color
        }

        datasets[0].fillColor?.let {
            gradientColor = Color.parseColor(it)
        }

        // The axis must be recalculated before the layout request, because `onMeasure` sizes the
        // view from `tickCount` and `maxValue`.
        recalculateAxis()
        requestLayout()
    }
}
