/*
 * Keeps an area in square kilometres and converts it in measure() to the unit the unit system
 * selects. Square-metre input is first reduced to square kilometres through UnitFactory.
 */
package app.units.format

import android.content.Context
import app.time.UnitFactory
import units.AreaUnit
import units.ConvertedValue
import units.UnitSystem
import java.util.Locale

class AreaFormatter(context: Context, locale: Locale, unitSystem: UnitSystem) : BaseFormatter(context, locale, unitSystem) {
    private var areaKilometers: Double = 0.0

    /**
     * Only METRIC itself selects square kilometres; every other UnitSystem value converts to
     * square miles.
     */
    override fun measure(): ConvertedValue =
        (if (unitSystem === UnitSystem.METRIC) AreaUnit.SQUARE_KILOMETER else AreaUnit.SQUARE_MILE).convert(areaKilometers)

    fun setAreaKilometers(valueInSquareKilometers: Double): AreaFormatter {
        areaKilometers = valueInSquareKilometers
        invalidate()
        return this
    }

    fun setAreaMeters(valueInSquareMeters: Double): AreaFormatter =
        setAreaKilometers(UnitFactory.area().squareMetersToSquareKilometers(valueInSquareMeters))
}
