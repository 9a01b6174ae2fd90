/*
 * Turns forecast days, or the periods of a single day, into label and percentage pairs. onDraw
 * then draws one centred bar per pair, with the percentage above the bar and the label along the
 * bottom edge. Each setData asks for a new layout as well as a redraw.
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.zendelix.sdk.objects.weather.Day
import com.zendelix.sdk.objects.weather.WeatherForecast

/**
 * Bar graph of the expected sunshine (100 % minus cloud coverage): one bar per forecast day, or one
 * per period when a single day is shown.
 */
class SunshineWeatherGraph(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var bars: List<Pair<String, Int>> = emptyList()
    private val density = resources.displayMetrics.density
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 193, 7) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 11 * density; textAlign = Paint.Align.CENTER }

    fun setData(forecast: WeatherForecast) {
        bars = forecast.days.map { (it.weekdayShort ?: "") to sunshine(it.forecast?.clouds?.coverage) }
        requestLayout()
        invalidate()
    }

    fun setData(currentDay: Day) {
        bars = currentDay.periods.map { (it.title ?: "") to sunshine(it.forecast?.clouds?.coverage) }
        requestLayout()
        invalidate()
    }

    /**
     * Sunshine is 100 minus cloud coverage, kept within 0 to 100, and missing coverage counts as
     * full cloud. Coverage 30 gives 70, and no coverage gives 0.
     */
    private fun sunshine(coverage: Int?) = (100 - (coverage ?: 100)).coerceIn(0, 100)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width follows the parent; height defaults to 120 dp unless the spec fixes or limits it.
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize((120 * density).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        if (bars.isEmpty()) return
        // Each bar gets an equal slot. For example, 700 px over 7 bars gives 100 px slots, with
        // bars 60 px wide, running from the slot centre minus 30 to plus 30.
        val slot = (width - paddingLeft - paddingRight).toFloat() / bars.size
        // One and a half text heights are kept free above and below the bars for the labels.
        val label = textPaint.textSize * 1.5f
        val chartTop = paddingTop + label
        val chartBottom = height - paddingBottom - label
        bars.forEachIndexed { i, (title, percent) ->
            val cx = paddingLeft + slot * (i + 0.5f)
            val top = chartBottom - (chartBottom - chartTop) * percent / 100f
            canvas.drawRect(cx - slot * 0.3f, top, cx + slot * 0.3f, chartBottom, barPaint)
            canvas.drawText("$percent %", cx, top - textPaint.textSize * 0.3f, textPaint)
            canvas.drawText(title, cx, height - paddingBottom - textPaint.textSize * 0.3f, textPaint)
        }
    }
}
