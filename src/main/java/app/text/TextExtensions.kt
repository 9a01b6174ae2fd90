package app.text

import app.duration.DateTimeText

fun CharSequence?.isNotNullOrBlank(): Boolean = !isNullOrBlank()

/** The date and time formatted with the given DateUtils flags. */
fun DateTimeText.toFormattedText(flags: Int): String = formatWithFlags(flags)
