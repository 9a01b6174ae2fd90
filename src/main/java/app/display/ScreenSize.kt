/*
 * Takes the pixel width and height from a context's display metrics when it is built, and from and
 * create are its only ways of being built, with both giving the same result.
 */
package app.display

import android.content.Context
import android.util.DisplayMetrics

/**
 * Convenience wrapper for retrieving display metrics.
 *
 * @see [DisplayMetrics.heightPixels]
 * @see [DisplayMetrics.widthPixels]
 */
class ScreenSize private constructor(metrics: DisplayMetrics) {

    val width: Int = metrics.widthPixels

    val height: Int = metrics.heightPixels

    companion object {

        @JvmStatic
        fun from(context: Context): ScreenSize {
            val metrics = context.resources.displayMetrics
            return ScreenSize(metrics)
        }

        @JvmStatic
        fun create(context: Context): ScreenSize = from(context)
    }
}
