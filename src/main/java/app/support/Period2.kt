/*
 * Parses ISO-8601 period text such as "P1Y2M3W4D" into years, months and days, folding weeks into
 * days. It also scales a period and carries whole years out of the months. parse writes the fields
 * only after every group has parsed. Malformed text, a value out of Int range or a sign that
 * cannot be applied throws RuntimeException.
 */
package app.support

import java.util.regex.Pattern

class Period2 {

    /**
     * These fields change only through parse and multiply.
     */
    var days = 0
        private set
    var months = 0
        private set
    var years = 0
        private set

    private fun matchesChar(text: CharSequence, start: Int, end: Int, chrs: Char): Boolean
    {
        // Only a one-character span at a valid start matches. An empty sign group (start equal to
        // end) returns false.
        return start >= 0 && end == start + 1 && text[start] == chrs
    }

    /**
     * Example: 1Y8M times 2 gives 2Y16M, which normalize turns into 3Y4M. Days are never carried
     * into months.
     */
    fun multiply(multiplier: Int)
    {
        years *= multiplier
        months *= multiplier
        days *= multiplier
        normalize()
    }

    private fun normalize()
    {
        // Example: 2Y16M gives 40 total months, so 3 years and 4 months. Kotlin division truncates
        // toward zero, so -14 months becomes -1 year and -2 months.
        val totalMonths = years * 12 + months
        val normalizedYears = totalMonths / 12
        val normalizedMonths = totalMonths % 12

        if (normalizedYears == years && normalizedMonths == months) {
            return
        }

        years = normalizedYears
        months = normalizedMonths
    }

    fun parse(iso8601string: String)
    {
        // Group 1 is the leading sign. Groups 2 to 5 hold the Y, M, W and D numbers, each of which
        // may carry its own sign.
        val matcher = Pattern.compile("([-+]?)P(?:([-+]?[0-9]+)Y)?(?:([-+]?[0-9]+)M)?(?:([-+]?[0-9]+)W)?(?:([-+]?[0-9]+)D)?", Pattern.CASE_INSENSITIVE)
                .matcher(iso8601string)

        if (!(matcher.matches()))
        {
            throw RuntimeException("Text cannot be parsed to a Period: $iso8601string")
        }

        // A leading "-" negates every component, so "-P1Y-2M" yields years -1 and months 2.
        val sign = if (matchesChar(iso8601string, matcher.start(1), matcher.end(1), '-')) -1 else 1
        val yearStart = matcher.start(2)
        val yearEnd = matcher.end(2)
        val monthStart = matcher.start(3)
        val monthEnd = matcher.end(3)
        val weekStart = matcher.start(4)
        val weekEnd = matcher.end(4)
        val dayStart = matcher.start(5)
        val dayEnd = matcher.end(5)

        // "P" on its own matches the pattern but has no component, so it is rejected here.
        if (yearStart < 0 && monthStart < 0 && weekStart < 0 && dayStart < 0)
        {
            throw RuntimeException("Text cannot be parsed to a Period: $iso8601string")
        }

        try
        {
            val yearParsed = parseGroup(iso8601string, yearStart, yearEnd, sign)
            val monthParsed = parseGroup(iso8601string, monthStart, monthEnd, sign)
            val weekParsed = parseGroup(iso8601string, weekStart, weekEnd, sign)
            val dayCombination = parseGroup(iso8601string, dayStart, dayEnd, sign)
            // Example: "P2W3D" gives days 3 + 2*7 = 17.
            val dayParsed = Math.addExact(dayCombination, Math.multiplyExact(weekParsed, 7))

            // The fields are assigned only after every group has parsed, so a failed parse leaves
            // the previous values.
            years = yearParsed
            months = monthParsed
            days = dayParsed
        } catch (ex: NumberFormatException)
        {
            throw RuntimeException("Text cannot be parsed to a Period: $iso8601string")
        }
    }

    private fun parseGroup(text: CharSequence, start: Int, end: Int, negate: Int): Int
    {
        if (start < 0 || end < 0)
        {
            return 0
        }

        // parseInt accepts the group's own sign and throws NumberFormatException for digits beyond
        // the Int range.
        val initialParsed = Integer.parseInt(text.subSequence(start, end).toString(), 10)
        try
        {
            // multiplyExact throws when negating Int.MIN_VALUE, as in "-P-2147483648D".
            return Math.multiplyExact(initialParsed, negate)
        } catch (ex: ArithmeticException)
        {
            throw RuntimeException("Text cannot be parsed to a Period: $text $ex")
        }

    }
}
