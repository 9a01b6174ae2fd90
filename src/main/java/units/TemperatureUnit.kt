/*
 * Celsius passes through unchanged, while Fahrenheit goes through UnitFactory's temperature
 * converter. Both symbols sit directly against the value.
 */
package units

import app.time.UnitFactory

enum class TemperatureUnit(override val symbol: String) : MeasureUnit {
    DEGREE_CELSIUS("°C"), DEGREE_FAHRENHEIT("°F");

    override val separator: String get() = ""

    fun convert(celsius: Double): ConvertedValue =
        ConvertedValue(if (this == DEGREE_CELSIUS) celsius else UnitFactory.temperature().celsiusToFahrenheit(celsius), this)
}
