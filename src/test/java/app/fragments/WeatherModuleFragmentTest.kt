package app.fragments

import android.view.ViewGroup
import android.widget.TextView
import app.action2.WeatherForecastFragment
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

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class WeatherModuleFragmentTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theForecastOfAPlaceShowsTheCurrentWeatherAndOneRowADayAndADaysPage() {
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

        // Tomorrow's row opens that day's page with its periods.
        days()!!.getChildAt(1).performClick()
        val day = screenShown<WeatherDayFragment>(activity)!!
        val periods = { day.view?.findViewById<ViewGroup>(R.id.weather_module_day_container) }
        idleUntil(100) { (periods()?.childCount ?: 0) > 0 }
        assertEquals(activity.getString(R.string.tomorrow), day.requireView().findViewById<TextView>(R.id.weather_current_date).text.toString())
        assertTrue(periods()!!.childCount > 0)
        assertTrue(day.requireView().findViewById<TextView>(R.id.weather_module_day_sunrise).text.isNotEmpty())
    }
}
