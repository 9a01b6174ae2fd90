/*
 * Converts durations between milliseconds and days, hours, minutes and seconds; conversions to
 * Long or Int truncate toward zero instead of rounding.
 */
package app.time

class TimeUnits {
    companion object {}

    fun daysToMillis(timeInDays: Double): Long {
        // toLong() drops the fraction, so 1.5e-8 days (about 1.296 ms) yields 1.
        return (timeInDays * 86400000L).toLong()
    }

    fun hoursToMillis(timeInHours: Double): Long {
        return (timeInHours * 3600000L).toLong()
    }

    fun millisToDays(timeInMillis: Long): Double {
        return timeInMillis / (24.0 * 60.0 * 60.0 * 1000.0)
    }

    fun millisToHours(timeInMillis: Long): Double {
        return timeInMillis / (60.0 * 60.0 * 1000.0)
    }

    fun millisToMinutes(timeInMillis: Long): Double {
        return timeInMillis / (60.0 * 1000.0)
    }

    fun millisToSeconds(timeInMillis: Long): Double {
        return timeInMillis / 1000.0
    }

    fun millisToWholeSeconds(timeInMillis: Long): Int {
        // Truncates, so 1999 ms gives 1 and -1500 ms gives -1.
        return millisToSeconds(timeInMillis).toInt()
    }

    fun minutesToMillis(timeInMinutes: Double): Long {
        return (timeInMinutes * 60000L).toLong()
    }
}
