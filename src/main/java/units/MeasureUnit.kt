/*
 * Sets the formatting shared by all units. format picks a number formatter for the value.
 * formatWith renders the number and places the symbol or spoken name according to OutputFormat.
 * formatOutput calls format with no grammar rules. ConvertedValue pairs a converted number with
 * its unit.
 */
package units

import android.content.Context
import app.duration.NumberFormatter
import app.duration.OutputFormat
import java.util.Locale

/** A unit a [ConvertedValue] is shown in. */
interface MeasureUnit {
    val symbol: String

    /** Text between value and symbol. */
    val separator: String get() = " "

    /**
     * The default is whole numbers with grouping. Units override this per value, as LengthUnit
     * does by magnitude.
     */
    fun numberFormatter(value: Double): NumberFormatter = NumberFormatter.groupedWhole()

    /** The unit's name for screen readers. */
    fun spokenName(context: Context, locale: Locale, rules: List<SimpleUnit.Rule>): String = symbol

    fun format(context: Context, locale: Locale, format: OutputFormat, value: Double, rules: List<SimpleUnit.Rule>): String =
        formatWith(context, locale, format, numberFormatter(value), value, rules)

    fun formatWith(
        context: Context, locale: Locale, format: OutputFormat, number: NumberFormatter, value: Double, rules: List<SimpleUnit.Rule>,
    ): String {
        val text = number.formatValue(locale, value)
        // Any OutputFormat not named below falls back to value, separator and symbol, for example
        // "12 km", or "20°" for units with an empty separator.
        return when (format) {
            OutputFormat.VALUE_ONLY -> text
            OutputFormat.UNIT_ONLY -> symbol
            OutputFormat.NO_VALUE_HYPHEN_WITH_UNIT -> "-$separator$symbol"
            // The accessibility label always uses one space rather than separator, and spokenName
            // may apply the rules, such as the German plural ending.
            OutputFormat.ACCESSIBILITY_LABEL -> "$text ${spokenName(context, locale, rules)}"
            else -> "$text$separator$symbol"
        }
    }

    fun formatOutput(context: Context, locale: Locale, format: OutputFormat, value: Double): String =
        format(context, locale, format, value, emptyList())
}

/** A value and the unit it is expressed in. */
class ConvertedValue(private val value: Double, private val unit: MeasureUnit) {
    fun value(): Double = value
    fun unit(): MeasureUnit = unit
    /**
     * This prints the raw double, not the formatted text.
     */
    override fun toString(): String = "$value ${unit.symbol}"
}
