/*
 * Gathers route, route course, recorder state and location bundle from shared flows into fields,
 * and turns them into a JSON payload for the wearable. Coroutines started in init write these
 * fields. Route and recorder-state changes notify immediately. Course updates go through
 * refreshNavigationState, which rebuilds the WearNavigationState and notifies only when no state
 * existed before or the new state's id differs from the old one. buildPayload sends full
 * navigation data with short validity only while recording is started or paused and a route is
 * loaded, and otherwise sends a long-lived non-navigating payload.
 */
package app.navigation.model

import android.content.Context
import android.text.format.DateUtils
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.gozo.R
import com.zendelix.navigation.NavigationFlows
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.WearNavigationState
import com.zendelix.navigation.WearNavigationState.DashboardTexts
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.trackrecorder.TrackRecorderFlows
import kotlinx.coroutines.flow.distinctUntilChanged
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.requests.RouteSyncRequest
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import location.TrackRecorderStates.RecordingState
import org.json.JSONException
import org.json.JSONObject

/**
 * Provides the navigation data sent to the wearable.
 */
class WearNavigationModel : WearModel("navigation") {

    /**
     * Set by buildPayload; until buildPayload has run once, refreshNavigationState cannot build a
     * state.
     */
    private var context: Context? = null

    private var bundle: DataCollectorBundle? = null
    private var navigationState: RecordingState? = null

    /**
     * Cleared by setRoute when the route is removed, but the next routeCourseFlow emission sets it
     * again.
     */
    private var routeCourse: RouteCourse? = null
    private var routeCollection: GeoJsonFeatureCollection? = null
    private var coordinates: List<ApiLocation>? = null

    /**
     * Last computed state; kept unchanged while its dashboard text is still within showUntil.
     */
    private var wearState: WearNavigationState? = null
    /**
     * Incremented on every setRoute call, including when the route is cleared, and sent in both
     * the payload and the route sync response.
     */
    private var routeChangedCounter = 0

    init {
        // Each collector runs as a child coroutine of one GlobalScope launch, so these fields are
        // written from coroutines and read by buildPayload.
        GlobalScope.launch {
            launch {
                NavigationFlows.routeUpdateFlow.collect { update ->
                    setRoute(update.newRoute)
                }
            }

            launch {
                NavigationFlows.routeCourseFlow.collect { course ->
                    onRouteCourseUpdated(course)
                }
            }

            launch {
                // Equal consecutive states are dropped, so setNavigationState and its notification
                // run only on real transitions.
                TrackRecorderFlows.state.distinctUntilChanged().collect { state ->
                    setNavigationState(state)
                }
            }

            launch {
                // Bundle updates are only stored; the next payload picks them up without a
                // notification.
                TrackRecorderFlows.dataCollectorBundle.collect { data ->
                    setBundle(data)
                }
            }
        }
    }


    override fun buildPayload(context: Context): ByteArray? {
        this.context = context.applicationContext

        try {
            val json = JSONObject()

            json.put("modelId", modelId)

            // Check if all data is available and the user is navigating to a destination
            val bundle = bundle
            val navigationState = navigationState
            val routeCourse = routeCourse
            val coordinates = coordinates
            val routeCollection = routeCollection
            val wearState = wearState

            // routeCourse and wearState are not required here; when missing, their keys fall back
            // to -1, 0, false or placeholder text.
            if (bundle != null && coordinates != null && routeCollection != null && navigationState != null &&
                (navigationState == RecordingState.STARTED || navigationState == RecordingState.PAUSED)
            ) {
                // Normal navigation updates
                json.put("valid", (20 * DateUtils.SECOND_IN_MILLIS).toInt())
                json.put("valid_ambient", (90 * DateUtils.SECOND_IN_MILLIS).toInt())
                json.put("update_after", (5 * DateUtils.SECOND_IN_MILLIS).toInt())

                json.put("navigating", true)

                json.put("remainingDistance", routeCourse?.remainingDistance ?: -1)
                json.put("routeDistance", routeCourse?.routeDistance ?: -1)
                json.put("coveredDistance", routeCourse?.coveredDistance ?: -1)

                json.put("finishReached", routeCourse?.finishReached ?: false)

                json.put("remainingTime", routeCourse?.remainingTimeMillis ?: -1L)
                json.put("distanceToRoute", routeCourse?.locationMatch?.distanceToRoute ?: 0)

                json.put("routeChangedCounter", routeChangedCounter)

                var dashboardTexts: DashboardTexts? = null
                // navistate 0 marks a missing state, the same id that refreshNavigationState never
                // holds on to.
                if (wearState != null && routeCourse != null) {
                    json.put("navistate", wearState.id)
                    dashboardTexts = wearState.dashboardTexts
                } else {
                    json.put("navistate", 0)
                }

                if (dashboardTexts != null && routeCourse != null) {
                    // Mutates the stored state's texts in place, so they are recomputed from the
                    // latest course on every payload build.
                    dashboardTexts.update(
                        routeCourse.nextCrossing(OutputChannel.WATCH),
                        routeCourse.remainingDistance,
                        routeCourse.locationMatch.distanceToRoute
                    )

                    json.put("dashboardUpperText", dashboardTexts.upperText ?: "")
                    json.put("dashboardLowerText", dashboardTexts.lowerText ?: "")
                    json.put("dashboardImage", dashboardTexts.image ?: "")
                    json.put("dashboardColor", dashboardTexts.color)
                } else {
                    json.put("dashboardUpperText", "")
                    // Placeholder shown while navigating but before any WearNavigationState
                    // exists.
                    json.put("dashboardLowerText", context.getString(R.string.pleaseWait))
                    json.put("dashboardImage", "")
                    json.put("dashboardColor", 0)
                }

                json.put("userLat", bundle.latitude)
                json.put("userLon", bundle.longitude)
            } else {
                // No navigation selected; send very long update period
                json.put("navigating", false)
                // 10 minutes gives 600000 ms, well inside Int range.
                json.put("valid", (10 * DateUtils.MINUTE_IN_MILLIS).toInt())
                json.put("valid_ambient", (10 * DateUtils.MINUTE_IN_MILLIS).toInt())
                json.put("update_after", (5 * DateUtils.MINUTE_IN_MILLIS).toInt())
            }

            return json.toString().toByteArray(charset = Charsets.UTF_8)
        } catch (exception: JSONException) {
            exception.printStackTrace()
        }

        return null
    }


    /**
     * Rebuilds the wear state from the latest course, unless the current dashboard text must still
     * be shown.
     */
    private fun refreshNavigationState() {
        val bundle = bundle
        val wearState = wearState
        val dashboardTexts = wearState?.dashboardTexts
        val routeCourse = routeCourse
        val coordinates = coordinates
        val routeCollection = routeCollection
        val context = context

        // Example: with a non-zero id and showUntil 5 s in the future, this returns without
        // rebuilding; id 0 or showUntil 0 never blocks a rebuild.
        if (wearState != null && wearState.id != 0 && dashboardTexts != null &&
            dashboardTexts.showUntil > 0L &&
            System.currentTimeMillis() < dashboardTexts.showUntil
        ) {
            // Keep the current dashboard text until its display time has passed
            return
        }

        // Checks the field, not a local copy, and accepts any recording state, including stopped
        // ones.
        if (context != null && bundle != null && navigationState != null && routeCourse != null &&
            coordinates != null && routeCollection != null
        ) {
            val newState = WearNavigationState(context, routeCourse)
            this.wearState = newState
            // Compares with the snapshot taken before the assignment; a new state with the same id
            // replaces the old one without a notification.
            if (wearState == null || newState.id != wearState.id) {
                notifyModelChanged()
            }
        }
    }


    private fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        this.routeCourse = routeCourse

        refreshNavigationState()
    }


    /**
     * Stores the latest data collector bundle.
     */
    fun setBundle(data: DataCollectorBundle) {
        bundle = data
    }

    /**
     * Called when the navigated route changes.
     */
    fun setRoute(json: GeoJson?) {
        // null or any other GeoJson type takes the else branch, which also drops routeCourse.
        if (json != null && json is GeoJsonFeatureCollection) {
            routeChangedCounter++
            routeCollection = json
            coordinates = json.joinedCoordinates()
        } else {
            routeChangedCounter++
            routeCollection = null
            coordinates = null
            routeCourse = null
        }

        // Notifies on every call, even when the same route is set again.
        notifyModelChanged()
    }

    /**
     * Called when the recording state changes.
     */
    fun setNavigationState(state: RecordingState) {
        navigationState = state

        notifyModelChanged()
    }

    /**
     * Sends the whole route to the wearable when requested.
     */
    fun handleRouteSyncRequest(requestPackage: DataPackage, requestHandler: RequestHandler) {
        val data = routeCollection
        // Replies with a null payload when no route is loaded.
        if (data != null) {
            requestHandler.sendResponse(requestPackage, RouteSyncRequest.RouteSyncPayload(data, routeChangedCounter))
        } else {
            requestHandler.sendResponse(requestPackage, null)
        }
    }
}
