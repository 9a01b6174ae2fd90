package app.fragments

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class WeatherModuleFragmentTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theForecastOfAPlaceShowsTheCurrentWeatherAndOneRowADay() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val weather = WeatherModuleFragment.newInstance("3001", OoiType.HUT)
        activity.openFragment(weather, null)
        // The forecast comes from the server on another thread.
        val days = { weather.view?.findViewById<ViewGroup>(R.id.weather_module_day_container) }
        repeat(100) {
            if ((days()?.childCount ?: 0) > 0) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }

        // 18 °C, shown in the units of the device's (US) locale.
        assertEquals("64°F", weather.requireView().findViewById<TextView>(R.id.weather_module_current_temperature).text.toString())
        assertEquals(3, days()!!.childCount)
        assertEquals("Today", days()!!.getChildAt(0).findViewById<TextView>(R.id.weather_module_day_text).text.toString())
        // The day's high filled into its template (format_temperature): 18 °C as 64°.
        assertEquals("64°", days()!!.getChildAt(0).findViewById<TextView>(R.id.weather_module_day_temperature).text.toString())
        assertTrue(days()!!.getChildAt(1).findViewById<TextView>(R.id.weather_module_day_precipitation).text.contains("70"))
    }
}
