/*
 * Computes relative luminance of colors and the contrast ratio between two colors, which is built
 * on the luminance of both.
 */
package app.extensions

import android.graphics.Color
import androidx.annotation.ColorInt
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * The larger luminance is always the numerator, so the result is at least 1 whichever color is the
 * receiver: black against white gives (1 + 0.05) / (0 + 0.05) = 21.
 */
fun Int.getContrastRatio(@ColorInt color: Int): Double {
    val d1 = getRelativeLuminance(this)
    val d2 = getRelativeLuminance(color)

    return ((max(d1, d2)) + 0.05) / (min(d1, d2) + 0.05)
}

/**
 * Scales each channel to 0..1, linearises it (small values linearly, the rest by the 2.4 power
 * curve), then weights green most; white gives 1.0 and black 0.0.
 */
fun getRelativeLuminance(@ColorInt color: Int): Double {
    val sRGB_R = Color.red(color) / 255.0
    val sRGB_G = Color.green(color) / 255.0
    val sRGB_B = Color.blue(color) / 255.0

    val R = if (sRGB_R <= 0.03928) sRGB_R / 12.92 else ((sRGB_R + 0.055) / 1.055).pow(2.4)
    val G = if (sRGB_G <= 0.03928) sRGB_G / 12.92 else ((sRGB_G + 0.055) / 1.055).pow(2.4)
    val B = if (sRGB_B <= 0.03928) sRGB_B / 12.92 else ((sRGB_B + 0.055) / 1.055).pow(2.4)

    return (0.2126 * R) + (0.7152 * G) + (0.0722 * B)
}
