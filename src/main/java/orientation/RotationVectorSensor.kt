package orientation

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import orientation.AudioGuideManager.OrientationListener
import kotlin.math.roundToInt

/**
 * Implementation of the [AudioGuideManager] based on the [Sensor.TYPE_ROTATION_VECTOR].
 *
 * In any case, we already check if the device has the right sensors using [.isSupported] and according this information
 * the [AudioGuideManager] instance is properly created.
 */
internal class RotationVectorSensor(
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
     * create() builds this class only after isSupported found both sensors present.
     */
    private val rotationVectorSensor: Sensor?
    private val accelerometer: Sensor?

    /**
     * rotation matrix used to calculate azimuth
     */
    private val rotationMatrix = FloatArray(9)

    /**
     * rotation matrix remapped for display remap
     */
    private val remappedMatrix =
        FloatArray(9) // This matrix can be used to transform a point from the device
    // coordinate space to the world's coordinate space and
    // remapped to the current device orientation.

    /**
     * rotation vector values
     */
    private val vectorValues = FloatArray(5)

    /**
     * orientation angles in radian (azimuth, pitch and roll)
     */
    private val orientationAngles = FloatArray(3)
    /**
     * The rotation vector sensor is registered once, for the first listener. Later listeners share
     * it.
     */
    override fun register(listener: OrientationListener) {
        if (!hasListeners()) {
            rotationVectorSensor?.let {
                sensorManager.registerListener(
                    this,
                    it,
                    samplingPeriod
                )
            }
        }
        addListener(listener)
    }

    /**
     * The sensor stops only when a listener was actually removed and none remain.
     */
    override fun unregister(listener: OrientationListener) {
        if (removeListener(listener) && !hasListeners()) {
            rotationVectorSensor?.let { sensorManager.unregisterListener(this, it) }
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
     * A single remapped matrix feeds azimuth, pitch and roll, all aligned to the display rotation.
     * There is no second remap as in the accelerometer/magnetometer variant.
     */
    override fun onSensorChanged(sensorEvent: SensorEvent) {
        // we simply use only the rotation vector sensor
        if (sensorEvent.sensor == rotationVectorSensor) {
            // The buffer holds up to five components. A rotation vector event reports four or five
            // values.
            System.arraycopy(sensorEvent.values, 0, vectorValues, 0, sensorEvent.values.size)

            // convert rotation vector into rotation matrix
            SensorManager.getRotationMatrixFromVector(rotationMatrix, vectorValues)

            // remap the rotation matrix for mounting position (portrait/landscape)
            remapForDisplayRotation(rotationMatrix, remappedMatrix)

            // and then compute the device rotation
            SensorManager.getOrientation(remappedMatrix, orientationAngles)

            // low-pass filtering to smooth out the angle
            val azimuth =
                filterAzimuth(orientationAngles[0].toDouble())
            // roundToInt throws on NaN, so a NaN azimuth is reported as 0 below. Other values map
            // from [-180, 180] to [0, 359]; for example, -45 gives 315.
            val azimuthDegress =
                Math.toDegrees(azimuth).toFloat()

            // compute pitch and roll
            val pitch =
                Math.toDegrees(orientationAngles[1].toDouble())
                    .toFloat()
            val roll =
                Math.toDegrees(orientationAngles[2].toDouble())
                    .toFloat()

            // move the azimuth to [0,2PI]
            val azimuth360 =
                if (azimuthDegress.isNaN()) 0 else (azimuthDegress.roundToInt() + 360) % 360
            listeners.forEach {
                it.onOrientationChanged(
                    azimuth360,
                    pitch,
                    roll,
                    sensorEvent.accuracy
                )
            }
        }
    }

    companion object {
        /**
         * Check if the minimum required sensors to use the [Sensor.TYPE_ROTATION_VECTOR] are present on the device, i.e.
         * - [Sensor.TYPE_ROTATION_VECTOR]
         * - [Sensor.TYPE_ACCELEROMETER]
         *
         * @param context Context
         * @return true if both the sensors are availble, false otherwise.
         */
        @JvmStatic
        fun isSupported(context: Context): Boolean {
            val sensorManager =
                context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // Both sensors must exist for the rotation vector path to be chosen.
            return sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null && sensorManager.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER
            ) != null
        }
    }

    /**
     * Runs after sensorManager is initialised above.
     */
    init {
        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    }
}
