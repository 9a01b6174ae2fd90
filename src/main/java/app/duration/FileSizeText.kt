package app.duration

import android.content.Context
import app.units.UnitStringIds as StringIds
import app.time.UnitFactory
import java.util.Locale

class FileSizeText (

	private val context: Context,
	private val locale: Locale,
	private val bytes: Long

) {

	private var formatter: NumberFormatter =
		NumberFormatter.groupedOneDecimal()

	/**
	 * Empty means not yet computed, so text is formatted once on first read and reused after that.
	 */
	private var cachedText: String = ""


	/**
	 * Set the formatter before reading text; once cached, the text keeps the first formatter's
	 * output.
	 */
	fun setFormatter(value: NumberFormatter) = apply {
		formatter = value
	}

	val text: String get() {
		if (cachedText.isEmpty())
			cachedText = formatBytes(bytes)

		return cachedText
	}

	fun formatBytes(bytes: Long): String {
		// Each step down converts the previous unit, so bytes become kilobytes, then megabytes,
		// then gigabytes, and only the first unit below one is shown.
		val text = if (bytes < UnitFactory.dataSize().bytesOf(1.0)) {
			LocalizedText.create(
				context,
				StringIds.sizeBytes
			).withValue(bytes.toString())
		}
		else {
			val kb = UnitFactory.dataSize().kilobytes(bytes)
			if (kb < UnitFactory.dataSize().kilobytesOf(1.0)) {
				LocalizedText.create(
					context,
					StringIds.sizeKilobytes
				).withValue(formatter.formatValue(locale, kb))
			}
			else {
				val mb = UnitFactory.dataSize().megabytes(kb)
				if (mb < UnitFactory.dataSize().megabytesOf(1.0)) {
					LocalizedText.create(
						context,
						StringIds.sizeMegabytes
					).withValue(formatter.formatValue(locale, mb))
				}
				else {
					LocalizedText.create(
						context,
						StringIds.sizeGigabytes
					).withValue(
						formatter.formatValue(locale, UnitFactory.dataSize().gigabytes(mb))
					)
				}
			}
		}

		return text.string
	}

}
