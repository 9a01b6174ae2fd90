/*
 * Wraps a byte count in a FileSizeText built with the stored context and locale.
 */
package app.units.format

import android.content.Context
import app.duration.FileSizeText
import java.util.Locale

class DataSizeFormatter(private val context: Context, private val locale: Locale) {
    fun measureBytes(bytes: Long): FileSizeText = FileSizeText(context, locale, bytes)
}
