/*
 * Turns AudioGuideManager orientation callbacks into MapRotation values, registering as its
 * listener only while the LiveData has active observers and unregistering once it has none.
 */
package app.live

import android.content.Context
import androidx.lifecycle.LiveData
import orientation.AudioGuideManager
import app.display.SingletonHolder
import app.models.MapRotation

/**
 * A LiveData that publishes device orientation changes while it has active observers.
 */
class OrientationLiveData private constructor(context: Context) : LiveData<MapRotation>(),
    AudioGuideManager.OrientationListener {

    private val orientationSensor: AudioGuideManager = AudioGuideManager.create(context)

    /**
     * Sets value directly, which LiveData permits only on the main thread, and each callback
     * replaces the previous rotation.
     */
    override fun onOrientationChanged(azimuth: Int, pitch: Float, roll: Float, accuracy: Int) {
        value = MapRotation(
            azimuth = azimuth,
            pitch = pitch,
            roll = roll,
            accuracy = accuracy
        )
    }

    override fun onActive() {
        super.onActive()

        orientationSensor.register(this)
    }

    override fun onInactive() {
        super.onInactive()

        orientationSensor.unregister(this)
    }

    /**
     * The private constructor is reachable only through this SingletonHolder companion.
     */
    companion object : SingletonHolder<OrientationLiveData, Context>(::OrientationLiveData)
}
