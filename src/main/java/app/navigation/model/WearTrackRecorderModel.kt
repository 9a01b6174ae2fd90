/*
 * Mirrors the track recorder's state for a watch and carries out the watch's control requests.
 * Three coroutines copy the recorder's state, data bundle and location flows into private fields,
 * and only a state change calls notifyModelChanged. Requests that arrive through dispatchRequest
 * move to the main looper, then start, pause or stop the recorder service and reply with a string
 * payload. encodeState turns the stored fields into UTF-8 JSON, and sendTrackSync returns the
 * stored points newer than a time the watch sends.
 */
package app.navigation.model

import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Handler
import android.os.Looper
import app.live.UserProfileLoader
import app.location.LocationUtils
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.trackrecorder.TrackRecorderFlows
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.showcase.trackrecorder.TrackStatsHelper
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.StringPayload
import com.zendelix.wearcommunication.requests.TrackSyncRequest
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import location.TrackRecorderStates.RecordingState
import org.json.JSONException
import org.json.JSONObject
import app.permissions.PermissionUtils
import app.extensions.observeForeverOnce
import kotlinx.coroutines.flow.distinctUntilChanged

/** Keeps the profile loader active (loading) between [acquire] and [release]. */
private val profileHold = androidx.lifecycle.Observer<User?> { }
/**
 * Both functions use the one shared profileHold observer, so release removes exactly what acquire
 * added. The observer ignores every value it receives.
 */
private fun UserProfileLoader.acquire() = observeForever(profileHold)
private fun UserProfileLoader.release() = removeObserver(profileHold)

class WearTrackRecorderModel : WearModel("track_recorder") {

    // Stays null until the first state arrives, and encodeState reports the idle shape while it is
    // null.
    private var recordingState: RecordingState? = null

    private var collectorBundle: DataCollectorBundle? = null

    // Stays null until the first list arrives, and sendTrackSync sends no reply while it is null.
    private var locations: List<Location>? = null

    init {
        GlobalScope.launch {
            // distinctUntilChanged keeps repeated equal states from notifying again.
            launch { TrackRecorderFlows.state.distinctUntilChanged().collect { state -> setState(state) } }
            // Bundle and location updates only store their values, so they reach the watch only
            // with the next encoded state.
            launch { TrackRecorderFlows.dataCollectorBundle.collect { setBundle(it) } }
            launch { TrackRecorderFlows.locations.collect { onLocationsUpdated(it) } }
        }
    }

    private fun setState(state: RecordingState) {
        this.recordingState = state

        notifyModelChanged()
    }

    private fun setBundle(bundle: DataCollectorBundle) {
        this.collectorBundle = bundle
    }

    private fun onLocationsUpdated(locations: List<Location>) {
        this.locations = locations
    }

    fun dispatchRequest(dataPackage: DataPackage, context: Context, requestHandler: RequestHandler) {
        val handler = Handler(Looper.getMainLooper())

        // Posting makes handleRequest run on the main thread, which the LiveData observe calls in
        // the start branch need.
        handler.post { handleRequest(dataPackage, context, requestHandler) }
    }

    private fun handleRequest(dataPackage: DataPackage, context: Context, requestHandler: RequestHandler) {
        // A payload that is not a string is dropped without a reply, and so is any command other
        // than start, pause or stop.
        val string = StringPayload(dataPackage.payload).string ?: return

        when (string) {
            "start" -> {
                // Acquiring first keeps the loader observed while observeForeverOnce waits for a
                // profile. handleStart releases it once the profile arrives.
                UserProfileLoader.getInstance(context.applicationContext as Application)
                    .acquire()

                val profileLiveData = UserProfileLoader.getInstance(context.applicationContext as Application)

                profileLiveData.observeForeverOnce { userProfile -> handleStart(context, requestHandler, dataPackage, userProfile) }
            }

            "pause" -> {
                TrackStatsHelper.bindTrackRecorderService(context) { service -> pauseService(service) }

                // OK is sent as soon as binding is requested, before the service has paused. A
                // null service is skipped by pauseService.
                requestHandler.sendResponse(dataPackage, StringPayload("OK"))
            }

            "stop" -> {
                TrackStatsHelper.bindTrackRecorderService(context) { service -> stopService(service) }

                requestHandler.sendResponse(dataPackage, StringPayload("OK"))
            }
        }
    }

    // Replies LOGIN_REQUIRED when the profile is null, and ERROR when location permission is
    // missing or location is off. Otherwise it starts the service with the START action and
    // replies OK.
    private fun handleStart(context: Context, requestHandler: RequestHandler, dataPackage: DataPackage, userProfile: User?) {
        UserProfileLoader.getInstance(context.applicationContext as Application).release()

        if (userProfile != null) {
            if (PermissionUtils.hasLocationPermission(context) && LocationUtils.isLocationEnabled(context) == true) {
                val serviceIntent = Intent(context, TrackRecorderService::class.java)
                serviceIntent.putExtra("notification_action", TrackRecorderService.NotificationAction.START)
                context.startService(serviceIntent)

                requestHandler.sendResponse(dataPackage, StringPayload("OK"))
            } else { requestHandler.sendResponse(dataPackage, StringPayload("ERROR")) }
        } else { requestHandler.sendResponse(dataPackage, StringPayload("LOGIN_REQUIRED")) }
    }

    private fun pauseService(service: TrackRecorderService?) {
        service?.pause()
    }

    private fun stopService(service: TrackRecorderService?) {
        service?.stop()
    }

    // Returns null only if building the JSON throws. For example, PAUSED with a bundle gives
    // recording false, paused true, valid 20000, valid_ambient 90000 and update_after 5000, plus
    // the distance and height fields.
    override fun encodeState(context: Context): ByteArray? {
        try {
            val json = JSONObject()

            json.put("modelId", modelId)

            val bundle = this.collectorBundle
            val state = this.recordingState

            // duration is written whenever both values exist. A missing bundle, a missing state,
            // or any state other than STARTED or PAUSED gives the same idle fields with the larger
            // numbers.
            if (bundle != null && state != null) {
                json.put("duration", bundle.trackedMilliseconds)

                if (state == RecordingState.STARTED || state == RecordingState.PAUSED) {
                    json.put("recording", state == RecordingState.STARTED)
                    json.put("paused", state == RecordingState.PAUSED)
                    json.put("valid", 20000)
                    json.put("valid_ambient", 90000)
                    json.put("update_after", 5000)
                    json.put("length", bundle.totalDistance)

                    // JSONObject.put rejects NaN doubles, so an unknown ascent or descent is
                    // written as 0 instead of failing the whole encode.
                    if (!bundle.totalAscent.isNaN()) { json.put("height_gain", bundle.totalAscent) }
                        else { json.put("height_gain", 0) }

                    if (!bundle.totalDescent.isNaN()) { json.put("height_loss", bundle.totalDescent) }
                        else { json.put("height_loss", 0) }

                    // The track fields appear only after locations have arrived. The start and end
                    // times come from the first and last entries of the list.
                    locations?.let {
                        json.put("track_point_count", it.size)

                        if (it.isNotEmpty()) {
                            json.put("track_start_time", it[0].time)
                            json.put("track_end_time", it[it.size - 1].time)
                        }
                    }
                } else {
                    json.put("recording", false)
                    json.put("paused", false)
                    json.put("valid", 600000)
                    json.put("valid_ambient", 600000)
                    json.put("update_after", 300000)
                }
            } else {
                json.put("recording", false)
                json.put("paused", false)
                json.put("valid", 600000)
                json.put("valid_ambient", 600000)
                json.put("update_after", 300000)
            }

            val string = json.toString()
            return string.toByteArray(Charsets.UTF_8)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return null
    }

    // The payload must parse as a Long, or toLong throws. The filter uses a strict greater-than:
    // with millis 1000, points at 1000 and 1500 give only the 1500 point.
    fun sendTrackSync(dataPackage: DataPackage, requestHandler: RequestHandler) {
        val millis = StringPayload(dataPackage.payload).string.toLong()

        val locations = locations ?: return

        val filteredPoints = ArrayList<TrackSyncRequest.TrackSyncPointPayload>()

        for (location in locations) {
            if (location.time > millis) {
                // The location time goes both to the constructor and to timestamp.
                val point = TrackSyncRequest.TrackSyncPointPayload(location.time)
                point.lat = location.latitude
                point.lon = location.longitude
                point.timestamp = location.time

                filteredPoints.add(point)
            }
        }

        val trackSyncPayload = TrackSyncRequest.TrackSyncPayload(filteredPoints)

        requestHandler.sendResponse(dataPackage, trackSyncPayload)
    }
}
