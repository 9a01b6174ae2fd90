package app.units.format

import android.content.Context
import app.duration.DurationText
import java.util.Locale

/**
 * Each call builds a new DurationText; the formatter has no state.
 */
class DurationFormatter(private val context: Context, private val locale: Locale) {
    fun measureDays(days: Double): DurationText = DurationText.factory.ofDays(context, locale, days)
    fun measureHours(hours: Double): DurationText = DurationText.factory.ofHours(context, locale, hours)
    fun measureMillis(millis: Long): DurationText = DurationText.factory.ofMillis(context, locale, millis)
    fun measureMinutes(minutes: Double): DurationText = DurationText.factory.ofMinutes(context, locale, minutes)
}
