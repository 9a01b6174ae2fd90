/*
 * Two String helpers: one puts an http scheme in front of bare addresses, the other wraps Regex
 * replacement with optional flags.
 */
package com.zendelix.sdk.utils.extensions

fun String.ensureHttpUrl(): String {
    val trimmed = this.trim { it <= ' ' }
    return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
        trimmed
    } else {
        "http://$trimmed"
    }
}

/**
 * Convenience method for `Regex` to make replacing a String
 * a little more convenient.
 */
@JvmOverloads
fun String.replacingPattern(
    regexp: String,
    replacement: String,
    caseInsensitive: Boolean = false,
    treatAsOneLine: Boolean = false
): String {
    val regexOptions = mutableListOf<RegexOption>()
    if (caseInsensitive) {
        regexOptions.add(RegexOption.IGNORE_CASE)
    }
    if (treatAsOneLine) {
        regexOptions.add(RegexOption.DOT_MATCHES_ALL)
    }

    // The replacement uses Regex.replace syntax, so $1 refers to group one.
    return Regex(regexp, regexOptions.toSet()).replace(this, replacement)
}
