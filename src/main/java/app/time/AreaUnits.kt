/*
 * Converts area values between metric units and square miles.
 */
package app.time

import kotlin.math.pow

class AreaUnits {
    fun squareKilometersToSquareMiles(squareKilometers: Double): Double {
        // Divides by 1.609344 squared (about 2.59), so 2.59 km² yields about one square mile.
        return squareKilometers / (UnitFactory.length().milesToKilometers(1.0).pow(2.0))
    }

    fun squareMetersToSquareKilometers(squareMeters: Double): Double {
        return squareMeters / (1000.0 * 1000.0)
    }
}
