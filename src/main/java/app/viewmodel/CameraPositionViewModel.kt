/*
 * Holds map camera positions in memory, keyed by string, for as long as this ViewModel lives.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.mapbox.mapboxsdk.camera.CameraPosition

/** Simple ViewModel to store [CameraPosition]s by key. */
class CameraPositionViewModel(application: Application) : AndroidViewModel(application) {

  /**
   * Nothing is persisted; putting an existing key replaces its position, and an unknown key reads
   * as null.
   */
  private val cameraPositions = mutableMapOf<String, CameraPosition>()

  fun getCameraPosition(key: String) = cameraPositions[key]

  fun putCameraPosition(key: String, cameraPosition: CameraPosition) {
    cameraPositions[key] = cameraPosition
  }

}
