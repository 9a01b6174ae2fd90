/*
 * Converts an area given in square kilometres by dividing by the unit's size in square kilometres.
 * For example, 10 km² gives about 3.86 mi².
 */
package units

import app.duration.NumberFormatter

enum class AreaUnit(override val symbol: String, private val squareKilometers: Double) : MeasureUnit {
    SQUARE_KILOMETER("km²", 1.0), SQUARE_MILE("mi²", 2.589988110336);

    override fun numberFormatter(value: Double): NumberFormatter = NumberFormatter.groupedOneDecimal()

    fun convert(areaSquareKilometers: Double): ConvertedValue = ConvertedValue(areaSquareKilometers / squareKilometers, this)
}
