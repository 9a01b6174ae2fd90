package orientation

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import android.view.WindowManager
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Base for orientation sources. It keeps the listener list and the azimuth low-pass state shared
 * by both sensor implementations.
 */
abstract class AudioGuideManager internal constructor(
    context: Context,
    /**
     * Sensor sampling period in microseconds
     */
    protected val samplingPeriod: Int,
    /**
     * range between 0.0 and 1.0
     */
    private val lowPassAlpha: Float
) : SensorEventListener {
    internal val listeners: MutableList<OrientationListener> = ArrayList()
    internal var windowManager: WindowManager
    /**
     * NaN marks the filter as not yet seeded. The first filterAzimuth call replaces both values.
     */
    private var filteredSin = Double.NaN
    private var filteredCos = Double.NaN

    init {
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    interface OrientationListener {
        fun onOrientationChanged(
            azimuth: Int,
            pitch: Float,
            roll: Float,
            accuracy: Int
        )
    }

    /**
     * Duplicates are ignored, so one unregister call removes a listener however often it was
     * registered.
     */
    internal fun addListener(listener: OrientationListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    internal fun hasListeners(): Boolean {
        return listeners.isNotEmpty()
    }

    abstract fun register(listener: OrientationListener)
    abstract fun unregister(listener: OrientationListener)

    internal fun removeListener(listener: OrientationListener): Boolean {
        return listeners.remove(listener)
    }

    /**
     * Remaps the sensor coordinate system to the current display rotation in order to
     * get the portrait mode angles.
     */
    internal fun remapForDisplayRotation(inRotation: FloatArray,  /*@Size(9)*/
                                         outRotation: FloatArray /*@Size(9)*/
    ) {
        val display = windowManager.defaultDisplay

        // A rotation outside these four cases leaves outRotation untouched.
        when (display.rotation) {
            Surface.ROTATION_0 -> SensorManager.remapCoordinateSystem(
                inRotation,
                SensorManager.AXIS_X,
                SensorManager.AXIS_Y,
                outRotation
            )

            Surface.ROTATION_90 -> SensorManager.remapCoordinateSystem(
                inRotation,
                SensorManager.AXIS_Y,
                SensorManager.AXIS_MINUS_X,
                outRotation
            )

            Surface.ROTATION_180 -> SensorManager.remapCoordinateSystem(
                inRotation,
                SensorManager.AXIS_MINUS_X,
                SensorManager.AXIS_MINUS_Y,
                outRotation
            )

            Surface.ROTATION_270 -> SensorManager.remapCoordinateSystem(
                inRotation,
                SensorManager.AXIS_MINUS_Y,
                SensorManager.AXIS_X,
                outRotation
            )
        }
    }

    /**
     * Filters sine and cosine separately instead of the angle, so readings near the ±π seam
     * average correctly. Mixing 179° and -179° directly would give 0°, while the vector mean stays
     * at 180°. With alpha 0.8, each new reading contributes 20%. The result lies in [-π, π]. The
     * first call only seeds the state and returns its input unchanged.
     */
    internal fun filterAzimuth(azimuth: Double): Double {
        if (!filteredCos.isNaN() && !filteredSin.isNaN()) {
            filteredSin = (filteredSin * lowPassAlpha + (1 - lowPassAlpha) * sin(azimuth))
            filteredCos = (filteredCos * lowPassAlpha + (1 - lowPassAlpha) * cos(azimuth))
            return atan2(filteredSin, filteredCos)
        } else {
            // initialization
            filteredSin = sin(azimuth)
            filteredCos = cos(azimuth)
        }
        return azimuth
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    companion object {
        /**
         * Returns an instance of [AudioGuideManager].
         * There are two different kind of implementations:
         * - one based on [Sensor.TYPE_ROTATION_VECTOR] IF the sensor is present on the device,
         * - one based on the combination of [Sensor.TYPE_ACCELEROMETER] and [Sensor.TYPE_MAGNETIC_FIELD]. It is supposed those sensors are present on the device.
         *
         * @param context Context
         * @return an instance of [RotationVectorSensor] in case of SensorType.ROTATION_VECTOR.
         */
        @JvmStatic
        fun create(context: Context): AudioGuideManager {
            // The rotation vector path needs both the rotation vector sensor and the
            // accelerometer. Otherwise the accelerometer/magnetometer pair is used even when those
            // sensors are absent, and then listeners receive no updates.
            return if (RotationVectorSensor.isSupported(context)) {
                RotationVectorSensor(context)
            } else {
                AccelerometerMagnetometerSensor(context)
            }
        }
    }
}
