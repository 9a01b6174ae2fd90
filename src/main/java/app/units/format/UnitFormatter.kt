package app.units.format

import android.content.Context
import app.duration.NumberFormatter
import app.duration.OutputFormat
import units.ConvertedValue
import units.SimpleUnit
import units.UnitSystem
import java.util.Locale

/**
 * Base class for formatter classes that are specific to the measurement system.
 * [unitSystem] defines which unit is used for the display
 *
 */
abstract class UnitFormatter(val context: Context, val locale: Locale, unitSystem: UnitSystem) {

    /**
     * Resolved once against [locale] at construction; the constructor argument itself is not kept.
     */
    val unitSystem: UnitSystem = unitSystem.resolve(locale)

    /**
     * The output format used by the formatting methods of this instance.
     */
    var format: OutputFormat = OutputFormat.STANDARD

    /**
     * Open so subclasses can reset their own state as well; the base only restores STANDARD.
     */
    open fun resetFormat() {
        format = OutputFormat.STANDARD
    }

    /**
     * Return the converted value to be formatted.
     */
    abstract fun convertedValue(): ConvertedValue

    /**
     * Get the numeric value of the converted value.
     */
    fun numericValue(): Double = convertedValue().value()

    /**
     * Format the default system value to a string, using the [unitSystem] of this formatter.
     *
     * @return Formatted string
     */
    fun formatted(): String = formatted(emptyList<SimpleUnit.Rule>())

    /**
     * Format the default system value to a string, using the [unitSystem] of this formatter.
     *
     * @param conversionRules Conversion rules from the RuleSet or an empty list if default conversion rules should be used
     * @return Formatted string
     */
    fun formatted(conversionRules: List<SimpleUnit.Rule>): String {
        // Read once so that the unit and the value come from the same ConvertedValue instance.
        val convertedValue = convertedValue()
        return convertedValue
            .unit()
            .format(context, locale, format, convertedValue.value(), conversionRules)
    }

    /**
     * Format the default system value to a string, using the [unitSystem] of this formatter and the given value format.
     *
     * @param value The value format to be used
     * @return Formatted string
     */
    fun formattedWith(value: NumberFormatter): String = formattedWith(value, emptyList<SimpleUnit.Rule>())

    /**
     * Format the default system value to a string, using the [unitSystem] of this formatter and the given value format.
     *
     * @param value The value format to be used
     * @param conversionRules The conversion rules for the format
     * @return Formatted string
     */
    fun formattedWith(value: NumberFormatter, conversionRules: List<SimpleUnit.Rule>): String {
        // Uses this instance's [format], with the number style taken from [value] instead.
        val convertedValue = convertedValue()
        return convertedValue
            .unit()
            .formatWith(context, locale, format, value, convertedValue.value(), conversionRules)
    }

    /**
     * Format the default system value to a string, using the [unitSystem] of this formatter and the provided [outputFormat]
     *
     * @param outputFormat Output format of the formatted string
     * @return Formatted string
     */
    fun formattedAs(outputFormat: OutputFormat): String {
        // Ignores the [format] property and passes no conversion rules; only [outputFormat]
        // decides the output.
        val convertedValue = convertedValue()
        return convertedValue
            .unit()
            .formatOutput(context, locale, outputFormat, convertedValue.value())
    }

    /**
     * Return the formatted value without any unit.
     *
     * @return The formatted value without the unit
     */
    fun valueOnly(): String = formattedAs(OutputFormat.VALUE_ONLY)

    /**
     * Return the formatted value with a hyphen instead of any value.
     *
     * @return The unit with a hyphen instead of the value
     */
    fun hyphenWithUnit(): String = formattedAs(OutputFormat.NO_VALUE_HYPHEN_WITH_UNIT)

    /**
     * Return the unit without any value.
     *
     * @return The unit without a value
     */
    fun unitOnly(): String = formattedAs(OutputFormat.UNIT_ONLY)
}
