/*
 * Starts the track recorder service and binds to it, then wires this model into the service as a
 * data collector and route course listener. After binding, onServiceConnected registers both
 * listeners, copies the service's current recording state and finally calls the onServiceBound
 * hook for subclasses. On disconnection both listeners are removed and the service reference is
 * cleared. Track updates arrive through an observer and overwrite the stored track.
 */
package app.navigation.model

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.Observer
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.showcase.trackrecorder.TrackTemplates
import location.TrackRecorderStates

abstract class TrackRecorderModel(
    modelId: String
) : WearModel(modelId),
    RouteCourseManager.Listener,
    TrackRecorderStates.RouteStateListener {

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so every caller
     * must handle the null case.
     */
    var trackRecorderService: TrackRecorderService? = null

    var dataBundle: DataCollectorBundle? = null

    var state: TrackRecorderStates.RecordingState? = null
    private var track: Track? = null

    private val serviceConnection: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast succeeds only for a binder of type LocalBinder, which means a service in
            // the same process, and throws ClassCastException otherwise.
            trackRecorderService = (service as TrackRecorderService.LocalBinder).getService()

            trackRecorderService?.registerDataCollectorListener(this@TrackRecorderModel)
            trackRecorderService?.registerRouteCourseListener(this@TrackRecorderModel)

            // Seeds state from the service so it is correct before the first onStateChanged
            // callback arrives.
            state = trackRecorderService?.currentState()

            // Called last so that subclasses already see the service, both listeners and the
            // initial state.
            onServiceBound()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // Android calls this when the service connection is lost, for example when its process
            // dies, and not on a normal unbindService.
            trackRecorderService?.unregisterDataCollectorListener(this@TrackRecorderModel)
            trackRecorderService?.unregisterRouteCourseListener(this@TrackRecorderModel)
            trackRecorderService = null
        }
    }

    abstract fun onServiceBound()

    fun bindTrackRecorder(context: Context) {
        val serviceIntent = Intent(context, TrackRecorderService::class.java)
        // Starting the service before binding keeps it running even after this binding is
        // released.
        context.startService(serviceIntent)
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Forwards each track update to onTrackUpdated.
     */
    private val trackObserver = Observer<TrackTemplates.TrackUpdate> { update: TrackTemplates.TrackUpdate ->
        onTrackUpdated(update)
    }

    private fun onTrackUpdated(update: TrackTemplates.TrackUpdate) {
        // Only the most recent track is kept.
        track = update.track
    }
}
