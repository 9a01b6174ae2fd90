/*
 * Turns the location callbacks of a RouteCourseManager into LiveData. It registers only while it
 * has active observers, posts the last location of each batch and ignores the other events.
 */
package com.zendelix.navigation

import android.location.Location
import androidx.lifecycle.LiveData
import com.zendelix.datacollector.DataCollectorBundle
import location.TrackRecorderStates.RecordingState
import location.TrackRecorderStates.RouteStateListener

/** The latest (route-matched, if enabled) position of a [RouteCourseManager] while observed. */
class DataCollectorLocationLiveData(private val routeCourseManager: RouteCourseManager) : LiveData<Location>(), RouteStateListener {
    var isStarted = false
        private set

    override fun onActive() {
        // isStarted is true exactly while the LiveData has active observers.
        isStarted = true
        routeCourseManager.registerListener(this)
    }

    override fun onInactive() {
        routeCourseManager.unregisterListener(this)
        isStarted = false
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        // postValue accepts calls from any thread; an empty batch posts nothing.
        locations.lastOrNull()?.let { postValue(it) }
    }

    override fun onDataUpdated(data: DataCollectorBundle) {}
    override fun onStateChanged(previous: RecordingState, current: RecordingState) {}
    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {}
    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}
}
