package orientation

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.view.Surface
import orientation.AudioGuideManager.OrientationListener
import kotlin.math.roundToInt

/**
 * Implementation of the [AudioGuideManager] based on the combination of [Sensor.TYPE_ACCELEROMETER] and [Sensor.TYPE_MAGNETIC_FIELD].
 * This combination is used to detect the orientation of the device based on accelerometer (for gravity components) and magnetometer (for geomagnetic fiedl components).
 *
 * **IMPORTANT NOTE:**
 * this sensor fusion has to be used only on devices without the new [Sensor.TYPE_ROTATION_VECTOR].
 */
internal class AccelerometerMagnetometerSensor(
    context: Context,
    samplingPeriod: Int,
    lowPassAlpha: Float
) : AudioGuideManager(context, samplingPeriod, lowPassAlpha) {
    /**
     * sensor manager instance
     */
    private val sensorManager: SensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Either sensor is null on a device lacking it. Its readiness flag then never becomes true,
     * and no orientation is ever reported.
     */
    private val accelerometer: Sensor?
    private val magnetometer: Sensor?

    /**
     * rotation matrix used to calculate azimuth
     */
    private val rotationMatrix = FloatArray(9) // This matrix can be used to transform a point from the device
    // coordinate space to the world's coordinate space.

    /**
     * rotation matrix remapped for display remap
     */
    private val remappedMatrix =
        FloatArray(9) // This matrix can be used to transform a point from the device
    // coordinate space to the world's coordinate space and
    // remapped to the current device orientation.

    /**
     * rotation matrix remapped for display remap
     */
    private val deviceMatrix =
        FloatArray(9) // This matrix can be used to transform a point from the device
    // coordinate space to the world's coordinate space and
    // remapped to the ROTATION_0 device orientation.

    /**
     * accelerometer readings
     */
    private val accelValues = FloatArray(3)

    /**
     * magnetometer readings
     */
    private val magValues = FloatArray(3)

    /**
     * azimuth angle in radian
     */
    private val orientationAngles = FloatArray(3)

    /**
     * azimuth angle in radian computed for which are valid to get the device pitch
     */
    private val displayAngles = FloatArray(3)

    /**
     * flag to check if accelerometer is correctly initialised
     */
    private var accelerometerReady = false

    /**
     * flag to check if magnetometer is correctly initialised
     */
    private var magnetometerReady = false

    /**
     * Hardware listeners are registered only for the first client. Later clients share the same
     * event stream.
     */
    override fun register(listener: OrientationListener) {
        if (!hasListeners()) {
            accelerometer?.let { sensorManager.registerListener(this, it, samplingPeriod) }
            magnetometer?.let { sensorManager.registerListener(this, it, samplingPeriod) }
        }
        addListener(listener)
    }

    /**
     * Sensors stop only when a listener was actually removed and none remain. Clearing both flags
     * makes the next session wait for a fresh reading from each sensor, instead of combining one
     * new value with one left over from before.
     */
    override fun unregister(listener: OrientationListener) {
        if (removeListener(listener) && !hasListeners()) {
            accelerometer?.let { sensorManager.unregisterListener(this, it) }
            magnetometer?.let { sensorManager.unregisterListener(this, it) }
            accelerometerReady = false
            magnetometerReady = false
        }
    }

    /**
     * Default constructor
     * sampling frequency: GAME [SensorManager.SENSOR_DELAY_GAME]
     * low pass alpha: 0.8
     */
    internal constructor(context: Context) : this(
        context,
        SensorManager.SENSOR_DELAY_GAME,
        0.8f
    )

    /**
     * Remaps the device coordinate system to the current display rotation in order to
     * get the azimuth angle remains always orthogonal with the floor plan space.
     * Note that we remap the device rotation matrix against the current display orientation and not the default Display.ROTATION_0
     */
    private fun remapDeviceForRotation(inRotation: FloatArray,  /*@Size(9)*/
                                       outRotation: FloatArray /*@Size(9)*/
    ) {
        val display = windowManager.defaultDisplay
        // Unlike remapForDisplayRotation, the device Z axis takes part here. So the azimuth taken
        // from this matrix differs from the one a display-only remap would give.
        when (display.rotation) {
            Surface.ROTATION_0 -> SensorManager.remapCoordinateSystem(
                inRotation,
                SensorManager.AXIS_Z,
                SensorManager.AXIS_Y,
                outRotation
            )

            Surface.ROTATION_90 -> SensorManager.remapCoordinateSystem(
                inRotation,
                SensorManager.AXIS_Y,
                SensorManager.AXIS_MINUS_Z,
                outRotation
            )

            Surface.ROTATION_180 -> SensorManager.remapCoordinateSystem(
                inRotation,
                SensorManager.AXIS_MINUS_Z,
                SensorManager.AXIS_MINUS_Y,
                outRotation
            )

            Surface.ROTATION_270 -> SensorManager.remapCoordinateSystem(
                inRotation,
                SensorManager.AXIS_MINUS_Y,
                SensorManager.AXIS_Z,
                outRotation
            )
        }
    }

    override fun onSensorChanged(sensorEvent: SensorEvent) {
        // Each event carries only one sensor's values. The latest reading of each is kept so that
        // either event can trigger a full update.
        if (sensorEvent.sensor == accelerometer) {
            System.arraycopy(sensorEvent.values, 0, accelValues, 0, sensorEvent.values.size)
            accelerometerReady = true
        } else if (sensorEvent.sensor == magnetometer) {
            System.arraycopy(sensorEvent.values, 0, magValues, 0, sensorEvent.values.size)
            magnetometerReady = true
        }

        // when accelerometer and magnetometer are up and running, we can compute rotation matrix
        if (accelerometerReady && magnetometerReady) {
            // Returns false when the readings cannot give a matrix, for example in free fall. That
            // event is then dropped without notifying listeners.
            val rotReady =
                SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magValues)
            if (rotReady) {
                // remap the rotation matrix to align with the standard floor plan reference system
                remapDeviceForRotation(rotationMatrix, remappedMatrix)
                // compute the azimuth angle from the remapped rotation matrix
                SensorManager.getOrientation(remappedMatrix, orientationAngles)

                // remap the rotation matrix for mounting position (portrait/landscape)
                remapForDisplayRotation(rotationMatrix, deviceMatrix)
                //compute the device pitch and roll when the device is mounted
                SensorManager.getOrientation(deviceMatrix, displayAngles)

                // low-pass filtering to smooth out the angle, used wrap-around arithmetic
                // to avoid discontinuity with values [0, 2PI[
                val azimuth = filterAzimuth(orientationAngles[0].toDouble())

                // convert from radians to degree
                val azimuthDegress =
                    Math.toDegrees(azimuth).toFloat()
                // Pitch and roll come from deviceMatrix, the display-only remap, while the azimuth
                // comes from remappedMatrix. Both are derived from the same rotationMatrix.
                val pitch =
                    Math.toDegrees(displayAngles[1].toDouble()).toFloat()
                val roll =
                    Math.toDegrees(displayAngles[2].toDouble())
                        .toFloat()
                // Shifts the filtered azimuth from [-180, 180] to [0, 359]. For example, -90
                // becomes 270 % 360 = 270, and both 180 and -180 become 180.
                val azimuth360 =
                    (azimuthDegress.roundToInt() + 360) % 360

                // notify all listeners
                listeners.forEach {
                    // The accuracy passed on belongs to whichever sensor's event triggered this
                    // update, accelerometer or magnetometer.
                    it.onOrientationChanged(
                        azimuth360,
                        pitch,
                        roll,
                        sensorEvent.accuracy
                    )
                }
            }
        }
    }

    /**
     * Runs after the property initialisers above, so sensorManager is already set here.
     */
    init {
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    }
}
