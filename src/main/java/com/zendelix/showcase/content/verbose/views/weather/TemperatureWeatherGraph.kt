/*
 * A custom ViewGroup that draws a temperature chart onto its own canvas. It draws a labelled
 * horizontal grid, vertical column lines with time or weekday labels, and smoothed curves of high
 * temperatures, plus a low curve in multi-day mode. One setData overload or the other picks the
 * mode. Each records the converted minimum and maximum and calls updateRowRange, which derives
 * valueStep and visibleRows. It then calls requestLayout, so onMeasure sizes the view from those
 * rows and sets columnSpacing before draw runs. draw maps each temperature t to y = topMargin +
 * rowHeight * (visibleRows + 1) - (t - (minTemperature - 1)) / valueStep * rowHeight.
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.weather.Day
import com.zendelix.sdk.objects.weather.Period
import com.zendelix.sdk.objects.weather.WeatherForecast
import app.display.DimensionUtils
import app.display.ScreenSize
import app.extensions.addSmoothCurve
import androidx.core.content.ContextCompat
import app.units.format.AngleFormatter
import app.units.format.DateFormatter
import app.units.format.FormatterFactory
import app.units.format.TemperatureFormatter
import java.util.TimeZone
import kotlin.math.roundToInt

class TemperatureWeatherGraph(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    /**
     * When true, the grid starts near the right edge and each later column is placed further left.
     */
    private val isRightToLeft: Boolean = resources.getBoolean(R.bool.is_right_to_left)

    var forecast: WeatherForecast? = null

    var currentDay: Day? = null

    /**
     * Set to true by setData(Day) and to false by setData(WeatherForecast). It chooses which
     * branch draw and onMeasure take.
     */
    private var showingDay = false

    /**
     * Stays NaN until onMeasure runs. In day mode, draw overwrites it again with its own divisor.
     */
    private var columnSpacing = Float.NaN

    private var rowHeight = Float.NaN

    /**
     * Degrees per grid row. updateRowRange sets it and it divides every temperature offset in
     * draw.
     */
    private var valueStep = 1

    /**
     * Upper bound for the number of visible data rows (excluding the legend as first row)
     */
    private val minimumNumberOfVisibleRows = 7

    /**
     * The number of visible data rows (excluding the legend as first row)
     */
    private var visibleRows = 0

    /**
     * The minimum value from the forecast.
     */
    private var minForecastValue = Int.MAX_VALUE

    /**
     * The minimum shown temperature
     */
    private var minTemperature: Int = Int.MAX_VALUE

    /**
     * The maximum shown temperature
     */
    private var maxTemperature = Int.MIN_VALUE

    /**
     * Padded range upperBound - lowerBound from updateRowRange, from which valueStep and
     * visibleRows are derived.
     */
    private var valueSpan = 0

    /**
     * draw switches this to CENTER for the column labels and sets RIGHT again before its curve
     * drawing and on its empty-points return.
     */
    private val textPaint = Paint().apply {
        color = Color.GRAY
        textSize = DimensionUtils.dpToPixels(context, 13f)
        isAntiAlias = true
        textAlign = Paint.Align.RIGHT
    }
    private val gridPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.oa_gray_e7)
        isAntiAlias = true
        strokeWidth = DimensionUtils.dpToPixelSize(context, 0.5f).toFloat()
        style = Paint.Style.STROKE
        isDither = true
    }
    private val highLinePaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.weather_graph_temperature_high)
        isAntiAlias = true
        strokeWidth = DimensionUtils.dpToPixelSize(context, 1.5f).toFloat()
        style = Paint.Style.STROKE
        isDither = true
        textAlign = Paint.Align.LEFT
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Used for the low-temperature curve, which has points only in multi-day mode.
     */
    private val belowZeroPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.weather_temperature_underneath_zero)
        isAntiAlias = true
        strokeWidth = DimensionUtils.dpToPixelSize(context, 1.5f).toFloat()
        style = Paint.Style.STROKE
        isDither = true
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * No style is set, so Paint's default fill applies. Alpha 75 of 255 makes the band between the
     * curves translucent.
     */
    private val betweenPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.weather_temperature_between)
        isAntiAlias = true
        strokeWidth = DimensionUtils.dpToPixelSize(context, 1.5f).toFloat()
        alpha = 75
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Scratch rectangle reused by every text measurement. After the row loop in draw it holds the
     * bounds of the last row label, which weekdayYPos relies on.
     */
    private val textBounds: Rect = Rect()

    private var leftMargin = DimensionUtils.dpToPixels(context, 35f)

    private var rightMargin = DimensionUtils.dpToPixels(context, 38f)

    private var topMargin = DimensionUtils.dpToPixels(context, 10f)

    /**
     * Contains the space between the bottom of the table and the actual view needed for displaying the weekday names
     */
    private var bottomPadding: Float = 0f

    /**
     * Based on the screen width rather than the view's measured width; onMeasure recomputes it.
     */
    private var graphWidth = ScreenSize.from(context).width - leftMargin - rightMargin

    /**
     * Used statefully: setTemperature stores a value and numericValue reads it back, so each pair
     * must run together on this one instance.
     */
    private val temperatureConverter: TemperatureFormatter

    private val angleFormatter: AngleFormatter

    private val timeHelper: DateFormatter

    init {
        setBackgroundResource(R.color.oa_white)

        // Measures "T" to get a typical text height for the space below the grid.
        textPaint.getTextBounds("T", 0, 1, textBounds)
        val contentMinimumHeight = textBounds.height() + DimensionUtils.dpToPixelSize(context, 6f)
        // Bottom space is text height + 6dp gap + 16dp.
        bottomPadding = (contentMinimumHeight + DimensionUtils.dpToPixelSize(context, 16f)).toFloat()

        val units = FormatterFactory.create(context)
        temperatureConverter = units.createTemperatureFormatter()
        angleFormatter = units.createAngleFormatter()
        timeHelper = units.createDateFormatter()

        rowHeight = DimensionUtils.dpToPixels(context, 25f)
    }

    @SuppressLint("DrawAllocation")
    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        // With LTR, lines run from x = rightMargin to width - leftMargin. For example, width 1080
        // px with margins of 90/100 px gives 100 to 990. RTL mirrors this range.
        val lineEnd = when {
            isRightToLeft -> leftMargin
            else -> ScreenSize.from(context).width - leftMargin
        }

        val lineBeginning = when {
            isRightToLeft -> ScreenSize.from(context).width - rightMargin
            else -> rightMargin
        }

        var gridHeight = 0f
        var minTextEdge = Float.MAX_VALUE

        // Draw horizontal lines
        (0..visibleRows + 1).forEach {
            if (it > 0) {
                canvas.drawLine(lineBeginning, topMargin + rowHeight * it, lineEnd, topMargin + rowHeight * it, gridPaint)
            }

            gridHeight = Math.max(rowHeight * (it - 1), gridHeight)

            if (it < visibleRows + 1) {
                val number: String

                if (it == 0) {
                    number = temperatureConverter.unitLabel()
                } else {
                    // Row labels count down from the top. With min 10, visibleRows 7 and step 1,
                    // row 1 reads 16 and row 7 reads 10. The bottom line stands for the unlabelled
                    // 9 (min - 1).
                    val degrees = minTemperature - 1 + (visibleRows + 1 - it) * valueStep
                    number = angleFormatter.setDegrees(degrees).format()
                }

                textPaint.getTextBounds(number, 0, number.length, textBounds)
                // Adding half the text height centres the label vertically on its grid line.
                val verticalTextOffset = topMargin + rowHeight * it + textBounds.height() / 2f
                // Right-aligned text puts its anchor at the right edge. In LTR the label ends 6dp
                // before the grid. In RTL the text width is added so the label starts 6dp past
                // lineBeginning.
                val horizontalTextOffset = if (isRightToLeft) {
                    DimensionUtils.dpToPixelSize(context, 6f) + lineBeginning + textBounds.width()
                } else {
                    DimensionUtils.dpToPixelSize(context, 6f) * -1 + lineBeginning
                }
                val textEdge = if (isRightToLeft) textBounds.width() + horizontalTextOffset else horizontalTextOffset - textBounds.width()
                if (textEdge < minTextEdge) {
                    minTextEdge = textEdge
                }

                // Only the legend row (index 0) is drawn in bold.
                textPaint.isFakeBoldText = it == 0
                canvas.drawText(number, horizontalTextOffset, verticalTextOffset, textPaint)
            }
        }

        // Column labels sit one text height plus 6dp below the bottom grid line, at topMargin +
        // gridHeight + rowHeight.
        val weekdayYPos = topMargin + gridHeight + textBounds.height() + DimensionUtils.dpToPixels(context, 6f) + rowHeight

        val highLine = Path()
        val lowLine = Path()
        val betweenRegion = Path()

        textPaint.textAlign = Paint.Align.CENTER

        val highPoints = mutableListOf<PointF>()
        val lowPoints = mutableListOf<PointF>()

        if (showingDay) {
            val periods: List<Period> = currentDay?.periods ?: return

            // Find out if the first or last period falls on another day than its neighbour
            val lastPeriod = periods.lastOrNull()
            // skippedColumns ends as 0, 1 or 2. It gains one when the last and second-to-last
            // periods' begin values give different formatWithZone() output, and one when the first
            // two do.
            val secondToLastPeriod = if (lastPeriod != null) periods.getOrNull(periods.lastIndex - 1) else null
            var skippedColumns = if (lastPeriod != null && secondToLastPeriod != null) {
                if (timeHelper.parseDateWithZone(lastPeriod.begin).formatWithZone() != timeHelper.parseDateWithZone(secondToLastPeriod.begin).formatWithZone()) 1 else 0
            } else 0

            val firstPeriod = periods.firstOrNull()
            val secondPeriod = if (firstPeriod != null) periods.getOrNull(1) else null

            if (firstPeriod != null && secondPeriod != null) {
                if (timeHelper.parseDateWithZone(firstPeriod.begin).formatWithZone() != timeHelper.parseDateWithZone(secondPeriod.begin).formatWithZone()) {
                    skippedColumns++
                }
            }

            // The edge periods that differ do not get full columns of their own. For example, 8
            // periods with skippedColumns 2 gives graphWidth / 6.
            columnSpacing = graphWidth / (periods.size - skippedColumns).toFloat()

            var pastFirstDay = false
            periods.forEachIndexed { index, period ->
                val isEdgeCase: Boolean
                val columnDrawn: Boolean
                var columnIndex = 0

                // The first period is always column 0. pastFirstDay becomes true only when the
                // second period formats to the same day. That flag makes labels use begin instead
                // of end times.
                if (index == 0) {
                    columnIndex = index
                    val nextPeriod = periods.getOrNull(1)
                    val nextPeriodOnNextDay = if (nextPeriod != null) {
                        timeHelper.parseDateWithZone(period.begin).formatWithZone() != timeHelper.parseDateWithZone(nextPeriod.begin).formatWithZone()
                    } else false
                    if (nextPeriod != null && !nextPeriodOnNextDay) {
                        pastFirstDay = true
                    }
                    isEdgeCase = nextPeriodOnNextDay
                    columnDrawn = true
                } else if (index == periods.size - 1) {
                    val previousPeriod = periods.getOrNull(periods.lastIndex - 1)
                    val lastPeriodNotOnPreviousDay = if (previousPeriod != null) {
                        timeHelper.parseDateWithZone(period.begin).formatWithZone() != timeHelper.parseDateWithZone(previousPeriod.begin).formatWithZone()
                    } else false
                    isEdgeCase = lastPeriodNotOnPreviousDay
                    columnDrawn = !lastPeriodNotOnPreviousDay || skippedColumns != 2
                    columnIndex = index - if (lastPeriodNotOnPreviousDay && skippedColumns == 2) 1 else 0
                } else {
                    columnIndex = index
                    isEdgeCase = false
                    columnDrawn = true

                }

                val columnHorizontalPos = if (isRightToLeft) -(columnIndex * columnSpacing) + lineBeginning else (columnIndex * columnSpacing) + lineBeginning

                if (columnDrawn) {
                    // Parses in the device's default zone. A midnight label after index 2 is
                    // rewritten to "24:00".
                    var periodName = timeHelper.parseDateWithZone(if (pastFirstDay) period.begin else period.end, TimeZone.getDefault().id).formatWithZone(1)
                    if (index > 2 && periodName == "00:00") {
                        periodName = "24:00"
                    }
                    // Only even columns are labelled to keep labels apart, unless there are at
                    // most 4 periods.
                    if (columnIndex % 2 == 0 || periods.count() <= 4) {
                        canvas.drawText(periodName, columnHorizontalPos, weekdayYPos, textPaint)
                    }
                }

                // A vertical grid line is drawn for every period, including ones whose label is
                // suppressed.
                canvas.drawLine(columnHorizontalPos, topMargin + rowHeight, columnHorizontalPos, topMargin + gridHeight + rowHeight, gridPaint)

                val halfColumnSpacing = if (isRightToLeft) -(columnSpacing / 2.0f) else columnSpacing / 2.0f
                // Points normally sit half a column past their line, or half a column before it
                // when skippedColumns == 2. Edge-case points sit on the line itself. The sign
                // flips in RTL.
                val columnShift = if (isEdgeCase) 0f else if (skippedColumns == 2) -halfColumnSpacing else halfColumnSpacing
                val temperaturePos = columnHorizontalPos + columnShift

                val highY: Float = if (isEdgeCase) {
                    // An edge point averages the raw highs of columnIndex and its neighbour,
                    // before converting to display units. The neighbour is the next column when
                    // skippedColumns == 2 and the previous one otherwise, clamped at 0, so column
                    // 0 with offset -1 averages the period with itself.
                    val offset = if (skippedColumns == 2) 1 else -1
                    val interpolatedRawTemperature = (periods[columnIndex.coerceAtLeast(0)].forecast.temperature.high.toInt() + periods[(columnIndex + offset).coerceAtLeast(0)].forecast.temperature.high.toInt()) / 2.0
                    topMargin + rowHeight * (visibleRows + 1) - (temperatureConverter.setTemperature(interpolatedRawTemperature).numericValue().toFloat() - (minTemperature - 1)) / valueStep * rowHeight
                } else {
                    topMargin + rowHeight * (visibleRows + 1) - (temperatureConverter.setTemperature(period.forecast.temperature.high.toInt()).numericValue().toFloat() - (minTemperature - 1)) / valueStep * rowHeight
                }

                //  Average with the temperature of an earlier period
                val previousIndex = Math.max(0, columnIndex - 1)
                // Picks the period two columns back, clamped to 0. Column 3 uses period 1, while
                // columns 0, 1 and 2 all use period 0.
                val zeroIndexOfPeriod = if (previousIndex > 0) previousIndex - 1 else previousIndex

                val graphAt = topMargin +
                    rowHeight * (visibleRows + 1) -
                    (temperatureConverter.setTemperature(periods[zeroIndexOfPeriod].forecast.temperature.high.toInt()).numericValue().toFloat() - (minTemperature - 1)) / valueStep * rowHeight

                //  If it's not the last element, draw "half way", except when we interpolated before and we don't want to discard it
                val graphHeight = if (index == periods.size - 1 || isEdgeCase) highY else (highY + graphAt) / 2f

                highPoints.add(PointF(temperaturePos, graphHeight))
            }
        } else {
            // Top-level variant, list of days
            val days: List<Day> = forecast?.days ?: return

            days.forEachIndexed { index, day ->
                val weekday = day.weekdayShort
                val horizontalPos = if (isRightToLeft) -(index * columnSpacing) + lineBeginning else (index * columnSpacing) + lineBeginning
                canvas.drawText(weekday, horizontalPos, weekdayYPos, textPaint)
                canvas.drawLine(horizontalPos, topMargin + rowHeight, horizontalPos, topMargin + gridHeight + rowHeight, gridPaint)

                val height = (topMargin + rowHeight * (visibleRows + 1) - (temperatureConverter.setTemperature(day.forecast.temperature.high.toInt()).numericValue().toFloat() - (minTemperature - 1)) / valueStep * rowHeight)
                val lowHeight = topMargin + rowHeight * (visibleRows + 1) - (temperatureConverter.setTemperature(day.forecast.temperature.low.toInt()).numericValue().toFloat() - (minTemperature - 1)) / valueStep * rowHeight
                highPoints.add(PointF(horizontalPos, height))
                lowPoints.add(PointF(horizontalPos, lowHeight))
            }
        }

        // Y of the bottom grid line. The high-only fill closes down to it.
        val graphBottom = gridHeight + topMargin + rowHeight

        if (highPoints.isEmpty()) {
            textPaint.textAlign = Paint.Align.RIGHT
            return
        }

        highLine.addSmoothCurve(highPoints, graphBottom, 0f)
        // With lows, the band goes forward along the highs, across to the last low, back along the
        // reversed lows and up to the first high. That encloses the area between the curves.
        // Otherwise the fill runs from the high curve down to graphBottom.
        if (lowPoints.size > 0) {
            lowLine.addSmoothCurve(lowPoints, graphBottom, 0f)
            betweenRegion.addSmoothCurve(highPoints, graphBottom, 0f)
            betweenRegion.lineTo(lowPoints.last().x, lowPoints.last().y)
            betweenRegion.addSmoothCurve(lowPoints.reversed(), graphBottom, 0f)
            betweenRegion.lineTo(highPoints.first().x, highPoints.first().y)
        } else {
            betweenRegion.addSmoothCurve(highPoints, graphBottom, 0f)
            betweenRegion.lineTo(highPoints.last().x, graphBottom)
            betweenRegion.lineTo(highPoints.first().x, graphBottom)
            betweenRegion.lineTo(highPoints.first().x, highPoints.first().y)
        }

        textPaint.textAlign = Paint.Align.RIGHT

        // Drawing order puts the fill first, then the low curve, then the high curve on top.
        betweenRegion.close()
        canvas.drawPath(betweenRegion, betweenPaint)
        canvas.drawPath(lowLine, belowZeroPaint)
        canvas.drawPath(highLine, highLinePaint)
    }

    /**
     * There are no child views, so layout has nothing to position.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) = Unit // no need to do anything, we'll draw everything in "draw"

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // For example, visibleRows 7 gives eight rows of 25dp above the bottom padding. One sample
        // label's height is added below.
        var height = (topMargin + (visibleRows + 1) * rowHeight + bottomPadding).roundToInt()

        val screenSize = ScreenSize.from(context)
        graphWidth = screenSize.width - leftMargin - rightMargin

        if (showingDay) {
            // Without data this returns early, keeping the size super.onMeasure set.
            val periods = currentDay?.periods ?: return
            columnSpacing = graphWidth / (periods.size - 1).toFloat()

            if (periods.size > 0) {
                val sampleText = periods[0].begin
                textPaint.getTextBounds(sampleText, 0, sampleText.length, textBounds)
                val textHeight = textBounds.height()
                height += textHeight
            }
        } else {
            val days = forecast?.days ?: return
            // With a single day, coerceAtLeast(1) makes the divisor 1 instead of 0.
            columnSpacing = graphWidth / (days.size - 1).coerceAtLeast(1).toFloat()

            if (days.size > 0) {
                val sampleText = days[0].weekdayShort
                textPaint.getTextBounds(sampleText, 0, sampleText.length, textBounds)
                val textHeight = textBounds.height()
                height += textHeight
            }
        }

        rightMargin = DimensionUtils.dpToPixelSize(context, 38f).toFloat()

        // Keeps the width from super.onMeasure and replaces only the height.
        setMeasuredDimension(measuredWidth, height)
    }

    /**
     * Switches to multi-day mode. Bounds are reset and rebuilt from every day's converted high and
     * low.
     */
    fun setData(forecast: WeatherForecast) {
        this.forecast = forecast
        showingDay = false

        // Bounds are reset before this loop. Min and max come from the converted lows and highs
        // of all days.
        minTemperature = Int.MAX_VALUE
        maxTemperature = Int.MIN_VALUE
        minForecastValue = Int.MAX_VALUE
        forecast.days.forEach {
            // The converted value is truncated toward zero by toInt.
            val high = temperatureConverter.setTemperature(it.forecast.temperature.high.toInt()).numericValue().toInt()
            maxTemperature = Math.max(high, maxTemperature)

            val low = temperatureConverter.setTemperature(it.forecast.temperature.low.toInt()).numericValue().toInt()
            minTemperature = Math.min(low, minTemperature)

            minForecastValue = Math.min(it.forecast.temperature.low.toInt(), minForecastValue)
        }

        updateRowRange()

        // Triggers onMeasure so the height and columnSpacing follow the new row count before the
        // next draw.
        requestLayout()
    }

    /**
     * This switches the view to day mode until a forecast is set. Bounds come from the day's own
     * low/high and replace earlier ones.
     */
    fun setData(currentDay: Day) {
        this.currentDay = currentDay
        // currentDay and showingDay send later measure and draw calls to the period branch. The
        // stored forecast is left unchanged.
        showingDay = true

        // Bounds come only from the day summary; individual period highs are not scanned.
        minTemperature = temperatureConverter.setTemperature(currentDay.forecast.temperature.low.toInt()).numericValue().toInt()
        maxTemperature = temperatureConverter.setTemperature(currentDay.forecast.temperature.high.toInt()).numericValue().toInt()

        updateRowRange()

        requestLayout()
    }

    private fun updateRowRange() {
        // This also returns when the bounds still hold their Int.MAX_VALUE/MIN_VALUE reset values,
        // such as after an empty days list. In that case the previous valueStep and visibleRows
        // stay.
        if (minTemperature !in -1000..1000) return
        if (maxTemperature !in -1000..1000) return

        // NOTE: We use +1 and -1 below so that we don't end up on the row line, but inbetween the lines
        val lowerBound = minTemperature - 1
        val upperBound = maxTemperature + 1

        // For example, min -5 and max 20 give bounds -6..21 and span 27. The step is ceil(27/7) =
        // 4 and rows are ceil(27/4) = 7, so maxTemperature grows by 28 - 27 = 1. With min 10 and
        // max 14 the span is 6, so the step is 1 and there are 6 rows.
        valueSpan = upperBound - lowerBound

        if (valueSpan > minimumNumberOfVisibleRows) {
            // Adjust the value step
            valueStep = Math.ceil(valueSpan / minimumNumberOfVisibleRows.toDouble()).toInt()
            visibleRows = Math.ceil(valueSpan.toDouble() / valueStep.toDouble()).toInt()

            // Enlarge the value span to be a multiple of valueStep
            maxTemperature += valueStep * visibleRows - valueSpan
        } else {
            // Here the step is 1 and there is one row per degree. valueSpan is at least 2,
            // because of the +1 and -1 padding.
            valueStep = 1
            visibleRows = Math.min(valueSpan, minimumNumberOfVisibleRows)
        }
    }

}
