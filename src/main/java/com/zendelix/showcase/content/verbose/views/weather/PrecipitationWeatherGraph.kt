/*
 * Draws a precipitation chart: rain and snow amount bars, plus a smoothed, filled probability
 * curve, either one column per forecast day or one column per period of a single day. Each setData
 * overload resets the snow and rain flags, gathers the largest amounts and probability, and
 * requests layout. onMeasure clamps those maxima and calls updateScale, which derives the rows,
 * the amount per row and the percent per row; it then fixes the height, bar width, start x and
 * direction. draw reads that shared state to paint labels, grid, bars and curve, and every x
 * offset is multiplied by direction so right-to-left layouts are mirrored.
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import app.display.DimensionUtils
import app.display.ScreenSize
import app.extensions.addSmoothCurve
import app.units.format.DateFormatter
import app.units.format.FormatterFactory
import app.units.format.PercentFormatter
import units.SimpleUnit
import app.units.format.AltitudeFormatter
import app.duration.ResourceTextBuilder
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.weather.Day
import com.zendelix.sdk.objects.weather.Precipitation
import com.zendelix.sdk.objects.weather.WeatherForecast
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class PrecipitationWeatherGraph(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    /**
     * Which of forecast or currentDay is drawn is chosen by showingDay, which only the setData
     * overloads set.
     */
    private var forecast: WeatherForecast? = null
    private var currentDay: Day? = null
    private var showingDay: Boolean = false

    /**
     * Percent represented by one grid row, derived in updateScale so the probability axis shares
     * the amount axis rows.
     */
    private var probabilityMax: Int = 0
    /**
     * Ceiling of maxAmount, raised by one when maxAmount is already whole, so the top row is never
     * exactly filled.
     */
    private var amountAxisMax: Double = 0.0
    /**
     * Number of labelled rows above the zero line; updateScale keeps it even.
     */
    private var tickCount: Int = 0

    /**
     * Amount units represented by one grid row; bar heights divide by it.
     */
    private var amountStep: Int = 1
    /**
     * Largest amount in display units, and Int.MIN_VALUE below for probability; onMeasure raises
     * them to at least 3 and 20.
     */
    private var maxAmount: Double = Double.NaN
    private var maxProbability: Int = Int.MIN_VALUE

    /**
     * Pixel sizes are filled in init; the graph geometry below is filled in onMeasure and draw
     * reads it.
     */
    private var labelWidth: Float = Float.NaN
    private var textHeight: Float = Float.NaN
    private var topPadding: Float = Float.NaN
    private var rightMargin: Float = Float.NaN

    private var graphLeft: Float = Float.NaN
    private var graphWidth: Float = Float.NaN
    private var barWidth: Float = Float.NaN
    private var rowHeight: Float = Float.NaN

    /**
     * Snow and rain flags pick the unit text in the header row.
     */
    private var hasSnow: Boolean = false
    private var hasRain: Boolean = false
    /**
     * Set to 1 or -1 in onMeasure; multiplies every horizontal offset from graphLeft.
     */
    private var direction: Int = 0
    /**
     * Read once from a resource at construction, so a later change in layout direction is not
     * picked up.
     */
    private var rightToLeft: Boolean = resources.getBoolean(R.bool.is_right_to_left)

    /**
     * Shared by all labels; draw changes textAlign and isFakeBoldText on it as it goes.
     */
    private val textPaint: Paint = Paint().apply {
        color = Color.GRAY
        textSize = DimensionUtils.dpToPixels(getContext(), 13f)
        isAntiAlias = true
        textAlign = Paint.Align.RIGHT
    }

    private val gridPaint: Paint = Paint().apply {
        color = ContextCompat.getColor(getContext(), R.color.oa_gray_e7)
        isAntiAlias = true
        strokeWidth = DimensionUtils.dpToPixelSize(context, 0.5f).toFloat()
        style = Paint.Style.STROKE
        isDither = true
    }
    private val probabilityLinePaint: Paint = Paint().apply {
        color = ContextCompat.getColor(getContext(), R.color.oa_black)
        isAntiAlias = true
        strokeWidth = DimensionUtils.dpToPixelSize(context, 1.5f).toFloat()
        style = Paint.Style.STROKE
        isDither = true
        textAlign = Paint.Align.LEFT
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Fill under the probability curve; alpha 75 of 255 keeps the bars visible through it.
     */
    private val probabilityFillPaint = Paint().apply {
        color = ContextCompat.getColor(getContext(), R.color.weather_temperature_between)
        isAntiAlias = true
        strokeWidth = DimensionUtils.dpToPixelSize(context, 1.5f).toFloat()
        alpha = 75
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val snowPaint = Paint().apply {
        color = ContextCompat.getColor(getContext(), R.color.weather_temperature_high)
        isAntiAlias = true
        strokeWidth = DimensionUtils.dpToPixelSize(context, 1.5f).toFloat()
        style = Paint.Style.FILL_AND_STROKE
    }
    private val rainPaint = Paint().apply {
        color = ContextCompat.getColor(getContext(), R.color.weather_temperature_underneath_zero)
        isAntiAlias = true
        strokeWidth = DimensionUtils.dpToPixelSize(context, 1.5f).toFloat()
        style = Paint.Style.FILL_AND_STROKE
    }
    /**
     * Reused scratch bounds for every text measurement; values read after a measurement belong to
     * the last measured text.
     */
    private var textBounds: Rect? = null
    /**
     * Date formatter reads period times; the altitude formatter converts precipitation amounts and
     * names their units.
     */
    private val dateFormatter: DateFormatter
    private val percentFormatter: PercentFormatter
    private val valueFormatter: AltitudeFormatter

    init {
        setBackgroundResource(R.color.oa_white)

        // calculate the dimensions
        labelWidth = DimensionUtils.dpToPixels(getContext(), 35f)
        rightMargin = DimensionUtils.dpToPixels(getContext(), 38f)
        topPadding = DimensionUtils.dpToPixels(getContext(), 10f)
        textBounds = Rect()
        // Height of a capital letter, used as the text line height.
        textPaint.getTextBounds("T", 0, 1, textBounds)
        // textBounds was assigned just above, so the measured height is what is used here.
        textHeight = textBounds?.height()?.toFloat()
            ?: (DimensionUtils.dpToPixelSize(getContext(), 6f) + DimensionUtils.dpToPixelSize(getContext(), 16f)).toFloat()
        rowHeight = DimensionUtils.dpToPixels(getContext(), 25f)

        val formatters = FormatterFactory.create(getContext())
        dateFormatter = formatters.createDateFormatter()
        percentFormatter = formatters.createPercentFormatter()
        valueFormatter = formatters.createAltitudeFormatter()
    }

    /**
     * No children are laid out; all content is painted in draw.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {}

    /**
     * Clamps the maxima, builds the scale, then computes the height; the width stays as
     * super.onMeasure set it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        //check max min
        if (maxAmount < 3) {
            maxAmount = 3.0
        }
        amountAxisMax = ceil(maxAmount)
        // Example: maxAmount 5.2 gives axis 6, while the clamped 3.0 gives 3 and then 4.
        if ((amountAxisMax - maxAmount) == 0.0) {
            amountAxisMax += 1.0
        }

        // Probability axis is kept between 20 and 100 percent.
        if (maxProbability < 20) {
            maxProbability = 20
        }

        if (maxProbability > 100) {
            maxProbability = 100
        }

        //create Scale
        updateScale()

        //Height: rows of the y-ruler plus space for the x-ruler
        var height = (topPadding + (tickCount + 1) * rowHeight + textHeight).roundToInt()

        // The height above adds the header row, tickCount rows and a text line; for example
        // tickCount 4 and rows of 25dp give 10dp + 125dp + text height.
        val screenSize = ScreenSize.from(getContext())

        // Leaves labelWidth on one side and the 38dp margin on the other, so the graph ends where
        // the probability labels begin.
        graphWidth = screenSize.width - labelWidth - rightMargin
        var textWidth = 0
        if (showingDay) {
            // Returns early without its own setMeasuredDimension when there is no data, keeping
            // the size from super.onMeasure.
            val periods = currentDay?.periods ?: return
            // Provisional width; draw recomputes it in day mode after dropping periods from other
            // days.
            barWidth = graphWidth / periods.size.toFloat()
            if (periods.isNotEmpty()) {
                // The first label's text height is added below the x ruler.
                val text = periods[0].begin
                textPaint.getTextBounds(text, 0, text.length, textBounds)
                textWidth = textBounds?.height() ?: 0
                height += textWidth
            }
        } else {
            val days = forecast?.days ?: return
            barWidth = graphWidth / days.size.toFloat()
            if (days.isNotEmpty()) {
                val text = days[0].weekdayShort
                textPaint.getTextBounds(text, 0, text.length, textBounds)
                textWidth = textBounds?.height() ?: 0
                height += textWidth
            }
        }
        rightMargin = DimensionUtils.dpToPixelSize(context, 38f).toFloat()

        // Left-to-right starts 38dp from the left edge; right-to-left starts 38dp from the right
        // edge and grows leftwards.
        graphLeft = if (rightToLeft) {
            ScreenSize.from(getContext()).width - rightMargin
        } else {
            rightMargin
        }
        direction = if (rightToLeft) -1 else 1

        setMeasuredDimension(measuredWidth, height)
    }

    /**
     * Turns amountAxisMax into at most about 8 rows, an amount per row and a percent per row.
     */
    private fun updateScale() {
        // Above 7 units, each row covers several units.
        if (amountAxisMax > 7) {
            amountStep =
                ceil(amountAxisMax / 7.0).toInt()
            // Example: axis 10 gives step ceil(10/7)=2, then 5 rows, made even as 6.
            tickCount = ceil(amountAxisMax / amountStep).toInt()
            if (tickCount % 2 == 1) {
                tickCount += 1
            }
            // Adds the headroom the rounded rows give; with the example above maxAmount grows by
            // 12 - 10 = 2.
            maxAmount = (maxAmount + (amountStep * tickCount) - ceil(amountAxisMax))
        } else {
            amountStep = 1
            // One unit per row, so axis 4 gives 4 rows and axis 5 gives 5, raised to 6.
            tickCount = min(ceil(amountAxisMax).toInt(), 7)
            if (tickCount % 2 == 1) {
                tickCount += 1
            }
        }
        // Percent per row rounded up to a multiple of 5: maxProbability 70 over 4 rows is 17.5,
        // which becomes 20.
        probabilityMax = (ceil((maxProbability / tickCount.toDouble()) / 5.0) * 5.0).toInt()
    }

    /**
     * Adds a curve point for one column and, unless only the line is wanted, appends bar
     * rectangles as four floats each: bottom y, far x, top y, near x.
     */
    private fun addPrecipitationBars(
        x: Float, probabilityY: Float,
        precipitation: Precipitation,
        positionOnXAxis: Int,
        yLineLength: Float,
        rainPath: MutableList<Float>,
        snowPath: MutableList<Float>,
        probabilityLine: MutableList<PointF>,
        onlyProbabilityLine: Boolean = false,
    ) {
        //save points
        if (maxProbability > 0) {
            // maxProbability is at least 20 once onMeasure has run, so a point is added for each
            // column.
            probabilityLine.add(PointF(x, probabilityY))
        }
        // Only the curve point is wanted for the last day period.
        if (onlyProbabilityLine) {
            return
        }
        // Counts the kinds present: both gives 2, both zero gives 0, anything else gives 1.
        val amount = (if ((precipitation.snow > 0) && (precipitation.rain > 0)) {
            2
        } else if ((precipitation.snow == 0.0) && (precipitation.rain == 0.0)) {
            0
        } else {
            1
        })
        if (amount > 0) {
            // One bar is at least a third of the column, and each of two bars is at most a quarter
            // of it; both are bounded by 8dp.
            val amountWidth = if (amount == 1) {
                max(barWidth * 0.33f, DimensionUtils.dpToPixels(context, 8f))
            } else {
                min(barWidth * 0.25f, DimensionUtils.dpToPixels(context, 8f))
            }

            // Offset that centres the bar or bar pair in the column; a 40dp column with two 8dp
            // bars gives (40 - 16) / 2 = 12.
            val fixX = ((if (amount == 2) { //calculate x
                barWidth - amountWidth * 2
            } else {
                barWidth - amountWidth
            }) / 2)

            // Near edge of the first bar, mirrored by direction.
            val actX = graphLeft + barWidth * positionOnXAxis * direction + fixX * direction

            //zero Y
            val zeroY = topPadding + yLineLength + rowHeight
            // Bars start one grid stroke above the zero line, so they sit on top of it.
            val startY = zeroY - gridPaint.strokeWidth

            if (precipitation.snow > 0) {
                // With two kinds, snow is shifted one bar width past rain; alone it takes the rain
                // slot.
                val snowX = (amount - 1) * amountWidth * direction + actX
                // Height in rows is the display value divided by amountStep: 4 units with step 2
                // reach two rows up.
                val endY = zeroY - (valueFormatter.snowValue(precipitation.snow) / amountStep * rowHeight).toFloat()

                //line call point1 right position, point2 left position
                snowPath.add(startY)
                snowPath.add(snowX + amountWidth * direction)
                snowPath.add(endY)
                snowPath.add(snowX)
            }

            if (precipitation.rain > 0) {
                val fixRainY =
                    (valueFormatter.rainfallValue(precipitation.rain) / amountStep * rowHeight).toFloat()
                val endRainY = zeroY - fixRainY

                //line call point1 right position, point2 left position
                rainPath.add(startY)
                // Rain rectangle uses the same four-float order as snow, starting at actX.
                rainPath.add(actX + amountWidth * direction)
                rainPath.add(endRainY)
                rainPath.add(actX)
            }
        }
    }

    /**
     * Paints the y ruler, grid, x labels, probability fill, rain bars, snow bars and then the
     * curve line, so the line stays on top.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // Near and far text alignments swap for right-to-left.
        val align: Paint.Align
        val alignRight: Paint.Align
        val isRightToLeft = rightToLeft
        if (isRightToLeft) {
            align = Paint.Align.RIGHT
            alignRight = Paint.Align.LEFT
        } else {
            align = Paint.Align.LEFT
            alignRight = Paint.Align.RIGHT
        }

        // create labels and a y-ruler
        val rightMargin: Float = if (isRightToLeft) labelWidth else ScreenSize.from(context).width - labelWidth
        var bottomY = 0f

        // Index 0 is the header row with units, indices 1 to tickCount carry values, and tickCount
        // + 1 is the zero line.
        for (index in 0..tickCount + 1) {
            if (index <= tickCount) {
                // Row values count down from the top: with 4 rows and step 2, index 1 shows 8 and
                // index 4 shows 2.
                var amountLabel = ((tickCount - index + 1) * amountStep).toString()
                var probabilityLabel = ((tickCount - index + 1) * probabilityMax).toString()

                // Percent labels above 100 are left blank.
                if (probabilityLabel.toInt() > 100) {
                    probabilityLabel = ""
                }

                val x: Float
                if (index == 0) {
                    textPaint.getTextBounds(amountLabel, 0, amountLabel.length, textBounds)
                    // Measured on the numeric top value before it is replaced, so the unit text
                    // starts one and a half label widths past the graph edge.
                    x = graphLeft - DimensionUtils.dpToPixelSize(getContext(), 6f) * direction - (textBounds?.width() ?: 0) * 1.5f * direction

                    // Header row shows the percent symbol and the amount unit, or both units when
                    // snow and rain are present.
                    probabilityLabel = SimpleUnit.PERCENT.symbol
                    amountLabel = if (hasSnow && hasRain) {
                        ResourceTextBuilder.createWithResource(getContext(), R.string.low_to_high)
                            .withFirst(valueFormatter.formatSnowUnit())
                            .withSecond(valueFormatter.formatRainfallUnit())
                            .getText()
                    } else if (hasSnow) {
                        valueFormatter.formatSnowUnit()
                    } else {
                        valueFormatter.formatRainfallUnit()
                    }
                    textPaint.textAlign = align
                    textPaint.isFakeBoldText = true
                } else {
                    // Value labels end 6dp before graphLeft, because textAlign is set to the far
                    // alignment at the end of each pass.
                    x = graphLeft - DimensionUtils.dpToPixelSize(getContext(), 6f) * direction
                    textPaint.isFakeBoldText = false
                }

                // y label
                textPaint.getTextBounds(amountLabel, 0, amountLabel.length, textBounds)
                // Half the text height is added, so the label sits vertically centred on its grid
                // line.
                val y = topPadding + rowHeight * index + (textBounds?.height() ?: 0) / 2f
                canvas.drawText(amountLabel, x, y, textPaint)

                //probability label
                textPaint.textAlign = align
                // Percent labels start 6dp beyond the graph's far edge, aligned towards the
                // outside.
                canvas.drawText(
                    probabilityLabel,
                    rightMargin + direction * DimensionUtils.dpToPixelSize(context, 6f),
                    y,
                    textPaint
                )
                textPaint.textAlign = alignRight

                // the header row has no grid line
                if (index == 0) {
                    // Header row skips the grid line and the bottomY update.
                    continue
                }
            }

            // draw grid
            val yRule = topPadding + rowHeight * index
            // Horizontal grid lines start at row 1 and end at the zero line.
            canvas.drawLine(graphLeft, yRule, rightMargin, yRule, gridPaint)

            // Ends as rowHeight * tickCount, so the zero line is at topPadding + bottomY +
            // rowHeight.
            bottomY = Math.max(bottomY, (rowHeight * (index - 1)))
        }

        // create the x ruler
        val bottomRow = topPadding + bottomY + (textBounds?.height() ?: 0) + DimensionUtils.dpToPixelSize(
            getContext(),
            6f
        ) + rowHeight

        // labels of the x ruler are centered
        textPaint.textAlign = Paint.Align.CENTER

        // Curve points and the flat float lists of bar rectangles are filled by
        // addPrecipitationBars while the columns are walked.
        val linePath = Path()
        val filledPath = Path()
        val pointsList = mutableListOf<PointF>()
        val rainPath = mutableListOf<Float>()
        val snowPath = mutableListOf<Float>()

        if (showingDay) {
            val day = currentDay ?: return
            val periods = day.periods ?: return
            // A period at either end that starts on a different date from its neighbour is not
            // given its own column.
            val last = periods.lastOrNull()
            val beforeLast = periods.getOrNull(periods.lastIndex - 1)
            var correctSizeWithFirstAndLastDay = 0
            if ((last != null) && (beforeLast != null)) {
                //last period belongs to another day
                val lastZone = dateFormatter.parseDateWithZone(last.begin)
                val beforeLastZone = dateFormatter.parseDateWithZone(beforeLast.begin)
                // Dates are compared through the strings formatWithZone() produces.
                if (lastZone.formatWithZone() != beforeLastZone.formatWithZone()) {
                    //correct size because it's a new day
                    correctSizeWithFirstAndLastDay++
                }
            }
            val first = periods.firstOrNull()
            if (first != null) {
                val secondPeriod = periods.getOrNull(1)
                if (secondPeriod != null) {
                    //first period belongs to another day
                    val firstZone = dateFormatter.parseDateWithZone(first.begin)
                    val secondZone = dateFormatter.parseDateWithZone(secondPeriod.begin)
                    if (firstZone.formatWithZone() != secondZone.formatWithZone()) {
                        //correct size because it's a new day
                        correctSizeWithFirstAndLastDay++
                    }
                }
            }
            // Example: 10 periods with both ends on other dates give 8 columns.
            barWidth = graphWidth / (periods.size - correctSizeWithFirstAndLastDay).toFloat()
            // labels show the begin instead of the end once the first two periods share a day
            var isOutside = false
            // Each period gets a vertical grid line, an optional hour label and a position for its
            // curve point and bars.
            for (index in periods.indices) {
                val entry = periods[index]
                var shortPrint = true
                var fixIndex = index
                var isFirstLastEntry = false

                // The first period's label and curve point depend on whether it shares a date with
                // the second.
                if (index == 0) { //first bar label
                    val secondPeriod = periods.getOrNull(1)
                    if (secondPeriod != null) { // should have at least two element
                        val periodZone = dateFormatter.parseDateWithZone(entry.begin)
                        val secondZone = dateFormatter.parseDateWithZone(secondPeriod.begin)
                        val isPeriodSameDay = periodZone.formatWithZone() == secondZone.formatWithZone()

                        //check is same day
                        if (isPeriodSameDay) {
                            // Once set, every label in this draw shows the period begin instead of
                            // its end.
                            isOutside = true
                        }
                        // A first period on another date keeps its point on the grid line.
                        isFirstLastEntry = !isPeriodSameDay
                    }
                } else if (index == (periods.size - 1)) { //last bar label
                    val previousPeriod = periods.getOrNull(periods.lastIndex - 1)
                    if (previousPeriod != null) { // should contains at least two elements
                        val entryZone = dateFormatter.parseDateWithZone(entry.begin)
                        val beforeLastZone = dateFormatter.parseDateWithZone(previousPeriod.begin)
                        val isDifferentDay = entryZone.formatWithZone() != beforeLastZone.formatWithZone()
                        if (isDifferentDay) {
                            // the label is skipped when both the first and the last period belong to other days
                            shortPrint = correctSizeWithFirstAndLastDay != 2
                            isFirstLastEntry = true
                            // When both ends are on other dates, the last period moves back one
                            // column and gets no label.
                            fixIndex -= if (correctSizeWithFirstAndLastDay == 2) 1 else 0
                        }
                    }
                }
                // Grid line position for this period.
                var x = graphLeft + barWidth * fixIndex * direction
                if (shortPrint) {
                    // Hour shown is parsed in the device's default time zone.
                    val date = dateFormatter.parseDateWithZone(
                        (if (isOutside) {
                            entry.begin
                        } else {
                            entry.end
                        }), TimeZone.getDefault().id
                    )
                    var hour = date.formatWithZone(1)
                    // A midnight past the third period is shown as 24:00, marking the end of the
                    // day.
                    if ((index > 2) && ("00:00" == hour)) {
                        hour = "24:00"
                    }
                    // With more than 4 periods, only even columns are labelled.
                    if ((fixIndex % 2 == 0) || (periods.size <= 4)) { // every second bottom ruler
                        canvas.drawText(hour, x, bottomRow, textPaint)
                    }
                }

                //draw y
                canvas.drawLine(
                    x,
                    topPadding + rowHeight,
                    x,
                    topPadding + bottomY + rowHeight,
                    gridPaint
                )
                //fix position
                if (!isFirstLastEntry && correctSizeWithFirstAndLastDay == 2) {
                    // With both ends dropped, inner points sit on the grid line one column earlier
                    // instead of at the centre.
                    x = graphLeft + barWidth * (index - 1) * direction
                } else if (!isFirstLastEntry) {//set to center
                    // Otherwise inner points move half a column to the centre.
                    if (isRightToLeft) {
                        x += (barWidth / 2f * -1)
                    } else {
                        x += barWidth / 2f
                    }
                }
                var endPointY: Float
                // Edge periods average their probability with the neighbour: 40 and 60 give 50.
                if (isFirstLastEntry) {// average with the neighbouring period
                    val diff = if (index == 0) 1 else -1
                    val value = (entry.forecast.precipitation.probability.toFloat()
                            + periods[(index + diff).coerceAtLeast(0)].forecast.precipitation.probability) / 2f
                    // A probability of one probabilityMax lifts the point exactly one row above
                    // the zero line.
                    endPointY = topPadding + bottomY + rowHeight - value / probabilityMax * rowHeight
                } else {
                    endPointY = topPadding + bottomY + rowHeight - entry.forecast.precipitation.probability.toFloat() / probabilityMax * rowHeight
                }
                // First period adds neither a bar nor a point; the others fill column index - 1,
                // and the last adds only a point.
                if (index > 0) {
                    //adds bars to points list
                    addPrecipitationBars(
                        x, endPointY,
                        entry.forecast.precipitation, index - 1, bottomY,
                        rainPath, snowPath, pointsList, index == periods.lastIndex
                    )
                }
            }
        } else {
            // Works on a copy, so reversing leaves the forecast's list as it was.
            val days = (forecast?.days ?: return).toMutableList()
            textPaint.textAlign = Paint.Align.CENTER
            if (isRightToLeft) {
                // In right-to-left mode, this reverses a copy of the forecast's day list on
                // every draw.
                days.reverse()
            }
            // Each day is one column: a grid line at its edge, the weekday at its centre, and its
            // bars and point.
            for (index in days.indices) {
                val weekday = days[index]
                val text = weekday.weekdayShort

                // Day mode keeps the barWidth from onMeasure.
                val x = graphLeft + barWidth * index * direction
                //draw y
                canvas.drawLine(
                    x,
                    topPadding + rowHeight,
                    x,
                    topPadding + bottomY + rowHeight,
                    gridPaint
                )
                // x label
                val barCenter = x + (barWidth / 2 * direction)
                // x labels sit on bottomRow, below the zero line by one text height plus 6dp.
                canvas.drawText(text, barCenter, bottomRow, textPaint)

                val endPointY: Float = topPadding + bottomY + rowHeight - weekday.forecast.precipitation.probability.toFloat() / probabilityMax * rowHeight
                // Bars use the day's column index, so they are centred by the fixX offset.
                addPrecipitationBars(
                    barCenter, endPointY,
                    weekday.forecast.precipitation, index, bottomY,
                    rainPath, snowPath, pointsList
                )
            }
        }
        // probability curve
        val zeroLinePosition = topPadding + bottomY + rowHeight
        // Both paths receive the same smoothed curve, bounded by the zero line and the top
        // padding; only filledPath is closed below.
        linePath.addSmoothCurve(pointsList, zeroLinePosition, topPadding)
        filledPath.addSmoothCurve(pointsList, zeroLinePosition, topPadding)
        // The fill closes the smoothed curve down to the zero line and back to the first point.
        // This is skipped for an empty pointsList, because first() and last() throw on an empty list.
        if (pointsList.isNotEmpty()) {
            // Closing down to the zero line at both ends turns the curve into a fillable area.
            filledPath.lineTo(pointsList.last().x, zeroLinePosition)
            filledPath.lineTo(pointsList.first().x, zeroLinePosition)
            filledPath.lineTo(pointsList.first().x, pointsList.first().y)
        }

        val yOffset = topPadding + rowHeight
        // Vertical axis at the far edge, next to the percent labels.
        canvas.drawLine(rightMargin, yOffset, rightMargin, bottomY + topPadding + rowHeight, gridPaint)

        //probability
        textPaint.textAlign = Paint.Align.RIGHT
        // Fill is drawn before the bars, so they appear over it.
        canvas.drawPath(filledPath, probabilityFillPaint)

        //rain
        var i = (rainPath.size - 1)
        // Reads each rectangle as four floats from the end; the lists only grow in groups of four,
        // so i - 3 is never negative.
        while (i >= 0) {
            val nextIndex = i - 4
            // In right-to-left the far x is the smaller value, so the left and right arguments
            // swap.
            if (isRightToLeft) {
                canvas.drawRect(
                    rainPath[i - 2],
                    rainPath[i - 1],
                    rainPath[i],
                    rainPath[i - 3],
                    rainPaint
                )
            } else {
                // Arguments are left, top, right and bottom: near x, top y, far x and bottom y.
                canvas.drawRect(
                    rainPath[i], rainPath[i - 1], rainPath[i - 2],
                    rainPath[i - 3], rainPaint
                )
            }
            // Steps back to the previous rectangle.
            i = nextIndex
        }

        //snow
        i = (snowPath.size - 1)
        // Snow rectangles use the same order and are drawn after rain.
        while (i >= 0) {
            val nextIndex = i - 4
            if (isRightToLeft) {
                canvas.drawRect(
                    snowPath[i - 2],
                    snowPath[i - 1],
                    snowPath[i],
                    snowPath[i - 3],
                    snowPaint
                )
            } else {
                canvas.drawRect(
                    snowPath[i], snowPath[i - 1], snowPath[i - 2],
                    snowPath[i - 3], snowPaint
                )
            }
            i = nextIndex
        }

        // Curve line is drawn last, so it stays above the fill and bars.
        canvas.drawPath(linePath, probabilityLinePaint)
    }

    /**
     * Switches to multi-day mode and gathers the largest snow, rain and probability over the days
     * before requesting layout.
     */
    fun setData(forecast: WeatherForecast) {
        this.forecast = forecast
        this.showingDay = false
        hasSnow = false
        hasRain = false
        // Returns without requesting layout when there are no days, after the flags are already
        // cleared.
        val days = forecast.days ?: return

        // Double.MIN_VALUE is the smallest positive double, so an empty maximum stays just above
        // zero and onMeasure raises it to 3.
        var iMaxSnow = Double.MIN_VALUE
        maxAmount = Double.MIN_VALUE
        var iMaxRain = Double.MIN_VALUE
        var iMaxProbability = Int.MIN_VALUE
        for (day in days) {
            if (day.forecast.precipitation.snow > 0) {
                // hasSnow and hasRain are cleared at the start of each setData call.
                hasSnow = true
                iMaxSnow = max(day.forecast.precipitation.snow, iMaxSnow)
            }
            if (day.forecast.precipitation.rain > 0) {
                hasRain = true
                iMaxRain = max(day.forecast.precipitation.rain, iMaxRain)
            }

            if (day.forecast.precipitation.probability > 0) {
                iMaxProbability = max(day.forecast.precipitation.probability, iMaxProbability)
            }
        }
        // Stays Int.MIN_VALUE when no day has a positive probability; onMeasure raises it to 20.
        maxProbability = iMaxProbability
        // Both maxima are converted to display units before the larger is kept, matching how bar
        // heights are converted.
        if (hasSnow) {
            maxAmount = valueFormatter.snowValue(iMaxSnow)
        }
        if (hasRain) {
            maxAmount = max(valueFormatter.rainfallValue(iMaxRain), maxAmount)
        }
        // Layout runs onMeasure again, which rebuilds the scale from these maxima.
        requestLayout()
    }

    /**
     * Switches to single-day mode and gathers the maxima over the day's periods, as the multi-day
     * overload does.
     */
    fun setData(currentDay: Day) {
        // showingDay stays set until the multi-day setData is called.
        this.currentDay = currentDay
        this.showingDay = true
        hasSnow = false
        hasRain = false

        // Same sentinels as the multi-day overload; each is replaced only by a positive value.
        var iMaxSnow = Double.MIN_VALUE
        maxAmount = Double.MIN_VALUE
        var iMaxRain = Double.MIN_VALUE
        var iMaxProbability = Int.MIN_VALUE
        // Every period counts here, including edge periods that draw later places on the grid
        // line.
        for (period in currentDay.periods) {
            if (period.forecast.precipitation.snow > 0) {
                hasSnow = true
                iMaxSnow = max(period.forecast.precipitation.snow, iMaxSnow)
            }
            if (period.forecast.precipitation.rain > 0) {
                hasRain = true
                iMaxRain = max(period.forecast.precipitation.rain, iMaxRain)
            }

            if (period.forecast.precipitation.probability > 0) {
                iMaxProbability = max(period.forecast.precipitation.probability, iMaxProbability)
            }
        }
        // Maxima are combined the same way as in the multi-day overload.
        maxProbability = iMaxProbability
        if (hasSnow) {
            maxAmount = valueFormatter.snowValue(iMaxSnow)
        }
        if (hasRain) {
            maxAmount = max(valueFormatter.rainfallValue(iMaxRain), maxAmount)
        }
        // Requests a new measure, so the scale and height follow the new day.
        requestLayout()
    }
}
