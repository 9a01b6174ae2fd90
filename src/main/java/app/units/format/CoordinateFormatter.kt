/*
 * Renders a stored latitude/longitude pair in a chosen coordinate system. setCoordinates and
 * setCoordinateFormat fill the state, and formatCoordinates dispatches on that system to a
 * decimal, degrees-minutes-seconds, UTM or national-grid formatter. The decimal and DMS forms
 * print magnitudes and append a hemisphere word from CompassDirection. The grid forms first
 * project the WGS84 position through GridCoordinates. The OutputFormat argument changes only the
 * hemisphere wording and the separator, which becomes ", " for accessibility labels.
 */
package app.units.format

import android.content.Context
import app.duration.CompassDirection
import app.duration.CoordinateSystem
import app.duration.NumberFormatter
import app.duration.OutputFormat
import app.time.GridCoordinates
import org.locationtech.proj4j.ProjCoordinate as Coordinate
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

class CoordinateFormatter(private val context: Context, private val locale: Locale) {
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    /**
     * Decimal degrees is the default until setCoordinateFormat is called; the setters store values
     * without range checks.
     */
    private var coordinateFormat = CoordinateSystem.DECIMAL

    fun formatCoordinates(outputFormat: OutputFormat = OutputFormat.STANDARD): String =
        when (coordinateFormat) {
            CoordinateSystem.DECIMAL -> formatDecimal(outputFormat)
            CoordinateSystem.GEOGRAPHIC -> formatGeographic(outputFormat)
            CoordinateSystem.UTM -> formatUtm()
            CoordinateSystem.BRITISH_GRID -> formatBritishGrid()
            CoordinateSystem.SWISS_LV95 -> formatSwissLv95()
            CoordinateSystem.IRISH_GRID -> formatIrishGrid()
        }

    fun setCoordinates(latitude: Double, longitude: Double): CoordinateFormatter {
        this.latitude = latitude
        this.longitude = longitude
        return this
    }

    fun setCoordinateFormat(type: CoordinateSystem): CoordinateFormatter {
        coordinateFormat = type
        return this
    }

    fun formatAccessible(): String = formatCoordinates(OutputFormat.ACCESSIBILITY_LABEL)
    fun formatDefaultDisplay(): String = formatDisplay()
    fun formatDefault(): String = formatCoordinates()

    fun formatDisplay(outputFormat: OutputFormat = OutputFormat.STANDARD): String =
        when (coordinateFormat) {
            // For DECIMAL the display form drops the hemisphere labels, keeps the signs and forces
            // the comma separator. For example, latitude -33.5 and longitude 151.2 print as two
            // signed numbers joined by ", ".
            CoordinateSystem.DECIMAL -> formatDecimal(outputFormat, true, true)
            else -> formatCoordinates(outputFormat)
        }

    fun formatDecimal(
        outputFormat: OutputFormat,
        withoutHemisphereLabels: Boolean = false,
        commaSeparated: Boolean = false,
    ): String {
        val df = NumberFormatter.withDigits(6, 6)
        // Without labels the signed values are printed, and commaSeparated forces the ", "
        // separator whatever outputFormat says.
        return if (withoutHemisphereLabels) {
            String.format(
                locale,
                "%s%s%s",
                df.formatValue(locale, latitude),
                separatorFor(if (commaSeparated) OutputFormat.ACCESSIBILITY_LABEL else outputFormat),
                df.formatValue(locale, longitude),
            )
        } else {
            // With labels the magnitudes are printed and the sign moves into the hemisphere text,
            // because formatLatitude and formatLongitude receive the signed values.
            String.format(
                locale,
                "%s%s%s%s%s",
                df.formatValue(locale, abs(latitude)),
                formatLatitude(latitude, outputFormat),
                separatorFor(outputFormat),
                df.formatValue(locale, abs(longitude)),
                formatLongitude(longitude, outputFormat),
            )
        }
    }

    fun formatGeographic(outputFormat: OutputFormat): String =
        formatLatitudeDms(outputFormat) + separatorFor(outputFormat) + formatLongitudeDms(outputFormat)
    /**
     * Each grid method projects the WGS84 position into the EPSG system passed to fromWgs84. The
     * Irish reference uses the rounding formatter and the British reference uses the plain one.
     */
    fun formatIrishGrid(): String =
        GridCoordinates.formatGridReferenceRounded(GridCoordinates.fromWgs84(latitude, longitude, "EPSG:29903"))

    /**
     * Takes the signed value as a parameter instead of reading the field, so callers that print
     * abs(latitude) still pass the sign needed for the hemisphere.
     */
    fun formatLatitude(latitude: Double, outputFormat: OutputFormat): String =
        CompassDirection.forLatitude(latitude).format(context, outputFormat)

    fun formatLatitudeDms(outputFormat: OutputFormat): String = formatDms(latitude) + formatLatitude(latitude, outputFormat)
    fun formatLongitude(longitude: Double, outputFormat: OutputFormat): String =
        CompassDirection.forLongitude(longitude).format(context, outputFormat)

    fun formatLongitudeDms(outputFormat: OutputFormat): String = formatDms(longitude) + formatLongitude(longitude, outputFormat)
    fun formatBritishGrid(): String =
        GridCoordinates.formatGridReference(GridCoordinates.fromWgs84(latitude, longitude, "EPSG:27700"))

    fun formatSwissLv95(): String =
        GridCoordinates.formatSwissCoordinates(GridCoordinates.fromWgs84(latitude, longitude, "EPSG:2056"))

    fun formatUtm(): String {
        // Longitude wrapped into [-180, 180) for the zone lookup
        val wrappedLongitude = longitude + 180.0 - floor((longitude + 180.0) / 360.0) * 360.0 - 180.0
        // Example: longitude 190 wraps to 190 + 180 - 360 - 180 = -170 for the zone lookup, while
        // toUtm below still receives the unwrapped longitude.
        val zoneNumber = GridCoordinates.utmZone(latitude, wrappedLongitude)
        val latBand = GridCoordinates.latitudeBand(latitude)
        // Proj4j coordinates take x first, so longitude comes before latitude.
        val utm = GridCoordinates.toUtm(Coordinate(longitude, latitude), "EPSG:4326", zoneNumber)
        return GridCoordinates.formatUtm(utm, zoneNumber, latBand)
    }

    /**
     * Works on the magnitude only; the DMS callers append the hemisphere, which carries the sign.
     */
    fun formatDms(coordinate: Double): String {
        // Whole tenths of a second, so rounding carries into minutes and degrees.
        val totalTenths = (abs(coordinate) * 36000.0).roundToInt()
        // Integer division keeps whole degrees. For example, 10.999999 gives 395999.964, which
        // rounds to 396000 tenths, so the result is 11 degrees, 0 minutes and 0.0 seconds rather
        // than 60 seconds.
        val degrees = (totalTenths / 36000).toDouble()
        var result = degrees.roundToInt().toString() + "°"
        // Example: 12.5 gives 450000 tenths, minutes 30 and seconds 0.
        val minutes = ((totalTenths / 600) % 60).toDouble()
        result += NumberFormatter.zeroPadded().formatValue(locale, minutes.roundToInt().toDouble()) + "\'"
        // The seconds keep one decimal and are rounded before the split, so they stay below 60.
        return result + NumberFormatter.twoDigitOneDecimal().formatValue(locale, (totalTenths % 600) / 10.0) + "\""
    }

    fun separatorFor(outputFormat: OutputFormat): String = when (outputFormat) {
        OutputFormat.ACCESSIBILITY_LABEL -> ", "
        else -> " "
    }
}
