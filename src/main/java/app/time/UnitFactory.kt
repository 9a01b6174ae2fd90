/*
 * Hands out converter objects by category. Each call builds a fresh instance, and the converters
 * shown have no fields, so callers can create them freely.
 */
package app.time

import kotlin.jvm.JvmStatic

/** A utility class to provide unit conversions. */
object UnitFactory {
    @JvmStatic
    fun area(): AreaUnits {
        return AreaUnits()
    }

    @JvmStatic
    fun dataSize(): DataSizeUnits {
        return DataSizeUnits()
    }

    @JvmStatic
    fun length(): LengthUnits {
        return LengthUnits()
    }

    @JvmStatic
    fun speed(): SpeedUnits {
        return SpeedUnits()
    }

    @JvmStatic
    fun temperature(): TemperatureUnits2 {
        return TemperatureUnits2()
    }

    @JvmStatic
    fun time(): TimeUnits {
        return TimeUnits()
    }
}
