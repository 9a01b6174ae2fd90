package app.duration

import android.content.Context
import android.text.format.DateUtils
import app.units.UnitStringIds as StringIds
import app.time.UnitFactory
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Formatter
import java.util.Locale
import java.util.TimeZone

class DateTimeText private constructor(

	private val context: Context,
	val millis : Long

) {

	fun formatDefault() = formatWithZone()

	fun formatWithFlags(flags: Int) = formatWithZone(flags = flags)

	fun format(flags: Int) = formatWithFlags(flags)

	fun formatDateTime(flags: Int) = formatWithFlags(flags)

	fun formatWithZone(
		flags: Int = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NUMERIC_DATE,
		timeZone: String? = null) : String {
		return if (timeZone == null)
			DateUtils.formatDateTime(this.context, this.millis, flags)
		else {
			// A zone is given, so formatDateRange with equal start and end formats the single
			// instant in that zone.
			val formatter = Formatter(StringBuilder(50),
				Locale.getDefault())

			formatter.let {
				DateUtils.formatDateRange(context, it, millis, millis,
					flags, timeZone).toString()
			}
		}
	}

	/**
	 *
	 * Uses the calendar time object to find the delta between now and the
	 * time object that was supplied with this instance. Up to 60 days the
	 * relative value in days, hours or minutes is returned; older values
	 * fall back to the full date and time.
	 *
	 * @return the date and time, or the elapsed days, hours or minutes.
	 */
	fun elapsedText(): String {
		// A millis value in the future gives a negative delta, so every field is at most zero and
		// the just-now text is returned.
		val delta = Calendar.getInstance().timeInMillis - millis
		val elapsed = UnitFactory.time().millisToMinutes(delta).toInt()

		// 1440 minutes make a day; for example, 3000 minutes give 2 days, 2 hours and 0 minutes,
		// and only the largest nonzero unit is shown.
		val days = (elapsed / (1440.0f)).toInt()
		val hours = (elapsed / 60.0f).toInt() % 24
		val minutes =  elapsed % 60
		return when {
			// Beyond 60 days the relative text stops and the full date with time and year is shown
			// in the default zone.
			days > 60 -> formatWithZone(
				DateUtils.FORMAT_SHOW_DATE or
						DateUtils.FORMAT_SHOW_TIME or
						DateUtils.FORMAT_SHOW_YEAR or
						DateUtils.FORMAT_NUMERIC_DATE)
			days > 0 -> ResourceTextBuilder.createWithResource(
				context,
				StringIds.elapsedDays
			).withValue(days.toString()).getText()
			hours > 0 -> ResourceTextBuilder.createWithResource(
				context,
				StringIds.elapsedHours
			).withValue(hours.toString()).getText()
			minutes > 0 -> ResourceTextBuilder.createWithResource(
				context,
				StringIds.elapsedMinutes
			).withValue(minutes.toString()).getText()
			else -> ResourceTextBuilder.createWithResource(
				context,
				StringIds.elapsedJustNow
			).getText()
		}
	}

	fun isoTimestamp(): String {
		// The zone is forced to GMT, so the trailing Z matches the clock shown.
		val tf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
		tf.timeZone = TimeZone.getTimeZone("GMT")
		return tf.format(Date(millis))
	}

	fun longDate(): String {
		val tf = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
		return tf.format(Date(millis))
	}

	companion object {

		/**
		 * Parses an ISO date/time text, falling back to a date-only text.
		 *
		 * @param formattedDate The date/time in iso format.
		 * @param timeZone      The time zone in which it was saved, GMT when null.
		 * @return              The parsed time. In case of any exception in
		 * the process, or an empty text, the time is 0.
		 */
		fun parse(context: Context, formattedDate: String?, timeZone: String?): DateTimeText {
			var millis = 0L

			formattedDate?.let {
				// Whitespace and control characters are trimmed only to test for emptiness; the
				// untrimmed text is what gets parsed.
				val trimmedDate = formattedDate.trim { it <= ' ' }

				if (trimmedDate.isNotEmpty()) {
					try {
						val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

						if (timeZone != null)
							sdf.timeZone = TimeZone.getTimeZone(timeZone)
						else
							sdf.timeZone = TimeZone.getTimeZone("GMT")

						// A time-less text fails this pattern and falls through to the date-only
						// parse.
						millis = sdf.parse(formattedDate)?.time ?: 0L
					}
					catch (error: ParseException) {
						// Parse failures never escape; an unreadable text yields time 0.
						millis = parseDateOnly(formattedDate, timeZone)
					}
					catch (nfe: NumberFormatException) {
						millis = parseDateOnly(formattedDate, timeZone)
					}
				}
			}

			return create(context, millis)
		}

		private fun parseDateOnly(dateText: String, timeZone: String?): Long {
			return try {
				val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

				if (timeZone != null)
					sdf.timeZone = TimeZone.getTimeZone(timeZone)
				else
					sdf.timeZone = TimeZone.getTimeZone("GMT")

				val dt = sdf.parse(dateText)
				return dt?.let { it.time } ?: 0L
			}
			catch (error: ParseException) {
				error.printStackTrace()
				0L
			}
			catch (nfe: NumberFormatException) {
				nfe.printStackTrace()
				0L
			}
		}

		fun create(context: Context, millis: Long): DateTimeText {
			return DateTimeText(
					context,
					millis
					)
		}

		fun monthAbbreviation(month: Int): String {
			// The day is set to the first so the lenient calendar cannot roll into the next month.
			val calendar = (Calendar.getInstance().clone()) as Calendar
			calendar.set(Calendar.DAY_OF_MONTH, 1)
			calendar.set(Calendar.MONTH, month)
			val dateFormat = SimpleDateFormat("LLL",
				Locale.getDefault())
			return dateFormat.format(calendar.time)
		}
	}

}
