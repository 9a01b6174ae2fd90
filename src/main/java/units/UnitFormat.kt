package units

import units.LengthUnit.*

/** Kinds of lengths and the units they are shown in per system. */
enum class UnitFormat(private val metric: LengthScale, private val imperial: LengthScale) {
    SCALED_DISTANCE(LengthScale(METER, KILOMETER, 1000.0), LengthScale(FOOT, MILE, 304.8)),
    LONG_DISTANCE(LengthScale(KILOMETER), LengthScale(MILE)),
    ALTITUDE(LengthScale(METER), LengthScale(FOOT)),
    ASCENT_DESCENT(LengthScale(METER), LengthScale(FOOT)),
    DEPTH_OF_SNOW(LengthScale(CENTIMETER), LengthScale(INCH)),
    DEPTH_OF_RAINFALL(LengthScale(MILLIMETER), LengthScale(INCH));

    fun scaleFor(system: UnitSystem): LengthScale = if (system == UnitSystem.IMPERIAL) imperial else metric

    /** Distances are given in meters. */
    fun unit(): LengthUnit = METER
}
