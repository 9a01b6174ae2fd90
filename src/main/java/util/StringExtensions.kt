@file:JvmName("StringUtils")

package util

import android.text.TextUtils

/** The text with HTML special characters escaped, for text that is shown as HTML. */
fun String.sanitize(): String = TextUtils.htmlEncode(this)

/** At most [maxLength] characters; a shortened text ends with an ellipsis. */
fun String.ellipsize(maxLength: Int): String = if (length <= maxLength) this else take(maxLength - 1) + "\u2026"
