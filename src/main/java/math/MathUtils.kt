package math

import kotlin.math.roundToInt

object MathUtils {
    @JvmStatic
    fun round(value: Float): Int = value.roundToInt()

    @JvmStatic
    fun roundToInt(value: Double): Int = value.roundToInt()

    /** Heart rates are shown in whole beats per minute. */
    @JvmStatic
    fun roundHeartrate(value: Double): Int = value.roundToInt()

    /** A share in percent, rounded and kept within 0..100 (NaN gives 0). */
    @JvmStatic
    fun clampPercentage(percent: Double): Int = if (percent.isNaN()) 0 else percent.roundToInt().coerceIn(0, 100)

    /** The angle in degrees within [0, 360). */
    @JvmStatic
    fun normalizeAngle(degrees: Double): Double = ((degrees % 360.0) + 360.0) % 360.0
}
