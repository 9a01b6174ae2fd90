/*
 * Forwards day, hour, minute and millisecond amounts to the matching
 * app.duration.DurationFormatter factory with the stored context and locale. The class holds no
 * other state.
 */
package app.units.format

import android.content.Context
import app.duration.DurationFormatter as DurationText
import java.util.Locale

class DurationFormatter(private val context: Context, private val locale: Locale) {
    fun measureDays(days: Double): DurationText = DurationText.forDays(context, locale, days)
    fun measureHours(hours: Double): DurationText = DurationText.forHours(context, locale, hours)
    fun measureMillis(millis: Long): DurationText = DurationText.forMillis(context, locale, millis)
    fun measureMinutes(minutes: Double): DurationText = DurationText.forMinutes(context, locale, minutes)
}
