package app.units.format

import android.content.Context
import app.duration.NumberFormatter
import app.duration.OutputFormat
import units.ConvertedValue
import units.SimpleUnit
import units.UnitSystem
import java.util.Locale

/**
 * Base of the measurement formatters: a subclass converts its value into the unit of
 * [unitSystem] in [measure] (cached until [invalidate]); the output format is set per use.
 */
abstract class BaseFormatter(
    private val context: Context,
    private val locale: Locale,
    protected val unitSystem: UnitSystem,
) {
    private var measured: ConvertedValue? = null
    private var outputFormat = OutputFormat.STANDARD

    protected abstract fun measure(): ConvertedValue

    /** Drops the cached measurement and the output format; call after changing the value. */
    open fun invalidate() {
        measured = null
        outputFormat = OutputFormat.STANDARD
    }

    protected fun applyFormat(format: OutputFormat) {
        outputFormat = format
    }

    private fun value(): ConvertedValue = measured ?: measure().also { measured = it }

    fun numericValue(): Double = value().value()

    fun format(): String = formatUsing(emptyList())

    fun formatUsing(rules: List<SimpleUnit.Rule>): String =
        value().let { it.unit().format(context, locale, outputFormat, it.value(), rules) }

    fun formatWith(number: NumberFormatter): String =
        value().let { it.unit().formatWith(context, locale, outputFormat, number, it.value(), emptyList()) }

    /** The number alone, in the unit's usual precision. */
    fun formatValue(): String = value().let { it.unit().formatWith(context, locale, OutputFormat.VALUE_ONLY, it.unit().numberFormatter(it.value()), it.value(), emptyList()) }
}
