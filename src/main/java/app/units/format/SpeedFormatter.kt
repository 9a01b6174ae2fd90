/*
 * Keeps a speed in kilometres per hour, converting metres-per-second input through UnitFactory. In
 * measure() it converts the speed with the unit that the speed type picks for the unit system.
 */
package app.units.format

import android.content.Context
import app.time.UnitFactory
import units.ConvertedValue
import units.SpeedUnitType
import units.UnitSystem
import java.util.Locale

class SpeedFormatter(context: Context, locale: Locale, unitSystem: UnitSystem) : BaseFormatter(context, locale, unitSystem) {
    private var speedKilometersPerHour: Double = 0.0
    private var speedType = SpeedUnitType.STANDARD

    /**
     * Each new speed falls back to the STANDARD type, so setSpeedType must be called after the
     * setSpeed* call it applies to.
     */
    override fun invalidate() {
        super.invalidate()
        speedType = SpeedUnitType.STANDARD
    }

    override fun measure(): ConvertedValue = speedType.unitFor(unitSystem).convert(speedKilometersPerHour)

    fun setSpeedKilometersPerHour(valueInKilometersPerHour: Double): SpeedFormatter {
        speedKilometersPerHour = valueInKilometersPerHour
        invalidate()
        return this
    }

    fun setSpeedKilometersPerHour(valueInKilometersPerHour: Int): SpeedFormatter =
        setSpeedKilometersPerHour(valueInKilometersPerHour.toDouble())

    fun setSpeedMetersPerSecond(valueInMetersPerSecond: Double): SpeedFormatter =
        setSpeedKilometersPerHour(UnitFactory.speed().metersPerSecondToKilometersPerHour(valueInMetersPerSecond))

    fun setSpeedType(type: SpeedUnitType): SpeedFormatter {
        speedType = type
        return this
    }
}
