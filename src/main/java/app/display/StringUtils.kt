package app.display

object StringUtils {

    /**
     * Compares two strings, both of which may be null.
     *
     * @return True if both strings are null, or both are not null and are equal
     */
    @JvmStatic
    fun equalsNullSafe(value1: String?, value2: String?): Boolean {
        // Two nulls give true, a single null gives false, otherwise the strings are compared by
        // equality.
        return value1?.let { value2?.run { value1 == value2 } ?: false }
            ?: value2?.let { false } ?: true
    }

    /**
     * Returns true if the input string is not null and contains any other characters but whitespace characters.
     */
    @JvmStatic
    fun String?.isNotBlank(): Boolean {
        if (this == null) {
            return false
        }

        var startIndex = 0
        var endIndex = this.length - 1
        var seenNonWhitespaceChar = false

        while (startIndex <= endIndex) {
            val currentChar = if (seenNonWhitespaceChar) this[endIndex] else this[startIndex]
            // Any character at or below the space code, control characters included, counts as
            // whitespace.
            val isWhitespaceChar = currentChar <= ' '

            if (seenNonWhitespaceChar.not()) {
                if (isWhitespaceChar.not()) {
                    seenNonWhitespaceChar = true
                } else {
                    startIndex++
                }
                continue
            }

            if (isWhitespaceChar.not()) {
                break
            }

            endIndex--
        }

        // Equivalent to asking whether any non-whitespace character was found; "  " and "" both
        // give false.
        return subSequence(startIndex, endIndex + 1).toString() != ""
    }
}
