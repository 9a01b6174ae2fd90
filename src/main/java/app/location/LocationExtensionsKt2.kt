package app.location

import android.location.Location
import app.location2.LocationComparison

/** Delegates to [LocationComparison.isBetterLocation] for this [Location] and the given [Location]. */
infix fun Location.isBetterLocation(other: Location?) = LocationComparison.isBetterLocation(this, other)
