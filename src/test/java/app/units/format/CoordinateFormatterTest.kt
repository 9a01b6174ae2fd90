/*
 * Formats coordinates with a US-locale CoordinateFormatter in decimal, degrees-minutes-seconds,
 * Swiss LV95 and UTM. Each format call is preceded by chained setCoordinates and
 * setCoordinateFormat calls.
 */
package app.units.format

import android.app.Application
import app.duration.CoordinateSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Locale
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoordinateFormatterTest {

    private val formatter = CoordinateFormatter(RuntimeEnvironment.getApplication(), Locale.US)

    /**
     * The chained setters return the formatter, so one shared instance is set anew for each call.
     */
    private fun format(latitude: Double, longitude: Double, system: CoordinateSystem) =
        formatter.setCoordinates(latitude, longitude).setCoordinateFormat(system).formatDefault()

    @Test
    fun locationIsShownInEachGridFormat() {
        assertEquals("47.500000, -8.250000",
            formatter.setCoordinates(47.5, -8.25).setCoordinateFormat(CoordinateSystem.DECIMAL).formatDisplay())
        // 47.5 becomes 47°30' N, and -8.25 becomes 8°15' with the sign turned into W.
        assertEquals("47°30'00.0\"N 8°15'00.0\"W", format(47.5, -8.25, CoordinateSystem.GEOGRAPHIC))

        // The origin of the Swiss LV95 grid lies near Bern.
        val swiss = Regex("([0-9']+)E ([0-9']+)N").matchEntire(format(46.951083, 7.438639, CoordinateSystem.SWISS_LV95))!!
        // Apostrophe thousands separators are removed before the numbers are parsed.
        val (east, north) = swiss.destructured.toList().map { it.replace("'", "").toDouble() }
        // The point near Bern must land within 50 m of 2,600,000 E and 1,200,000 N.
        assertTrue("$east $north", abs(east - 2_600_000) < 50 && abs(north - 1_200_000) < 50)

        // North of the equator the northing counts from zero, south of it from 10,000 km.
        assertTrue(Regex("31N 55\\d{4} 55\\d{3}").matches(format(0.5, 3.5, CoordinateSystem.UTM)))
        // At 3.5° E the zone is 31 and the easting is about 555,000. At 0.5° S the band is M and
        // the northing is about 10,000,000 − 55,300 = 9,944,700, hence 99 followed by five digits.
        assertTrue(Regex("31M 55\\d{4} 99\\d{5}").matches(format(-0.5, 3.5, CoordinateSystem.UTM)))
    }
}
