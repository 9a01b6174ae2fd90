/*
 * Turns a byte count into localized size text, choosing bytes, kilobytes, megabytes or gigabytes
 * by comparing against one unit of the next size up and filling the matching string resource.
 * UnitFactory does the unit conversions, a replaceable NumberFormatter renders the non-byte
 * values, and text caches the first result.
 */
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

	private var cachedText: String = ""


	fun setFormatter(value: NumberFormatter) = apply {
		formatter = value
	}

	/**
	 * Once the text is cached, later formatter changes are ignored, so setFormatter must be called
	 * before the first read.
	 */
	val text: String get() {
		if (cachedText.isEmpty())
			cachedText = formatBytes(bytes)

		return cachedText
	}

	fun formatBytes(bytes: Long): String {
		// Below one kilobyte the raw count is shown without the formatter; each later branch
		// converts from the unit computed in the branch before it.
		val text = if (bytes < UnitFactory.dataSize().kilobytesToBytes(1.0)) {
			ResourceTextBuilder.createWithResource(
				context,
				StringIds.sizeBytes
			).withValue(bytes.toString())
		}
		else {
			val kb = UnitFactory.dataSize().bytesToKilobytes(bytes)
			if (kb < UnitFactory.dataSize().megabytesToKilobytes(1.0)) {
				ResourceTextBuilder.createWithResource(
					context,
					StringIds.sizeKilobytes
				).withValue(formatter.formatValue(locale, kb))
			}
			else {
				val mb = UnitFactory.dataSize().kilobytesToMegabytes(kb)
				if (mb < UnitFactory.dataSize().gigabytesToMegabytes(1.0)) {
					ResourceTextBuilder.createWithResource(
						context,
						StringIds.sizeMegabytes
					).withValue(formatter.formatValue(locale, mb))
				}
				else {
					ResourceTextBuilder.createWithResource(
						context,
						StringIds.sizeGigabytes
					).withValue(
						formatter.formatValue(locale, UnitFactory.dataSize().megabytesToGigabytes(mb))
					)
				}
			}
		}

		return text.getText()
	}

}
