/*
 * Converts lengths among metric units, feet, inches and miles with fixed factors; some methods
 * chain through others, so changing one factor also shifts the results of its callers.
 */
package app.time

class LengthUnits {
    companion object {}

    fun centimetersToMeters(centimeters: Double): Double {
        return centimeters * 0.01
    }

    fun feetToMeters(feet: Double): Double {
        return feet * 0.3048
    }

    fun feetToMiles(feet: Double): Double {
        return feet / 5280
    }

    fun inchesToMillimeters(inches: Double): Double {
        // Goes through meters first, so 1 inch becomes 0.0254 m and then 25.4 mm.
        return metersToMillimeters(inches * 0.0254)
    }

    fun kilometersToMeters(kilometers: Double): Double {
        return kilometers * 1000
    }

    fun metersToCentimeters(meters: Double): Double {
        return meters / 0.01
    }

    fun metersToFeet(meters: Double): Double {
        return meters / 0.3048
    }

    fun metersToInches(meters: Double): Double {
        return meters / 0.0254
    }

    fun metersToKilometers(meters: Double): Double {
        return meters / 1000
    }

    fun metersToMillimeters(meters: Double): Double {
        return meters / 0.001
    }

    fun milesToFeet(miles: Double): Double {
        return miles * 5280
    }

    fun milesToKilometers(miles: Double): Double {
        // AreaUnits and SpeedUnits read this factor by calling milesToKilometers(1.0).
        return miles * 1.609344
    }

    fun milesToMeters(miles: Double): Double {
        // Chains through kilometers: 1 mile gives 1.609344 km, then 1609.344 m.
        return kilometersToMeters(milesToKilometers(miles))
    }

    fun millimetersToMeters(millimeters: Double): Double {
        return millimeters * 0.001
    }
}
