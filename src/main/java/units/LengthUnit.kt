package units

import android.content.Context
import app.duration.NumberFormatter
import app.units.UnitStringIds
import java.util.Locale

enum class LengthUnit(val meters: Double, override val symbol: String, private val nameId: Int = 0) : MeasureUnit {
    MILLIMETER(0.001, "mm"),
    CENTIMETER(0.01, "cm"),
    METER(1.0, "m", UnitStringIds.METERS_UNIT),
    KILOMETER(1000.0, "km", UnitStringIds.KILOMETERS_UNIT),
    INCH(0.0254, "in"),
    FOOT(0.3048, "ft", UnitStringIds.FEET_UNIT),
    MILE(1609.344, "mi", UnitStringIds.MILES_UNIT);

    override fun numberFormatter(value: Double): NumberFormatter = when {
        this == INCH -> NumberFormatter.groupedOneDecimal()
        this != KILOMETER && this != MILE -> NumberFormatter.groupedWhole()
        Math.abs(value) < 10 -> NumberFormatter.groupedTwoDecimals()
        Math.abs(value) < 100 -> NumberFormatter.groupedOneDecimal()
        else -> NumberFormatter.groupedWhole()
    }

    /** German needs the dative after "in" (in 5 Kilometern). */
    override fun spokenName(context: Context, locale: Locale, rules: List<SimpleUnit.Rule>): String {
        val name = if (nameId != 0) context.getString(nameId) else symbol
        val flexed = SimpleUnit.Rule.FLEXED_FORM_FOR_DISTANCES_IN_GERMAN in rules && locale.language == "de"
        return if (flexed && name.endsWith("er")) name + "n" else name
    }
}

/** Shows lengths in [small] units, switching to [large] at [switchAtMeters]. */
class LengthScale(private val small: LengthUnit, private val large: LengthUnit? = null, private val switchAtMeters: Double = 0.0) {
    /** The scale takes meters as they are. */
    fun scaleValue(meters: Double): Double = meters

    /** [value] given in [unit], rounded to [precision] of that unit unless NaN, in the unit this scale shows it in. */
    fun convert(unit: LengthUnit, value: Double, precision: Double): ConvertedValue {
        val rounded = if (precision.isNaN() || precision <= 0.0) value else Math.round(value / precision) * precision
        val meters = rounded * unit.meters
        val target = if (large != null && Math.abs(meters) >= switchAtMeters) large else small
        return ConvertedValue(meters / target.meters, target)
    }
}
