/*
 * Stores the main map's camera in private shared preferences and reads it back. The target, zoom,
 * tilt and bearing are each saved as decimal strings. load returns null without a stored target,
 * and uses 0 for any other value that is missing.
 */
package mapui

import android.content.Context
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng

/** The main map's last camera position, kept across app starts. */
class CameraStore(context: Context) {
    private val prefs = context.getSharedPreferences("map_camera_store", Context.MODE_PRIVATE)

    fun save(position: CameraPosition?) {
        // A null position or target leaves the stored camera unchanged.
        val target = position?.target ?: return
        // apply writes in the background, so the call does not block the caller.
        prefs.edit()
            .putString("latitude", target.latitude.toString())
            .putString("longitude", target.longitude.toString())
            .putString("zoom", position.zoom.toString())
            .putString("tilt", position.tilt.toString())
            .putString("bearing", position.bearing.toString())
            .apply()
    }

    /** The stored position, or null when none was saved yet. */
    fun load(): CameraPosition? {
        // Both missing keys and unparsable strings read as null.
        fun value(key: String) = prefs.getString(key, null)?.toDoubleOrNull()
        val latitude = value("latitude") ?: return null
        val longitude = value("longitude") ?: return null
        return CameraPosition.Builder().target(LatLng(latitude, longitude))
            .zoom(value("zoom") ?: 0.0).tilt(value("tilt") ?: 0.0).bearing(value("bearing") ?: 0.0).build()
    }
}
