/*
 * Sits between a DataCollector and the navigation consumers. It receives the collector's
 * route-state callbacks and stores each incoming raw location. While a RouteMatcher is set, it
 * hands the newest location to a RouteCourseUpdateTask, and the task's result becomes the current
 * RouteCourse. Results go to two listener groups: RouteStateListeners get collector data plus
 * either the corrected or the raw location list, and Listener objects get route changes and course
 * updates, which are also pushed to NavigationFlows. initialize() must run before callbacks
 * arrive, at most one matching task runs at a time, and replacing or clearing the matcher cancels
 * pending work.
 */
package com.zendelix.navigation

import android.content.Context
import android.location.Location
import android.os.AsyncTask
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.OA
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import kotlin.properties.Delegates
import kotlin.random.Random
import location.LocationState
import com.zendelix.datacollector.DataCollector
import location.TrackRecorderStates

/**
 * Controls a [RecordingStates] and [RouteMatcher] object for the position predictions while navigating a route.
 *
 * @param context Android context, needed for location and sensor access.
 * @param enableRouteMatching Used to decide which position data will be recorded for the track.
 * @param dataCollectorConfig Configuration for the underlying [RecordingStates].
 */
class RouteCourseManager(
    val context: Context,
    enableRouteMatching: Boolean,
    dataCollectorConfig: LocationState
) : TrackRecorderStates.RouteStateListener {

    /**
     * Owns the collector: start, pause, stop and restore are forwarded to it, and after
     * initialize() its callbacks arrive on this manager.
     */
    private val dataCollector: DataCollector = DataCollector(context, dataCollectorConfig)
    /**
     * Receivers of the forwarded collector callbacks; registerListener keeps duplicates out.
     */
    private val dataCollectorListeners: MutableList<TrackRecorderStates.RouteStateListener> = mutableListOf()
    /**
     * The most recently started matching task, kept so that new locations can be dropped while it
     * runs and so that it can be cancelled.
     */
    private var routeCourseUpdateTask: RouteCourseUpdateTask? = null

    /**
     * The list of locations displayed by this route course manager. When [isRouteMatchingEnabled] is true,
     * all out-of-course and course corrected positions are recorded here.
     */
    private val _latestLocations = mutableListOf<Location>()

    /**
     * The list of unmodified locations taken from the GPS sensor during the current recording status.
     */
    private val _originalLocations = mutableListOf<Location>()

    /**
     * Receivers of route changes and course updates; internal visibility lets code in the same
     * module read or change the list directly.
     */
    internal val routeCourseListeners: MutableList<Listener> = mutableListOf()

    /**
     * The current route matching state.
     */
    var routeCourse: RouteCourse? = null

    /**
     * Serves as a data source for location objects when building a route course object for keeping
     * an user on-track they are navigating along a route.
     */
    var routeMatcher: RouteMatcher? by Delegates.observable(null) { _, old: RouteMatcher?, new: RouteMatcher? ->
        if (old != new) {
            // Read before cancelRouteCourseUpdate() clears routeCourse: when the matcher is nulled
            // because the finish was reached, this is still true, so listeners learn that the
            // destination was reached.
            val destinationReached = routeCourse?.finishReached ?: false
            // Any result still pending belongs to the old matcher, so it is dropped.
            cancelRouteCourseUpdate()
            routeCourseListeners.forEach { listener: Listener ->
                listener.onRouteChanged(old?.route, new?.route, destinationReached)
            }
            NavigationFlows.update(NavigationFlows.RouteUpdate(old?.route, new?.route, destinationReached))
        }
    }

    /**
     * Chooses whether the corrected list or the raw list is exposed and forwarded; it is fixed at
     * construction.
     */
    private val isRouteMatchingEnabled: Boolean = enableRouteMatching

    /**
     * Must be called before recording, because this is the only place the manager subscribes to
     * the collector's location and state callbacks.
     */
    fun initialize() {
        dataCollector.load()
        dataCollector.addListener(this)
    }

    internal fun cancelRouteCourseUpdate() {
        OA.sharedConfiguration?.logger?.d(
            RouteCourseManager::class.java.simpleName,
            "cancelRouteCourseUpdate()"
        )
        // cancel(false) lets a running doInBackground finish, but AsyncTask then calls onCancelled
        // instead of onPostExecute, so the callback cannot set routeCourse again.
        routeCourse = null
        routeCourseUpdateTask?.cancel(false)
    }

    /**
     * Feeds 500 synthetic locations to the collector, tracing a jittered rectangular loop that
     * starts at the last exposed location; it does nothing when no location exists yet.
     */
    fun debugMakeTrackLonger() {
        val lastLocation = latestLocations.lastOrNull() ?: return

        val start = ApiLocation.builder()
            .latitude(lastLocation.latitude)
            .longitude(lastLocation.longitude)
            .build()

        // Coordinate deltas of one destinationPoint step at bearings 0 and 90; they are the unit
        // for the step height and width.
        val distLat = start.destinationPoint(1.0, 0.0).latitude - start.latitude
        val distLon = start.destinationPoint(1.0, 90.0).longitude - start.longitude

        // Step size grows with recorded distance: a total of 3000 gives a factor of 3 + 2 = 5 unit
        // deltas per step.
        val scale = {
            val totalDistKm = dataCollector.dataBundle.totalDistance / 1500
            3 + totalDistKm
        }

        val width = scale() * distLon
        val height = scale() * distLat

        // Each point moves by the offset plus uniform jitter in [-size/2, size/2), so a step of
        // width w travels between 0.5w and 1.5w. The point keeps the previous time and is passed
        // straight to the collector.
        fun addPoint(lastLocation: Location, offsetX: Double, offsetY: Double, size: Double): Location {
            val rng = Random(System.currentTimeMillis())
            val newLat = lastLocation.latitude + offsetY + rng.nextDouble() * size - (size / 2.0)
            val newLon = lastLocation.longitude + offsetX + size * rng.nextDouble() - (size / 2.0)
            return Location("debug").apply {
                latitude = newLat
                longitude = newLon
                altitude = lastLocation.altitude + 0.5
                time = lastLocation.time
                accuracy = 1f
                dataCollector.onChanged(this)
            }
        }

        // Net offsets cancel out: x runs -50, +100, -100, +50 steps and y runs +50, -100, +50, so
        // the loop ends near its start apart from jitter.
        var l = Location(lastLocation)
        for (x in 1..50) l = addPoint(l, -width, 0.0, width)
        for (y in 1..50) l = addPoint(l, 0.0, height, height)
        for (x in 1..100) l = addPoint(l, width, 0.0, width)
        for (y in 1..100) l = addPoint(l, 0.0, -height, height)
        for (x in 1..100) l = addPoint(l, -width, 0.0, width)
        for (y in 1..50) l = addPoint(l, 0.0, height, height)
        for (x in 1..50) l = addPoint(l, width, 0.0, width)
    }

    /**
     * Provides public read-only access for the up-to-date data collection the underlying [RecordingStates] object.
     */
    fun getLatestData(): DataCollectorBundle = dataCollector.dataBundle

    /**
     * A collection of the most recent locations, taken from the underlying [RecordingStates] object.
     * Source location information can be modified, e.g. to correct a location to display it on the matched course.
     */
    val latestLocations: List<Location>
        get() = if (isRouteMatchingEnabled) _latestLocations.toList() else _originalLocations.toList()

    /**
     * A collection of the most recent original, unmodified locations, taken from the underlying [RecordingStates] object.
     */
    val originalLocations: List<Location>
        get() = _originalLocations.toList()

    /**
     * Passthrough method for reading the recording state of the object.
     * See [RecordingStates.state] for details.
     */
    val state: TrackRecorderStates.RecordingState
        get() = dataCollector.state

    /**
     * Whether the manager is actively recording position data.
     * @see [RecordingStates.isRecording]
     */
    val isActive: Boolean
        get() = dataCollector.isRecording

    override fun onDataUpdated(data: DataCollectorBundle) {
        dataCollectorListeners.forEach { it.onDataUpdated(data) }
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        OA.sharedConfiguration?.logger?.d(
            RouteCourseManager::class.java.simpleName,
            "onGPSSignalStateChanged(). gpsSignalMissing: $gpsSignalMissing, gpsEnabled: $gpsEnabled"
        )
        dataCollectorListeners.forEach { it.onGPSSignalStateChanged(gpsSignalMissing, gpsEnabled) }
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        // Only the newest location of a batch is used, and an empty batch is ignored; every used
        // location is recorded as original even if matching later drops it.
        val location = locations.lastOrNull() ?: return
        _originalLocations.add(location)
        // A local copy, so the null check and the task use the same matcher even if the property
        // changes meanwhile.
        val routeMatcher = this.routeMatcher

        OA.sharedConfiguration?.logger?.d(
            RouteCourseManager::class.java.simpleName,
            "onLocationsUpdated(). Matcher != null: ${routeMatcher != null}"
        )

        if (routeMatcher != null) {
            // only one instance of task is allowed to run
            if (routeCourseUpdateTask?.status == AsyncTask.Status.RUNNING) {
                // While a task runs, the new location takes no part in matching and never enters
                // the corrected list; it stays only in the original list.
                return
            }

            // Matching runs on a background thread, and this callback runs later on the main
            // thread from onPostExecute.
            routeCourseUpdateTask =
                RouteCourseUpdateTask(
                    routeMatcher,
                    dataCollector.state,
                    dataCollector.dataBundle
                ) {
                    // Coordinates of features the matcher passed over are appended before the
                    // matched location, so the corrected list also holds their points in order.
                    for (feature in it.locationMatch.skippedFeatures) {
                        _latestLocations.addAll(feature.joinedCoordinates().map(ApiLocation::asLocation))
                    }

                    _latestLocations.add(it.locationMatch.location)
                    // Listeners receive the live backing list rather than a copy, unlike the
                    // latestLocations getter.
                    if (isRouteMatchingEnabled) {
                        dataCollectorListeners.forEach { listener: TrackRecorderStates.RouteStateListener ->
                            listener.onLocationsUpdated(_latestLocations)
                        }
                    } else {
                        dataCollectorListeners.forEach { listener: TrackRecorderStates.RouteStateListener ->
                            listener.onLocationsUpdated(_originalLocations)
                        }
                    }
                    routeCourse = it
                    routeCourseListeners.forEach { listener: Listener -> listener.onRouteCourseUpdated(it) }
                    NavigationFlows.update(it)

                    // Reaching the finish clears the matcher; its observer then reports
                    // onRouteChanged with destinationReached true and clears routeCourse.
                    if (routeCourse?.finishReached == true) {
                        this.routeMatcher = null
                    }
                }.also {
                    // The newest location is the task's single argument.
                    it.execute(location)
                }
            return
        }

        // no route matching available
        _latestLocations.add(location)
        if (isRouteMatchingEnabled) {
            dataCollectorListeners.forEach { it.onLocationsUpdated(_latestLocations) }
        } else {
            dataCollectorListeners.forEach { it.onLocationsUpdated(_originalLocations) }
        }
    }

    override fun onStateChanged(previous: TrackRecorderStates.RecordingState, current: TrackRecorderStates.RecordingState) {
        OA.sharedConfiguration?.logger?.d(
            RouteCourseManager::class.java.simpleName,
            "onStateChanged(). Previous: $previous, current: $current"
        )
        // The matcher observer reacts only to a real change, so the explicit cancel still clears
        // routeCourse and stops any task when no matcher was set.
        if (current == TrackRecorderStates.RecordingState.STOPPED) {
            routeMatcher = null
            cancelRouteCourseUpdate()
        }
        dataCollectorListeners.forEach { it.onStateChanged(previous, current) }
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        dataCollectorListeners.forEach { it.onTrackingThresholdCrossed(isLowSpeed) }
    }

    fun pause() {
        OA.sharedConfiguration?.logger?.d(
            RouteCourseManager::class.java.simpleName,
            "pause() called"
        )
        dataCollector.pauseRecording()
    }

    fun recoverState(
        data: DataCollectorBundle,
        locations: List<Location>,
        originalLocations: List<Location>,
        state: TrackRecorderStates.RecordingState
    ) {
        OA.sharedConfiguration?.logger?.d(
            RouteCourseManager::class.java.simpleName,
            "recoverState() called. State: $state, originalLocations: ${originalLocations.size}, dataBundle: $data"
        )
        // Both lists are replaced rather than appended to, and the collector is restored from the
        // original, unmatched list.
        _latestLocations.clear()
        _latestLocations.addAll(locations)
        _originalLocations.clear()
        _originalLocations.addAll(originalLocations)
        dataCollector.restore(data, originalLocations, state)
    }

    fun registerListener(listener: TrackRecorderStates.RouteStateListener) {
        OA.sharedConfiguration?.logger?.d(
            RouteCourseManager::class.java.simpleName,
            "registerListener()"
        )
        if (listener !in dataCollectorListeners) {
            dataCollectorListeners.add(listener)
            // A new listener is brought up to date at once with the current bundle, the exposed
            // location list and the low-speed flag; registering the same listener twice does
            // nothing.
            dataCollector.dataBundle.also { data ->
                listener.onDataUpdated(data)
                if (isRouteMatchingEnabled) {
                    listener.onLocationsUpdated(_latestLocations)
                } else {
                    listener.onLocationsUpdated(_originalLocations)
                }
                listener.onTrackingThresholdCrossed(data.isLowSpeed)
            }
        }
    }

    fun release() {
        // Unlike stop(), this also unsubscribes from the collector, so the manager gets no further
        // callbacks.
        dataCollector.close()
        dataCollector.removeListener(this)
        cancelRouteCourseUpdate()
        _latestLocations.clear()
        _originalLocations.clear()
    }

    /**
     * Starts, or resumes recording position data.
     */
    fun start() {
        OA.sharedConfiguration?.logger?.d(
            RouteCourseManager::class.java.simpleName,
            "start() called"
        )
        dataCollector.startRecording()
    }

    /**
     * Stops updating position data.
     */
    fun stop() {
        OA.sharedConfiguration?.logger?.d(
            RouteCourseManager::class.java.simpleName,
            "stop() called"
        )
        dataCollector.stopRecording()
        // Both location lists are emptied after recording stops, so a later start begins a fresh
        // track.
        _latestLocations.clear()
        _originalLocations.clear()
    }

    fun unregisterListener(listener: TrackRecorderStates.RouteStateListener) {
        OA.sharedConfiguration?.logger?.d(
            RouteCourseManager::class.java.simpleName,
            "unregisterListener()"
        )
        dataCollectorListeners.remove(listener)
    }

    fun unregisterListener(listener: Listener) {
        OA.sharedConfiguration?.logger?.d(
            RouteCourseManager::class.java.simpleName,
            "registerListener()"
        )
        routeCourseListeners.remove(listener)
    }

    /**
     * Allows other classes to receive updated route course information from this [RouteCourseManager] instance.
     */
    interface Listener {
        /**
         * destinationReached is true when the course held before the change had reached its
         * finish.
         */
        fun onRouteChanged(old: GeoJson?, new: GeoJson?, destinationReached: Boolean)

        fun onRouteCourseUpdated(routeCourse: RouteCourse)
    }

    fun registerListener(listener: Listener) {
        OA.sharedConfiguration?.logger?.d(
            RouteCourseManager::class.java.simpleName,
            "registerListener()"
        )
        if (listener !in routeCourseListeners) {
            routeCourseListeners.add(listener)
            // A new Listener immediately receives the current course if one exists; duplicates are
            // ignored.
            routeCourse?.let(listener::onRouteCourseUpdated)
        }
    }
}
