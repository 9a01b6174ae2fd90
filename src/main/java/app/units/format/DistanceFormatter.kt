/*
 * Holds a length in metres and turns it into text or a ConvertedValue in the configured unit
 * system. Callers chain one setDistance* call, which converts its input to metres and runs
 * invalidate. Optional setFormatType, setFormat and setPrecision calls follow, then a final
 * format, formatWith, formatUsing or measure call from BaseFormatter. invalidate resets the format
 * type and the precision, so those setters take effect only when they come after the distance is
 * set.
 */
package app.units.format

import android.content.Context
import app.duration.NumberFormatter
import app.duration.OutputFormat
import app.duration.ResourceTextBuilder
import app.units.UnitStringIds as StringIds
import app.time.UnitFactory
import units.ConvertedValue
import units.SimpleUnit
import units.UnitFormat
import units.UnitSystem
import java.util.Locale

class DistanceFormatter(
    private val context: Context,
    private val locale: Locale,
    unitSystem: UnitSystem,
) : BaseFormatter(context, locale, unitSystem) {

    private var distanceMeters: Double = 0.0
    /**
     * Starts at 0.0 and becomes NaN on the first invalidate; measure passes it straight to the
     * scale's convert.
     */
    private var precision: Double = 0.0
    private var formatType = UnitFormat.SCALED_DISTANCE

    /**
     * Runs on every distance change, so a new value never keeps the previous value's format type
     * or precision.
     */
    override fun invalidate() {
        super.invalidate()
        formatType = UnitFormat.SCALED_DISTANCE
        precision = Double.NaN
    }

    fun setFormat(format: OutputFormat): DistanceFormatter {
        applyFormat(format)
        return this
    }

    public override fun measure(): ConvertedValue {
        val scale = formatType.scaleFor(unitSystem)
        // The format type picks a scale for the unit system, the scale rescales the metre value,
        // and convert builds the result in the format type's unit with the stored precision.
        return scale.convert(formatType.unit(), scale.scaleValue(distanceMeters), precision)
    }

    fun setDistanceMeters(valueInMeters: Double): DistanceFormatter {
        distanceMeters = valueInMeters
        invalidate()
        return this
    }

    fun setDistanceCentimeters(valueInCentimeters: Double): DistanceFormatter =
        setDistanceMeters(UnitFactory.length().centimetersToMeters(valueInCentimeters))

    fun setDistanceFeet(valueInFeet: Double): DistanceFormatter =
        setDistanceMeters(UnitFactory.length().feetToMeters(valueInFeet))

    fun setDistanceMiles(valueInMiles: Double): DistanceFormatter =
        setDistanceMeters(UnitFactory.length().milesToMeters(valueInMiles))

    fun setDistanceMillimeters(valueInMillimeters: Double): DistanceFormatter =
        setDistanceMeters(UnitFactory.length().millimetersToMeters(valueInMillimeters))

    fun formatDistance(valueInMeters: Double): String = formatWithRules(valueInMeters)

    fun formatDistanceWithPrecision(valueInMeters: Double, precision: Double): String =
        formatWithRules(valueInMeters, OutputFormat.STANDARD, precision)

    /**
     * Always formats as SCALED_DISTANCE, because setDistanceMeters resets the format type and
     * nothing here sets another. The precision is set after that reset, so it survives.
     */
    fun formatWithRules(
        valueInMeters: Double,
        outputFormat: OutputFormat = OutputFormat.STANDARD,
        precisionUnits: Double = Double.NaN,
        rules: List<SimpleUnit.Rule> = emptyList(),
    ): String =
        setDistanceMeters(valueInMeters).setFormat(outputFormat).setPrecision(precisionUnits).formatUsing(rules)

    fun formatScaled(scaleValueInMeters: Double): String {
        // The threshold applies to the metre input: 4000.0 gets one decimal, while 4000.5 gets
        // whole numbers.
        val formatter = if (scaleValueInMeters > 4000.0) {
            NumberFormatter.Companion.groupedWhole()
        } else {
            NumberFormatter.Companion.groupedOneDecimal()
        }
        return setDistanceMeters(scaleValueInMeters)
            .setFormatType(UnitFormat.SCALED_DISTANCE)
            .formatWith(formatter)
    }

    fun formatWholeDistance(meters: Int): String = formatWithRules(meters.toDouble())

    fun formatRainfall(millimeters: Int): String =
        setDistanceMillimeters(millimeters.toDouble())
            .setFormatType(UnitFormat.DEPTH_OF_RAINFALL)
            .setFormat(OutputFormat.VALUE_ONLY)
            .formatWith(
                if (unitSystem.resolve(locale) === UnitSystem.IMPERIAL) {
                    NumberFormatter.Companion.groupedOneDecimal()
                } else {
                    NumberFormatter.Companion.groupedWhole()
                },
            )

    fun formatLongDistance(meters: Double): String =
        setDistanceMeters(meters).setFormatType(UnitFormat.LONG_DISTANCE).format()

    fun unitLabel(): String {
        val system = unitSystem.resolve(locale)
        // Fills the distance template with an empty value and trims the result, leaving just the
        // unit text.
        return ResourceTextBuilder
            .createWithResource(
                context,
                if (system === UnitSystem.IMPERIAL) StringIds.format_distance_imperial else StringIds.format_distance_metric,
            )
            .withValue("")
            .getText()
            .trim()
    }

    /**
     * Neither this nor setPrecision calls invalidate, which lets both configure a value that is
     * already set.
     */
    fun setFormatType(type: UnitFormat): DistanceFormatter {
        formatType = type
        return this
    }

    fun setPrecision(value: Double): DistanceFormatter {
        precision = value
        return this
    }
}
