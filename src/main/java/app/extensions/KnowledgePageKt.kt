package app.extensions

/** Knowledge pages are named either by their content id (all digits) or by a platform lookup name. */
fun String.isPageId(): Boolean = isNotEmpty() && all { it.isDigit() }
