package util

import geo2.GeoPoint

/**
 * The place's address as one text: its lines joined by [delimiter], the title first with
 * [withTitle]; [compact] keeps the first two parts. Null when nothing is known.
 */
fun GeoPoint.formatOoiAddress(delimiter: String = "\n", withTitle: Boolean = false, compact: Boolean = false): String? {
    val parts = listOfNotNull(title.takeIf { withTitle }, address)
        .flatMap { it.split('\n', ',') }
        .map { it.trim() }
        .filter { it.isNotEmpty() }
    return (if (compact) parts.take(2) else parts).joinToString(delimiter).ifEmpty { null }
}
