package com.zendelix.datacollector

/**
 * Statistics of the current recording: position, altitudes (m), distances (m), speeds (m/s) and
 * times (ms). Altitudes are NaN until a fix with altitude arrives.
 */
data class DataCollectorBundle(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val currentAltitude: Double = Double.NaN,
    val minAltitude: Double = Double.NaN,
    val maxAltitude: Double = Double.NaN,
    val totalDistance: Double = 0.0,
    val totalAscent: Double = 0.0,
    val totalDescent: Double = 0.0,
    val currentSpeed: Double = 0.0,
    val maxSpeed: Double = 0.0,
    val averageSpeed: Double = 0.0,
    val totalAverageSpeed: Double = 0.0,
    val bearing: Double = 0.0,
    val acceleration: Double = 0.0,
    val climbRate: Double = 0.0,
    val gpsAccuracy: Double = -1.0,
    val gpsSignalStrength: Int = 0,
    val recordedMilliseconds: Long = 0,
    val movedMilliseconds: Long = 0,
    val pausedMilliseconds: Long = 0,
    val lastPauseTimestamp: Long = 0,
    val isLowSpeed: Boolean = true,
) {
    /** Recorded time without pauses. */
    val trackedMilliseconds: Long get() = (recordedMilliseconds - pausedMilliseconds).coerceAtLeast(0)
    val metersPerMinute: Double get() = currentSpeed * 60
    val averageMetersPerMinute: Double get() = averageSpeed * 60
    val minutesPerMeter: Double get() = if (currentSpeed > 0) 1 / metersPerMinute else 0.0
    val averageMinutesPerMeter: Double get() = if (averageSpeed > 0) 1 / averageMetersPerMinute else 0.0
}
