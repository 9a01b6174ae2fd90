package app.models

/** One reading of the device orientation: compass [azimuth] in degrees, [pitch] and [roll], sensor [accuracy]. */
data class MapRotation(
    val azimuth: Int,
    val pitch: Float,
    val roll: Float,
    val accuracy: Int,
) {
    /** The heading the map turns to. */
    fun getBearing(): Float = azimuth.toFloat()
}
