/*
 * Delegates date creation, month abbreviations and parsing to DateTimeText with the stored
 * context. Both parse entry points share one zone-aware path, where a null zone is passed on
 * unchanged.
 */
package app.units.format

import android.content.Context
import app.duration.DateTimeText
import java.text.DateFormatSymbols

class DateFormatter(private val context: Context) {
    fun dateFromMillis(millis: Long): DateTimeText = DateTimeText.create(context, millis)
    fun formatMonth(month: Int): String = DateTimeText.monthAbbreviation(month)
    /**
     * Reads the default-locale month names with a zero-based index, so January is 0; an index past
     * the end of the array throws.
     */
    fun getMonthName(month: Int): String = DateFormatSymbols().months[month]
    fun parseDate(formattedDate: String): DateTimeText = parseDateWithZone(formattedDate)
    fun parse(formattedDate: String, timeZone: String?): DateTimeText = parseDateWithZone(formattedDate, timeZone)
    fun parseDateWithZone(formattedDate: String, timeZone: String? = null): DateTimeText =
        DateTimeText.parse(context, formattedDate, timeZone)
}
