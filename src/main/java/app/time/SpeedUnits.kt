/*
 * Derives speed figures from a km/h input: meters per second, a Beaufort force number, per-minute
 * rates, and pace in minutes per kilometer or mile. Mile-based values take their factor from
 * LengthUnits through UnitFactory.
 */
package app.time

class SpeedUnits {
    fun beaufortScale(kilometersPerHour: Double): Int {
        // Each threshold below is an exclusive upper bound in m/s. For example, 20 km/h is about
        // 5.56 m/s, which is not under 5.5 but is under 8.0, giving 4.
        val metersPerSecond = metersPerSecond(kilometersPerHour)
        return if (metersPerSecond < 0.3) {
            0
        } else if (metersPerSecond < 1.6) {
            1
        } else if (metersPerSecond < 3.4) {
            2
        } else if (metersPerSecond < 5.5) {
            3
        } else if (metersPerSecond < 8.0) {
            4
        } else if (metersPerSecond < 10.8) {
            5
        } else if (metersPerSecond < 13.9) {
            6
        } else if (metersPerSecond < 17.2) {
            7
        } else if (metersPerSecond < 20.8) {
            8
        } else if (metersPerSecond < 24.5) {
            9
        } else if (metersPerSecond < 28.5) {
            10
        } else if (metersPerSecond < 32.7) {
            11
        } else {
            // Any speed of 32.7 m/s or more, about 117.7 km/h, is force 12.
            12
        }
    }

    fun kilometersPerMinute(kilometersPerHour: Double): Double {
        return kilometersPerHour / 60
    }

    fun metersPerSecond(kilometersPerHour: Double): Double {
        return kilometersPerHour / 3.6
    }

    fun milesPerHour(kilometersPerHour: Double): Double {
        return kilometersPerHour / UnitFactory.length().milesToKilometers(1.0)
    }

    fun milesPerMinute(kilometersPerHour: Double): Double {
        return milesPerHour(kilometersPerHour) / 60
    }

    fun minutesPerKilometer(kilometersPerHour: Double): Double {
        // Zero or negative speeds return 0.0 instead of dividing; 12 km/h gives a pace of 5.0.
        return if (kilometersPerHour > 0.0) 60.0 / kilometersPerHour else 0.0
    }

    /** Computes the specified speed in minutes-per-mile. */
    fun minutesPerMile(kilometersPerHour: Double): Double {
        return if (kilometersPerHour > 0.0) 60.0 / milesPerHour(kilometersPerHour) else 0.0
    }

    fun metersPerSecondToKilometersPerHour(metersPerSecond: Double): Double {
        return metersPerSecond * 3.6
    }
}
