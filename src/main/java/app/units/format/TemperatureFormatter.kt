/*
 * Keeps a temperature and converts it in measure() to Celsius or Fahrenheit depending on the unit
 * system. formatTemperature inserts the base formatter's formatValue() text into the temperature
 * string resource.
 */
package app.units.format

import android.content.Context
import app.duration.ResourceTextBuilder
import app.units.UnitStringIds as StringIds
import units.ConvertedValue
import units.TemperatureUnit
import units.UnitSystem
import java.util.Locale

class TemperatureFormatter(context: Context, locale: Locale, unitSystem: UnitSystem) : BaseFormatter(context, locale, unitSystem) {
    /**
     * Kept in this class for the resource lookup in formatTemperature.
     */
    private val context: Context = context
    private var temperature: Double = 0.0

    /**
     * Only METRIC itself gives Celsius; every other UnitSystem value gives Fahrenheit.
     */
    override fun measure(): ConvertedValue =
        (if (unitSystem === UnitSystem.METRIC) TemperatureUnit.DEGREE_CELSIUS else TemperatureUnit.DEGREE_FAHRENHEIT).convert(temperature)

    fun formatTemperature(): String =
        ResourceTextBuilder
            .createWithResource(context, StringIds.format_temperature)
            .withValue(formatValue())
            .getText()

    /** The symbol of the unit shown, °C or °F. */
    fun unitLabel(): String = measure().unit().symbol

    fun setTemperature(value: Double): TemperatureFormatter {
        temperature = value
        invalidate()
        return this
    }

    fun setTemperature(value: Int): TemperatureFormatter = setTemperature(value.toDouble())
}
