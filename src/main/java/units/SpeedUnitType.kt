/*
 * Chooses a speed unit per unit system and converts km/h into it. SpeedUnitType maps IMPERIAL to
 * the mile unit and every other system, DEFAULT included, to the kilometre unit. SpeedUnit divides
 * by the unit's length in kilometres, and pace units then invert the result to minutes per unit.
 */
package units

import app.duration.NumberFormatter

/** Speed as distance per hour (STANDARD) or as minutes per distance (PACE). */
enum class SpeedUnitType(private val metric: SpeedUnit, private val imperial: SpeedUnit) {
    STANDARD(SpeedUnit.KILOMETERS_PER_HOUR, SpeedUnit.MILES_PER_HOUR),
    PACE(SpeedUnit.MINUTES_PER_KILOMETER, SpeedUnit.MINUTES_PER_MILE);

    fun unitFor(system: UnitSystem): SpeedUnit = if (system == UnitSystem.IMPERIAL) imperial else metric
}

enum class SpeedUnit(override val symbol: String, private val kilometers: Double, private val pace: Boolean) : MeasureUnit {
    KILOMETERS_PER_HOUR("km/h", 1.0, false),
    MILES_PER_HOUR("mph", 1.609344, false),
    MINUTES_PER_KILOMETER("min/km", 1.0, true),
    MINUTES_PER_MILE("min/mi", 1.609344, true);

    /** Pace reads as m:ss. */
    override fun numberFormatter(value: Double): NumberFormatter =
        if (pace) NumberFormatter.hoursMinutes() else NumberFormatter.groupedOneDecimal()

    /** A pace at standstill is 0. */
    fun convert(kilometersPerHour: Double): ConvertedValue {
        val perHour = kilometersPerHour / kilometers
        // For example, 12 km/h gives 60/12 = 5.0 min/km. In miles it is 12/1.609344 ≈ 7.46 mph,
        // which gives ≈ 8.05 min/mi. A speed of zero or below gives a pace of 0.
        return ConvertedValue(if (!pace) perHour else if (perHour > 0.0) 60.0 / perHour else 0.0, this)
    }
}
