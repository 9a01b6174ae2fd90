package app.time

/**
 * Utilities for interpreting, converting and formatting temperature values.
 */
class TemperatureUnits2 {
    /**
     * Converts temperature, in degrees Celsius, to Fahrenheit.
     *
     * @param degreeCelsius Degrees C.
     * @return Degrees F.
     */
    fun celsiusToFahrenheit(degreeCelsius: Double): Double {
        // Multiplying by 1.8 is the same as 9/5, so 100 C gives 212 F.
        return degreeCelsius * 1.8 + 32
    }
}
