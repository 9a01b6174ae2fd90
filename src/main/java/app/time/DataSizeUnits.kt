/*
 * Converts data sizes between bytes, kilobytes, megabytes and gigabytes, using a factor of 1024
 * per step.
 */
package app.time

import kotlin.math.roundToLong

class DataSizeUnits {
    companion object {}

    fun bytesToKilobytes(bytes: Long): Double {
        return bytes.toDouble() / 1024
    }

    fun gigabytesToMegabytes(gigabytes: Double): Double {
        return gigabytes * 1024
    }

    fun kilobytesToBytes(kilobytes: Double): Long {
        // Rounds to the nearest whole byte, so 1.5 KB gives 1536 and 0.0004 KB gives 0.
        return (kilobytes * 1024).roundToLong()
    }

    fun kilobytesToMegabytes(kilobytes: Double): Double {
        return kilobytes / 1024
    }

    fun megabytesToBytes(megabytes: Double): Long {
        return (megabytes * 1024 * 1024).roundToLong()
    }

    fun megabytesToGigabytes(megabytes: Double): Double {
        return megabytes / 1024
    }

    fun megabytesToKilobytes(megabytes: Double): Double {
        return megabytes * 1024
    }
}
