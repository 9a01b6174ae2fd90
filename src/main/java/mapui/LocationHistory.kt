package mapui

import android.app.PendingIntent
import android.os.Looper
import app.models.MapRotation
import com.mapbox.mapboxsdk.location.engine.LocationEngine
import com.mapbox.mapboxsdk.location.engine.LocationEngineCallback
import com.mapbox.mapboxsdk.location.engine.LocationEngineRequest
import com.mapbox.mapboxsdk.location.engine.LocationEngineResult

/**
 * Location engine of the map's location component. The map fragment pushes each fix into the
 * component itself, so this engine starts no location updates of its own; it keeps the recent
 * orientation readings of the device.
 */
class LocationHistory : LocationEngine {
    private val readings = ArrayDeque<MapRotation>()

    fun add(rotation: MapRotation) {
        synchronized(readings) {
            readings.addLast(rotation)
            while (readings.size > 20) readings.removeFirst()
        }
    }

    /** The heading of the latest reading, or null before the first one. */
    val bearing: Float? get() = synchronized(readings) { readings.lastOrNull()?.getBearing() }

    override fun getLastLocation(callback: LocationEngineCallback<LocationEngineResult>) {
        callback.onFailure(IllegalStateException("Fixes are pushed by the map"))
    }

    override fun requestLocationUpdates(request: LocationEngineRequest, callback: LocationEngineCallback<LocationEngineResult>, looper: Looper?) {}

    override fun requestLocationUpdates(request: LocationEngineRequest, pendingIntent: PendingIntent?) {}

    override fun removeLocationUpdates(callback: LocationEngineCallback<LocationEngineResult>) {}

    override fun removeLocationUpdates(pendingIntent: PendingIntent?) {}
}
