/*
 * Reports a stored angle unchanged as a ConvertedValue in SimpleUnit.DEGREES, with the base
 * formatter fixed to METRIC because nothing is converted. Each setter calls invalidate() and
 * returns this for chaining.
 */
package app.units.format

import android.content.Context
import units.ConvertedValue
import units.SimpleUnit
import units.UnitSystem
import java.util.Locale

class AngleFormatter(context: Context, locale: Locale) : BaseFormatter(context, locale, UnitSystem.METRIC) {
    private var degrees: Double = 0.0

    override fun measure(): ConvertedValue = ConvertedValue(degrees, SimpleUnit.DEGREES)

    fun setDegrees(value: Double): AngleFormatter {
        degrees = value
        invalidate()
        return this
    }

    fun setDegrees(value: Int): AngleFormatter = setDegrees(value.toDouble())
}
