/*
 * Context shortcuts for the DimensionUtils dp-to-pixel conversions.
 */
package display

import android.content.Context
import app.display.DimensionUtils

fun Context.dpToPixels(dp: Float): Float = DimensionUtils.dpToPixels(this, dp)

fun Context.dpToPixelSize(dp: Float): Int = DimensionUtils.dpToPixelSize(this, dp)
