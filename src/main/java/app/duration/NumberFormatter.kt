/*
 * Turns a Double into locale-aware text through one abstract method with three strategies: a
 * DecimalFormat pattern built from digit counts, a String.format pattern, and fractional hours
 * shown as hours and minutes. Companion factories hand out preset instances.
 */
package app.duration

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

abstract class NumberFormatter {

	abstract fun formatValue(locale: Locale, value: Double): String

	class DigitPatternFormatter(
		private val minDigits: Int,
		private val minDecimalDigits: Int,
		private val maxDecimalDigits: Int) : NumberFormatter() {

		/**
		 * The integer part is a # plus minDigits zeros, then, when decimals are allowed, a point,
		 * minDecimalDigits zeros and the remaining optional #s; for 2, 1, 1 the pattern is #00.0,
		 * so 3.14 prints as 03.1.
		 */
		override fun formatValue(locale: Locale, value: Double): String {
			var positivePattern =
				appendRepeated("#", "0", minDigits)
			if (maxDecimalDigits > 0) {
				positivePattern = concat(positivePattern, ".")
				positivePattern = appendRepeated(
					positivePattern, "0", minDecimalDigits)
				positivePattern = appendRepeated(positivePattern, "#",
					maxDecimalDigits - minDecimalDigits)
			}

			val symbols =
				DecimalFormatSymbols.getInstance(locale)
			val df = DecimalFormat(positivePattern, symbols)

			return df.format(value)
		}

		fun appendRepeated(origin: String,
			valueToAppend: String, count: Int): String {
			var origin = origin

			for (i in 0 until count) {
				origin = concat(origin, valueToAppend)
			}
			return origin
		}

		fun concat(origin: String, valueToAppend: String):
			String {
			return origin + valueToAppend
		}
	}

	open class PatternFormatter (
		val valueFormat: String) : NumberFormatter() {
		override fun formatValue(locale: Locale, value: Double): String {
			return locale.run {
				java.lang.String.format(
					locale,
					valueFormat,
					value
				)
			}
		}
	}

	class HoursMinutesFormatter (

	) :
		PatternFormatter("%01d:%02d") {

		override fun formatValue(locale: Locale, value: Double): String {
			// The value is read as hours: 1.5 gives 1 and 30, while 1.999 rounds to 60 minutes,
			// which the step below carries into 2:00.
			var hours = if (value == 0.0) 0 else value.toInt()
			var minutes = if (value == 0.0) 0 else ((value -
				hours) * 60.0f).roundToInt()

			// rounding can carry a full hour into the minutes
			if (minutes >= 60) {
				hours++
				minutes = 0
			}

			return java.lang.String.format(locale, valueFormat, hours, minutes)
		}
	}

	companion object {
		@JvmStatic
		fun withDigits(
			minDigits: Int,
			maxDigits: Int): NumberFormatter {
			// Integer digits are fixed at one and the arguments set the decimal range, so
			// withDigits(1, 3) builds the pattern #0.0##.
			return DigitPatternFormatter(1,
				minDigits, maxDigits)
		}

		@JvmStatic
		fun groupedOneDecimal(): NumberFormatter {
			return fromPattern("%,.1f")
		}

		@JvmStatic
		fun groupedTwoDecimals(): NumberFormatter {
			return fromPattern("%,.2f")
		}

		@JvmStatic
		fun groupedWhole(): NumberFormatter {
			return fromPattern("%,.0f")
		}

		@JvmStatic
		fun zeroPadded(): NumberFormatter {
			// Width two with zero padding and no decimals, so 5.0 prints as 05.
			return fromPattern("%02.0f")
		}

		@JvmStatic
		fun twoDigitOneDecimal(): NumberFormatter {
			return DigitPatternFormatter(
				2, 1, 1)
		}

		@JvmStatic
		fun hoursMinutes(): NumberFormatter {
			return HoursMinutesFormatter()
		}

		fun fromPattern(valueFormat: String): NumberFormatter {
			return PatternFormatter(valueFormat)
		}
	}

}
