package app.extensions

import java.math.BigDecimal
import kotlin.math.roundToLong

fun Double.roundTo(places: Int) = if (isInfinite() || isNaN()) {
	this
} else {
	// BigDecimal.valueOf(this) uses the decimal string form of the value, so a value written
	// as a half rounds up.
	BigDecimal.valueOf(this).setScale(places, BigDecimal.ROUND_HALF_UP).toDouble()
}

/**
 * Infinite and NaN input yield -1 instead of throwing.
 */
fun Double.roundToLong() = if (isInfinite() || isNaN()) {
	-1L
} else {
	// Resolves to kotlin.math.roundToLong through the explicit import
	roundToLong()
}
