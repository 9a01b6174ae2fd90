package location

import android.location.Location
import com.zendelix.datacollector.DataCollectorBundle

/** States of a track recording and the listener that follows a recording. */
object TrackRecorderStates {
    enum class RecordingState { STARTED, PAUSED, STOPPED }

    interface RouteStateListener {
        fun onDataUpdated(data: DataCollectorBundle)
        fun onLocationsUpdated(locations: List<Location>)
        fun onStateChanged(previous: RecordingState, current: RecordingState)
        fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean)
        fun onTrackingThresholdCrossed(isLowSpeed: Boolean)
    }
}
