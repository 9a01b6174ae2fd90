/*
 * Reports a stored percentage unchanged as a ConvertedValue in SimpleUnit.PERCENT, with the base
 * formatter fixed to METRIC. The Int setter widens its value to Double, and each setter calls
 * invalidate().
 */
package app.units.format

import android.content.Context
import units.ConvertedValue
import units.SimpleUnit
import units.UnitSystem
import java.util.Locale

class PercentFormatter(context: Context, locale: Locale) : BaseFormatter(context, locale, UnitSystem.METRIC) {
    private var percentage: Double = 0.0

    override fun measure(): ConvertedValue = ConvertedValue(percentage, SimpleUnit.PERCENT)

    fun setPercentage(value: Double): PercentFormatter {
        percentage = value
        invalidate()
        return this
    }

    fun setPercentage(value: Int): PercentFormatter = setPercentage(value.toDouble())
}
