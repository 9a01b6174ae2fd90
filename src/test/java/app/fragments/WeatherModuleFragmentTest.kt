package app.fragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import app.action2.WeatherForecastFragment
import com.google.android.material.tabs.TabLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.screenShown
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StandInServerApplication::class)
class WeatherModuleFragmentTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theForecastOfAPlaceShowsTheCurrentWeatherAndOneRowADayThatOpensTheTenDayPagerAtThatDay() {
        // The weather teaser on a place's page opens its forecast.
        val activity = mainActivityOpening("zendelix://poi/1001")
        val page = detailsPageOnceLoaded(activity)!!
        val teaser = allFragments(page.childFragmentManager).filterIsInstance<WeatherForecastFragment>().single()
        val teaserToday = { teaser.view?.findViewById<TextView>(R.id.three_column_teaser_first_text)?.text?.toString() }
        idleUntil(100) { !teaserToday().isNullOrEmpty() }
        val teaserTodayShown = teaserToday()
        clickOnceShown(teaser, activity.getString(R.string.forecast))
        val weather = screenShown<WeatherModuleFragment>(activity)!!
        val days = { weather.view?.findViewById<ViewGroup>(R.id.weather_module_day_container) }
        idleUntil(100) { (days()?.childCount ?: 0) > 0 }

        // 18 °C, shown in the units of the device's (US) locale.
        assertEquals("64°F", weather.requireView().findViewById<TextView>(R.id.weather_module_current_temperature).text.toString())
        assertEquals(10, days()!!.childCount)
        assertEquals("Today", days()!!.getChildAt(0).findViewById<TextView>(R.id.weather_module_day_text).text.toString())
        // The day's high filled into its template (format_temperature): 18 °C as 64°.
        assertEquals("64°", days()!!.getChildAt(0).findViewById<TextView>(R.id.weather_module_day_temperature).text.toString())
        // The teaser showed today's value that the forecast's row for today shows.
        assertEquals("64°", teaserTodayShown)
        assertTrue(days()!!.getChildAt(1).findViewById<TextView>(R.id.weather_module_day_precipitation).text.contains("70"))
        // The precipitation chart's curve passes through each day's chance at its day (% axis: 10 % a row).
        assertEquals(listOf(20, 70, 10, 30, 60, 20, 5, 10, 25, 65), curveReadings(weather.requireView().findViewById(R.id.precipitation_weather_graph), 10, 10))

        val thirdWeekday = days()!!.getChildAt(2).findViewById<TextView>(R.id.weather_module_day_text).text.toString().substringBefore(",")

        // Tomorrow's row opens the ten-day pager at tomorrow's page, under its toolbar (title, back arrow) and dots.
        days()!!.getChildAt(1).performClick()
        val pager = screenShown<WeatherDayFragment2>(activity)!!
        val viewPager = pager.requireView().findViewById<ViewPager>(R.id.weather_day_view_pager)
        val toolbar = pager.requireView().findViewById<Toolbar>(R.id.toolbar)
        val dots = pager.requireView().findViewById<TabLayout>(R.id.weather_day_view_pager_dots)
        assertEquals(1, viewPager.currentItem)
        assertEquals(activity.getString(R.string.weather_forecast), toolbar.title.toString())
        assertTrue(toolbar.navigationIcon != null)
        assertEquals(10, dots.tabCount)
        assertEquals(1, dots.selectedTabPosition)
        val day = viewPager.adapter!!.instantiateItem(viewPager, 1) as WeatherDayFragment
        val periods = { day.view?.findViewById<ViewGroup>(R.id.weather_module_day_container) }
        idleUntil(100) { (periods()?.childCount ?: 0) > 0 }
        assertEquals(activity.getString(R.string.tomorrow), day.requireView().findViewById<TextView>(R.id.weather_current_date).text.toString())
        assertTrue(periods()!!.childCount > 0)
        assertTrue(day.requireView().findViewById<TextView>(R.id.weather_module_day_sunrise).text.isNotEmpty())
        // Inside the day's precipitation chart, the curve passes through the morning's 50 %, the afternoon's 80 % and the
        // evening's 60 % at their starts, and ends at the average of the evening's 60 % and the next morning's 5 %, as the
        // period that crosses to the next date (% axis: 15 % a row).
        assertEquals(listOf(50, 80, 60, 35), curveReadings(day.requireView().findViewById(R.id.precipitation_weather_graph), 4, 15))

        // A swipe shows the next day, its dot following.
        viewPager.currentItem = 2
        val next = viewPager.adapter!!.instantiateItem(viewPager, 2) as WeatherDayFragment
        idleUntil(100) { next.view?.findViewById<TextView>(R.id.weather_current_date)?.text?.isNotEmpty() == true }
        // The row's short weekday ("Thu, 12/17/2026") begins the page's date ("Thursday, Dec 17, 2026").
        assertTrue(next.requireView().findViewById<TextView>(R.id.weather_current_date).text.toString().startsWith(thirdWeekday))
        assertEquals(2, dots.selectedTabPosition)
        // Back at today's page, the chart's last hour label (the next morning's 6:00 AM) reads whole: centred under the
        // curve's end and clear of the chart's right edge, which is the page's.
        viewPager.currentItem = 0
        val today = viewPager.adapter!!.instantiateItem(viewPager, 0) as WeatherDayFragment
        idleUntil(100) { (today.view?.findViewById<ViewGroup>(R.id.weather_module_day_container)?.childCount ?: 0) > 0 }
        val chart = today.requireView().findViewById<View>(R.id.precipitation_weather_graph)
        val (label, curveEnd) = lastLabel(chart)
        assertTrue("label $label, curve end $curveEnd", label.last < chart.width - 1 && abs((label.first + label.last) / 2 - curveEnd) <= 2 * chart.resources.displayMetrics.density)

        // The back arrow returns to the forecast.
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(screenShown<WeatherModuleFragment>(activity) != null)
    }

    /**
     * The last hour label of [graph] and the x of its curve's end, in pixels: the label as the columns from its first to its last
     * grey pixel below the chart, the curve's end as the last column of its coloured fill.
     */
    private fun lastLabel(graph: View): Pair<IntRange, Int> {
        val bitmap = Bitmap.createBitmap(graph.width, graph.height, Bitmap.Config.ARGB_8888).also { graph.draw(Canvas(it)) }
        fun colours(x: Int, y: Int) = bitmap.getPixel(x, y).let { listOf(Color.red(it), Color.green(it), Color.blue(it)) }
        val coloured = { x: Int, y: Int -> colours(x, y).let { it.max() - it.min() > 20 } }
        val chartBottom = (0 until bitmap.height).last { y -> (0 until bitmap.width).any { coloured(it, y) } }
        val text = (0 until bitmap.width).filter { x -> (chartBottom + 1 until bitmap.height).any { y -> colours(x, y).let { it.max() < 200 && it.max() - it.min() < 10 } } }
        val gap = 6 * graph.resources.displayMetrics.density
        val first = text.indices.last { it == 0 || text[it] - text[it - 1] > gap }
        return text[first]..text.last() to (0 until bitmap.width).last { x -> (0..chartBottom).any { coloured(x, it) } }
    }

    /**
     * The chances that [graph]'s black curve shows at [points] evenly spaced places from its first to its last, read as a
     * user reads them: the curve's height above the bottom of its fill in 25 dp rows of [percentPerRow] %, to 5 %.
     */
    private fun curveReadings(graph: View, points: Int, percentPerRow: Int): List<Int> {
        val bitmap = Bitmap.createBitmap(graph.width, graph.height, Bitmap.Config.ARGB_8888).also { graph.draw(Canvas(it)) }
        fun dark(x: Int, y: Int) = bitmap.getPixel(x, y).let { Color.red(it) < 80 && Color.green(it) < 80 && Color.blue(it) < 80 }
        fun white(x: Int, y: Int) = bitmap.getPixel(x, y).let { Color.red(it) > 245 && Color.green(it) > 245 && Color.blue(it) > 245 }
        val curve = (0 until bitmap.width).filter { x -> (0 until bitmap.height).any { dark(x, it) } }
        val row = 25 * graph.resources.displayMetrics.density
        return (0 until points).map { i ->
            val x = curve.first() + (curve.last() - curve.first()) * i / (points - 1)
            val line = (0 until bitmap.height).filter { dark(x, it) }.average()
            val bottom = (line.toInt() until bitmap.height).first { white(x, it) }
            ((bottom - line) / row * percentPerRow / 5).roundToInt() * 5
        }
    }
}
