/*
 * Formats altitudes, ascent/descent, rainfall depth and snow depth by driving one shared
 * DistanceFormatter through a fixed chain in each method. Each chain runs a setDistance* call
 * first, then setFormatType, then an optional setFormat, then a final call: format, formatWith,
 * measure or numericValue. The setDistance* call must come first. It runs invalidate, which resets
 * the format type to SCALED_DISTANCE and the precision to NaN. The inner formatter is reused, so
 * each call overwrites the state left by the previous one.
 */
package app.units.format

import android.content.Context
import app.duration.NumberFormatter
import app.duration.OutputFormat
import units.ConvertedValue
import units.UnitFormat
import units.UnitSystem
import java.util.Locale

class AltitudeFormatter(context: Context, locale: Locale, unitSystem: UnitSystem) {
    private val distance = DistanceFormatter(context, locale, unitSystem)

    fun format(meters: Double, format: OutputFormat = OutputFormat.STANDARD): String =
        distance.setDistanceMeters(meters).setFormatType(UnitFormat.ALTITUDE).setFormat(format).format()
    fun formatAscentDescent(meters: Double): String = distance.setDistanceMeters(meters).setFormatType(UnitFormat.ASCENT_DESCENT).format()
    fun measureAltitude(meters: Double): ConvertedValue = distance.setDistanceMeters(meters).setFormatType(UnitFormat.ALTITUDE).measure()
    fun formatMeters(meters: Double): String = format(meters)
    fun formatWholeMeters(meters: Int): String = format(meters.toDouble())

    fun formatRainfall(millimeters: Double): String =
        distance.setDistanceMillimeters(millimeters).setFormatType(UnitFormat.DEPTH_OF_RAINFALL).formatWith(NumberFormatter.groupedWhole())

    /**
     * Passes 0.0 because UNIT_ONLY asks only for the unit text of the rainfall format, so the
     * amount does not matter.
     */
    fun formatRainfallUnit(): String =
        distance.setDistanceMillimeters(0.0).setFormatType(UnitFormat.DEPTH_OF_RAINFALL).setFormat(OutputFormat.UNIT_ONLY).format()

    fun rainfallValue(millimeters: Double): Double =
        distance.setDistanceMillimeters(millimeters).setFormatType(UnitFormat.DEPTH_OF_RAINFALL).numericValue()

    fun formatSnow(centimeters: Double): String =
        distance.setDistanceCentimeters(centimeters).setFormatType(UnitFormat.DEPTH_OF_SNOW).formatWith(NumberFormatter.groupedWhole())

    fun formatSnowWhole(centimeters: Int): String = formatSnow(centimeters.toDouble())
    fun formatSnowUnit(): String =
        distance.setDistanceCentimeters(0.0).setFormatType(UnitFormat.DEPTH_OF_SNOW).setFormat(OutputFormat.UNIT_ONLY).format()

    fun snowValue(centimeters: Double): Double =
        distance.setDistanceCentimeters(centimeters).setFormatType(UnitFormat.DEPTH_OF_SNOW).numericValue()
}
