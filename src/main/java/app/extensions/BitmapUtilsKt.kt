/*
 * Averages red, green and blue separately over every pixel and packs the means into one opaque
 * color, so alpha is ignored.
 */
package app.extensions

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Average color over all pixels of this bitmap.
 */
val Bitmap.averageColor: Int
    get() {
        // Sums are Long because adding up to 255 per pixel over a large bitmap could overflow an
        // Int.
        var r = 0L
        var g = 0L
        var b = 0L

        for (y in 0 until this.height) {
            for (x in 0 until this.width) {
                val color = this.getPixel(x, y)

                r += Color.red(color)
                g += Color.green(color)
                b += Color.blue(color)
            }
        }

        // Integer division truncates: a red sum of 510 over 4 pixels gives 127.
        val total = this.width * this.height
        return Color.rgb((r / total).toInt(), (g / total).toInt(), (b / total).toInt())
    }
