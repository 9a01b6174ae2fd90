/*
 * Records a track in a foreground service: the RouteCourseManager delivers location fixes, and
 * each fix taken while STARTED is appended to currentPoints and currentTimes. Pause and stop close
 * that open stretch into a recorded Segment. buildTrack joins the closed segments and the open
 * stretch into a TourPath, and saveTrack creates or updates the track in the tracks repository.
 * publish then hands every built track, with the template collection, to TrackRecorderFlows and
 * trackingData. The recording state and active track id are persisted in TrackRecorderPreferences,
 * so a later onCreate can report an interrupted recording through crashedTracking until
 * resumeTracking or discardTracking settles it.
 */
package com.zendelix.showcase.trackrecorder

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.evlanor.MapLocationStatus
import app.challenge.ChallengeTracker
import app.extensions.toMetrics
import app.live.SingleLiveEvent
import app.navigation.NavigationNotifier
import app.navigation.RouteAnnouncer
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.gozo.R
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.matching.RouteMatcher
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.TracksRepository
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.framework.MapContainerFragment.MapController.LoadingState
import com.zendelix.showcase.trackrecorder.TrackTemplates.RecorderMode
import com.zendelix.showcase.trackrecorder.TrackTemplates.TrackingData
import com.zendelix.showcase.trackrecorder.TrackTemplates.TrackingEvent
import location.LocationState
import location.TrackRecorderStates.RecordingState
import location.TrackRecorderStates.RouteStateListener
import tracks.DataCollectorLocationSource

/**
 * Foreground service that records a track: it runs the [RouteCourseManager] (GPS statistics and
 * route matching while navigating), builds the recorded [Track] segment by segment, saves it to the
 * tracks repository and shows the recording notification. Screens bind to it through [LocalBinder].
 */
class TrackRecorderService : Service(), RouteStateListener, RouteCourseManager.Listener {

    /**
     * Travels as a serializable intent extra. Its ordinal is the PendingIntent request code in
     * createNotificationAction, so reordering the values changes which pending intents are
     * distinct. RETRIGGER_START ends the navigation; it does not start recording.
     */
    enum class NotificationAction { START, PAUSE, RESUME, STOP, RETRIGGER_START }
    /**
     * createIntent maps each value by name with NotificationAction.valueOf, so every name here
     * must also exist in NotificationAction or valueOf throws.
     */
    enum class Action { STOP }

    /** Lets the bound screen set the notification's icon and tap action. */
    fun interface NotificationListener {
        /**
         * Called on every notification update, after the default icon, title and actions are set,
         * so it can override them.
         */
        fun configure(builder: NotificationCompat.Builder)
    }

    /**
     * Returned by onBind. The property and the function return the same service instance.
     */
    inner class LocalBinder : Binder() {
        val service: TrackRecorderService get() = this@TrackRecorderService

        /**
         * Gives Java callers a method named service(), so this function does not clash with the
         * property getter, whose JVM name is also getService().
         */
        @JvmName("service")
        fun getService(): TrackRecorderService = this@TrackRecorderService
    }

    private val binder = LocalBinder()
    /**
     * Set in onCreate. The state property checks isInitialized, so it reads null before that.
     */
    private lateinit var routeCourseManager: RouteCourseManager
    private lateinit var preferences: TrackRecorderPreferences
    private var notificationListener: NotificationListener? = null
    /**
     * The LiveData that requestTrackingData hands out. publish fills it with postValue.
     */
    private val trackingData = MutableLiveData<TrackingData?>()
    /**
     * Null while nothing is being recorded. startRecording sets a new track and resumeTrack sets a
     * loaded one. stop and discardTracking clear it.
     */
    private var track: Track? = null
    private var templateCollection: GeoJsonFeatureCollection? = null
    /**
     * Closed stretches in recording order. currentSegment is the last of them.
     */
    private val segments = mutableListOf<Segment>()
    /**
     * Parallel to currentTimes: index i holds the fix whose time is currentTimes[i]. Both lists
     * are always cleared together.
     */
    private val currentPoints = mutableListOf<ApiLocation>()
    private val currentTimes = mutableListOf<Long>()
    /** Whether the recorded track is already in the tracks repository (then it is updated, else created). */
    private var stored = false
    private lateinit var challengeTracker: ChallengeTracker
    private lateinit var routeAnnouncer: RouteAnnouncer
    private lateinit var navigationNotifier: NavigationNotifier
    /**
     * Wall-clock millis of the last save, used to throttle unforced saves.
     */
    private var lastSave = 0L
    /**
     * Set when a start is requested while a template is loading, and consumed once after a
     * successful load. After a failed load it stays set, so a later successful retryLoading still
     * starts the recording.
     */
    private var startWhenLoaded = false

    val trackingMode = MutableLiveData<MapLocationStatus>()
    /** One-shot: the recorder's screen opens the ended track's page once, not again each time it comes back. */
    val trackingEvents = SingleLiveEvent<TrackingEvent>()
    /**
     * BUSY while loadTemplate runs, ERROR when the load returns no collection, and IDLE after
     * success.
     */
    val loadingState = MutableLiveData<LoadingState>(LoadingState.IDLE)
    /** Id of a recording left running when the process ended, until it is resumed or discarded. */
    val crashedTracking = MutableLiveData<String?>()
    /**
     * Built in onCreate on top of routeCourseManager. It cannot be read before onCreate.
     */
    lateinit var locationSource: DataCollectorLocationSource
        private set
    /**
     * Set by loadTemplate and cleared by stop and stopNavigation. retryLoading does nothing
     * without it.
     */
    var templateId: String? = null
        private set

    val state: RecordingState? get() = if (::routeCourseManager.isInitialized) routeCourseManager.state else null
    /**
     * True only for STARTED or PAUSED, so both a null state and STOPPED count as inactive.
     */
    val isActive: Boolean get() = state == RecordingState.STARTED || state == RecordingState.PAUSED
    /**
     * Unlike state, this reads routeCourseManager without an initialization check, so it may only
     * be used after onCreate.
     */
    val dataBundle: DataCollectorBundle? get() = routeCourseManager.getLatestData()
    val currentSegment: Segment? get() = segments.lastOrNull()

    fun currentState(): RecordingState? = state
    fun isRecording(): Boolean = state == RecordingState.STARTED

    /**
     * The manager is initialized before any listener is registered. The service registers itself
     * under both listener interfaces, and routeAnnouncer is registered the same way.
     */
    override fun onCreate() {
        super.onCreate()
        preferences = TrackRecorderPreferences(this)
        routeCourseManager = RouteCourseManager(this, false, LocationState())
        routeCourseManager.initialize()
        routeCourseManager.registerListener(this as RouteStateListener)
        routeCourseManager.registerListener(this as RouteCourseManager.Listener)
        challengeTracker = ChallengeTracker(applicationContext)
        routeAnnouncer = RouteAnnouncer(applicationContext)
        navigationNotifier = NavigationNotifier(applicationContext)
        routeCourseManager.registerListener(challengeTracker)
        routeCourseManager.registerListener(routeAnnouncer as RouteStateListener)
        routeCourseManager.registerListener(routeAnnouncer as RouteCourseManager.Listener)
        routeCourseManager.registerListener(navigationNotifier)
        routeAnnouncer.start()
        locationSource = DataCollectorLocationSource(routeCourseManager)
        // A state other than STOPPED left in the preferences means a recording was still running
        // when the process ended.
        if (preferences.recordingState != RecordingState.STOPPED) crashedTracking.value = preferences.activeTrackId
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getStringExtra(EXTRA_OOI_ID)?.let {
            // resumeTrack also returns true when this track is already the current one, so the
            // recording starts in that case too.
            if (resumeTrack(it)) startRecording(null)
        }
        when (intent?.getSerializableExtra(EXTRA_NOTIFICATION_ACTION) as? NotificationAction) {
            NotificationAction.START, NotificationAction.RESUME -> startRecording(null)
            NotificationAction.PAUSE -> pause()
            NotificationAction.STOP -> stop()
            // Drops the route matcher and template and refreshes the notification; the recording
            // state is untouched.
            NotificationAction.RETRIGGER_START -> onNavigationEnded()
            null -> {}
        }
        // START_STICKY lets the system recreate the service with a null intent; both branches
        // above handle a null intent.
        return START_STICKY
    }

    /**
     * Removes exactly the listeners registered in onCreate, and releases the manager last.
     */
    override fun onDestroy() {
        routeCourseManager.unregisterListener(this as RouteStateListener)
        routeCourseManager.unregisterListener(this as RouteCourseManager.Listener)
        routeCourseManager.unregisterListener(challengeTracker)
        routeCourseManager.unregisterListener(routeAnnouncer as RouteStateListener)
        routeCourseManager.unregisterListener(routeAnnouncer as RouteCourseManager.Listener)
        routeCourseManager.unregisterListener(navigationNotifier)
        routeAnnouncer.stop()
        routeCourseManager.release()
        super.onDestroy()
    }

    // region listeners

    fun setListener(listener: NotificationListener?) {
        notificationListener = listener
        // Only while recording or paused, so an idle service does not post a notification.
        if (isActive) updateNotification()
    }

    fun addDataListener(listener: RouteStateListener) {
        // Goes straight to the manager, so this requires onCreate to have run; the aliases below
        // forward here.
        routeCourseManager.registerListener(listener)
    }

    fun removeDataListener(listener: RouteStateListener) {
        routeCourseManager.unregisterListener(listener)
    }

    fun addListener(listener: RouteStateListener) = addDataListener(listener)
    fun removeListener(listener: RouteStateListener) = removeDataListener(listener)
    fun registerDataCollectorListener(listener: RouteStateListener) = addDataListener(listener)
    fun unregisterDataCollectorListener(listener: RouteStateListener) = removeDataListener(listener)

    fun addRouteListener(listener: RouteCourseManager.Listener) {
        // Same precondition as addDataListener; the two aliases below forward here.
        routeCourseManager.registerListener(listener)
    }

    fun removeRouteListener(listener: RouteCourseManager.Listener) {
        routeCourseManager.unregisterListener(listener)
    }

    fun registerRouteCourseListener(listener: RouteCourseManager.Listener) = addRouteListener(listener)
    fun unregisterRouteCourseListener(listener: RouteCourseManager.Listener) = removeRouteListener(listener)

    // endregion

    /** The recorded track and template route; starts the recording at once when [startDirectly] is set. */
    fun requestTrackingData(trackId: String?, startDirectly: Boolean): LiveData<TrackingData?> {
        // While another track is being recorded, resumeTrack changes nothing and its result is
        // ignored here.
        trackId?.let { resumeTrack(it) }
        if (startDirectly) {
            // A start requested during a template load is deferred until the template arrives, so
            // route matching is in place first.
            if (loadingState.value == LoadingState.BUSY) startWhenLoaded = true else startRecording(null)
        }
        // Only seeds an initial value, so a value already published is not replaced.
        if (trackingData.value == null) trackingData.value = TrackingData(track, templateCollection)
        return trackingData
    }

    @JvmOverloads
    fun loadTemplate(mode: RecorderMode, templateId: String, shareToken: String? = null, deleteTemplate: Boolean = false) {
        // The id and mode are stored before the asynchronous load so retryLoading can repeat it
        // after an error.
        this.templateId = templateId
        preferences.setRecorderMode(mode)
        TrackRecorderFlows.setTemplateMode(mode)
        loadingState.value = LoadingState.BUSY
        val query = NavigationQuery.builder().build()
        OAX(this).navigation().loadNavigationGeoJson(templateId, query).async { collection ->
            if (collection == null) {
                // Keeps templateId, so retryLoading can try again.
                loadingState.postValue(LoadingState.ERROR)
                return@async
            }
            templateCollection = collection
            // Only NAVIGATION mode matches the position against the route; TEMPLATE mode only
            // shows the collection.
            if (mode == RecorderMode.NAVIGATION) routeCourseManager.routeMatcher = RouteMatcher(collection)
            if (deleteTemplate) RepositoryManager.instance(this).routes.deleteByIds(listOf(templateId))
            publish()
            loadingState.postValue(LoadingState.IDLE)
            // Runs the start deferred by requestTrackingData, then clears the flag.
            if (startWhenLoaded) {
                startWhenLoaded = false
                startRecording(null)
            }
        }
    }

    fun retryLoading() {
        val id = templateId ?: return
        // Falls back to NAVIGATION when no mode is stored. shareToken and deleteTemplate take
        // their defaults.
        loadTemplate(preferences.recorderMode ?: RecorderMode.NAVIGATION, id)
    }

    fun start(category: CategoryTree?) = startRecording(category)

    fun startRecording(category: CategoryTree?) {
        // Returns without a track when fine location is not granted.
        if (state == RecordingState.STARTED) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        // From PAUSED the same track and segments continue. In every other state a fresh track is
        // created.
        if (state != RecordingState.PAUSED) {
            val args = Bundle()
            category?.let {
                args.putString(TracksRepository.ARG_CATEGORY_ID, it.id)
                args.putString(TracksRepository.ARG_CATEGORY_TITLE, it.title)
                preferences.setDefaultTrackingCategoryId(it.id)
            }
            // Uses the category title when it is non-empty, otherwise the generic track string.
            args.putString(TracksRepository.ARG_TITLE, category?.title?.takeIf { it.isNotEmpty() } ?: getString(R.string.track))
            track = RepositoryManager.instance(this).tracks.newItem(args)
            // The first save of a fresh track must create it rather than update it.
            stored = false
            segments.clear()
            preferences.activeTrackId = track?.id
        }
        // Each start or resume begins a new open stretch; pause has already closed the previous
        // one.
        currentPoints.clear()
        currentTimes.clear()
        routeCourseManager.start()
        saveTrack(true)
    }

    fun pause() {
        // Only a running recording can be paused.
        if (state != RecordingState.STARTED) return
        routeCourseManager.pause()
        // The points recorded up to the pause are a recorded stretch of their own, not a pause.
        closeSegment(pauseSegment = false)
        saveTrack(true)
    }

    fun stop() {
        if (!isActive) return
        // Closes the open stretch first, so the last points are part of the saved path.
        closeSegment(pauseSegment = false)
        // Stored before the track's page opens on it.
        saveTrack(true, waitForStore = true)
        // Captured before track is cleared, so the edit event can still carry the id.
        val trackId = track?.id
        routeCourseManager.stop()
        routeCourseManager.routeMatcher = null
        templateId = null
        templateCollection = null
        preferences.setRecorderMode(null)
        preferences.activeTrackId = null
        preferences.setActiveTrackSaveTimestamp(0)
        TrackRecorderFlows.setTemplateMode(RecorderMode.NONE)
        track = null
        segments.clear()
        // track is null by now, so buildTrack yields null and observers receive an empty
        // TrackingData.
        publish()
        // Emitted last, after the track is already stored.
        trackId?.let { trackingEvents.value = TrackingEvent(TrackingEvent.Type.EDIT_TRACK, it) }
    }

    /** Continues the recording interrupted when the process ended. */
    fun resumeTracking() {
        // The saved state is read before resumeTrack, which leaves the recorder PAUSED. A
        // recording that was STARTED starts again, while a paused one stays paused.
        val id = preferences.activeTrackId ?: return
        val savedState = preferences.recordingState
        crashedTracking.value = null
        resumeTrack(id)
        if (savedState == RecordingState.STARTED) startRecording(null)
    }

    /** Drops the recording interrupted when the process ended. */
    fun discardTracking() {
        crashedTracking.value = null
        // Deletes the half-recorded track from the repository before the preferences forget its
        // id.
        preferences.activeTrackId?.let { RepositoryManager.instance(this).tracks.deleteByIds(listOf(it)) }
        preferences.activeTrackId = null
        preferences.recordingState = RecordingState.STOPPED
        preferences.setRecorderMode(null)
        track = null
        segments.clear()
        publish()
    }

    /** Loads the saved track [trackId] to record on; false when it is not in the repository. */
    private fun resumeTrack(trackId: String): Boolean {
        // No load happens while active or when this id is already current. The result is true only
        // when the current track has this id: while recording A, resumeTrack(B) returns false and
        // changes nothing.
        if (isActive || track?.id == trackId) return track?.id == trackId
        // Blocking load; a missing track gives false.
        val loaded = RepositoryManager.instance(this).tracks.load(trackId).sync() ?: return false
        track = loaded
        // The track already exists in the repository, so later saves update it.
        stored = true
        segments.clear()
        loaded.path?.segments?.filterNotNull()?.let { segments.addAll(it) }
        preferences.activeTrackId = loaded.id
        // Flattens every coordinate of every segment, in order. Altitude is set only when it is
        // not NaN.
        val locations = segments.flatMap { it.asGeoJson().joinedCoordinates() }.map { point ->
            Location("track").apply { latitude = point.latitude; longitude = point.longitude; if (!point.altitude.isNaN()) altitude = point.altitude }
        }
        // Restores the manager in PAUSED, so recording continues only after a start.
        routeCourseManager.recoverState(DataCollectorBundle(), locations, locations, RecordingState.PAUSED)
        publish()
        return true
    }

    fun addImage(image: Image): Boolean {
        val current = track ?: return false
        // Images are added only while recording or paused.
        if (!isActive) return false
        track = current.newBuilder().addImage(image).build()
        saveTrack(true)
        return true
    }

    fun setRecordingCategory(category: CategoryTree) {
        val current = track ?: return
        preferences.setDefaultTrackingCategoryId(category.id)
        // Replaces the track's category with a TRACK-type category built from the tree's id and
        // title.
        track = current.newBuilder().category(Category.builder().id(category.id).title(category.title).ooiType(OoiType.TRACK).build()).build()
        saveTrack(true)
    }

    fun deleteSegment(segmentId: String) {
        // Saves only when at least one segment was removed.
        if (segments.removeAll { it.id == segmentId }) saveTrack(true)
    }

    fun updateWaypoint(segmentId: String, title: String, icon: WaypointIcon, description: String?) {
        // An unknown id (index -1) returns without change.
        val index = segments.indexOfFirst { it.id == segmentId }.takeIf { it >= 0 } ?: return
        val segment = segments[index]
        // Keeps the segment's other meta fields when it has meta, otherwise starts from empty
        // meta.
        val meta = (segment.meta?.newBuilder() ?: Segment.Meta.builder())
            .title(title)
            .waypointIcon(icon.name)
            .waypointDescription(description)
            .build()
        segments[index] = segment.newBuilder().meta(meta).build()
        saveTrack(true)
    }

    /**
     * Each call makes a new random id. The points become a LineString, the times are stored as a
     * JSON array under the times property key, and the meta marks the segment as RECORDED with the
     * given pause flag.
     */
    private fun segmentOf(points: List<ApiLocation>, times: List<Long>, pauseSegment: Boolean): Segment =
        Segment.builder()
            .id(java.util.UUID.randomUUID().toString())
            .from(
                GeoJsonFeature.builder()
                    .geometry(LineString.builder().coordinates(points.toList()).build())
                    .addProperty(Segment.FEATURE_PROPERTY_KEY_TIMES, ObjectMappers.getSharedMapper().valueToTree<JsonNode>(times.toList()))
                    .build() as GeoJson
            )
            .meta(Segment.Meta.builder().inputType(InputType.RECORDED).isPauseSegment(pauseSegment).build())
            .build()

    private fun closeSegment(pauseSegment: Boolean) {
        // A line needs at least two points, so a stretch of one point is dropped: one fix gives no
        // segment, three fixes give one.
        if (currentPoints.size > 1) segments.add(segmentOf(currentPoints, currentTimes, pauseSegment))
        currentPoints.clear()
        currentTimes.clear()
    }

    private fun buildTrack(): Track? {
        val current = track ?: return null
        // Includes the open stretch without closing it, so the path stays current between saves.
        val all = if (currentPoints.size > 1) segments + segmentOf(currentPoints, currentTimes, false) else segments.toList()
        val path = TourPath.builder().segments(all).build()
        // The start point is the track's own point, else the first coordinate of the first
        // segment, else the first open point.
        val start = current.point ?: all.firstOrNull()?.asGeoJson()?.joinedCoordinates()?.firstOrNull() ?: currentPoints.firstOrNull()
        // Metrics are recomputed from the whole path on every build.
        return current.newBuilder().path(path).point(start).metrics(path.toMetrics(null)).build()
    }

    private fun saveTrack(force: Boolean, waitForStore: Boolean = false) {
        val now = System.currentTimeMillis()
        // Unforced saves run at most once per interval. With lastSave 10000 and now 35000 the
        // 25000 ms gap is under 30000, so the save is skipped; at 40000 it proceeds.
        if (!force && now - lastSave < SAVE_INTERVAL_MS) return
        // Without a track, nothing is saved and lastSave stays as it was.
        val built = buildTrack() ?: return
        lastSave = now
        val repository = RepositoryManager.instance(this).tracks
        // The first save creates the track and later saves update it.
        val request = if (stored) repository.update(built) else repository.create(built)
        // Flips as soon as a request exists, whatever that request's outcome.
        if (request != null) stored = true
        // stop needs the store finished before its edit event; other saves run asynchronously
        // without a callback.
        if (waitForStore) request?.sync() else request?.async(null)
        preferences.setActiveTrackSaveTimestamp(now)
        publish(built)
    }

    /**
     * The default argument builds the track at call time.
     */
    private fun publish(built: Track? = buildTrack()) {
        TrackRecorderFlows.setTrack(built)
        // postValue may be called off the main thread; observers get the value later.
        trackingData.postValue(TrackingData(built, templateCollection))
    }

    /** Ends the navigation or template of the recording; the recording itself goes on. */
    fun stopNavigation() {
        // Clearing templateId also makes retryLoading a no-op afterwards.
        templateId = null
        onNavigationEnded()
    }

    private fun onNavigationEnded() {
        routeCourseManager.routeMatcher = null
        templateCollection = null
        // Sets mode NONE, whereas stop clears the mode to null.
        preferences.setRecorderMode(RecorderMode.NONE)
        TrackRecorderFlows.setTemplateMode(RecorderMode.NONE)
        publish()
        if (isActive) updateNotification()
    }

    // region notification

    private fun updateNotification() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every update; creating a channel that already exists does not change it.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_tracking), NotificationManager.IMPORTANCE_LOW))
        }
        // A running recording offers Pause, and any other state offers Resume.
        val recording = state == RecordingState.STARTED
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.notification_channel_tracking))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(
                if (recording) createNotificationAction(this, android.R.drawable.ic_media_pause, getString(R.string.tourplanner_pause), NotificationAction.PAUSE)
                else createNotificationAction(this, android.R.drawable.ic_media_play, getString(R.string.nav_proceed), NotificationAction.RESUME)
            )
            .addAction(createNotificationAction(this, android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.nav_stop_recording), NotificationAction.STOP))
        notificationListener?.configure(builder)
        val notification = builder.build()
        try {
            // Makes the service foreground under this id, so the fallback notify replaces the same
            // notification.
            startForeground(NOTIFICATION_ID, notification)
        } catch (e: RuntimeException) {
            // foreground start not allowed from the background: keep the plain notification
            manager.notify(NOTIFICATION_ID, notification)
        }
    }

    // endregion

    // region RouteStateListener / RouteCourseManager.Listener

    override fun onDataUpdated(data: DataCollectorBundle) {
        TrackRecorderFlows.setDataCollectorBundle(data)
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        // Every fix goes to the flows, but only a STARTED recording stores points.
        TrackRecorderFlows.setLocations(locations)
        if (state != RecordingState.STARTED) return
        // Only the newest fix of each batch is recorded.
        val location = locations.lastOrNull() ?: return
        val builder = ApiLocation.builder().latitude(location.latitude).longitude(location.longitude)
        if (location.hasAltitude()) builder.altitude(location.altitude)
        currentPoints.add(builder.build())
        currentTimes.add(location.time)
        // An unforced save, throttled by SAVE_INTERVAL_MS.
        saveTrack(false)
    }

    override fun onStateChanged(previous: RecordingState, current: RecordingState) {
        // Persisted so onCreate can detect an interrupted recording.
        preferences.recordingState = current
        TrackRecorderFlows.setState(current)
        if (current == RecordingState.STOPPED) {
            // Removes the notification and ends the service once recording is stopped.
            stopForeground(true)
            stopSelf()
        } else {
            updateNotification()
        }
    }

    /**
     * The remaining callbacks are required by the listener interfaces and do nothing here.
     */
    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {}

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}

    override fun onRouteChanged(old: GeoJson?, new: GeoJson?, destinationReached: Boolean) {}

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {}

    // endregion

    companion object {
        private const val CHANNEL_ID = "tracking"
        /**
         * Shared by startForeground and notify so both act on one notification.
         */
        private const val NOTIFICATION_ID = 4711
        /**
         * 30 s between unforced saves.
         */
        private const val SAVE_INTERVAL_MS = 30_000L
        private const val EXTRA_NOTIFICATION_ACTION = "notification_action"
        private const val EXTRA_OOI_ID = "ooi_id"

        @JvmStatic
        fun createIntent(context: Context, action: Action): Intent =
            Intent(context, TrackRecorderService::class.java).putExtra(EXTRA_NOTIFICATION_ACTION, NotificationAction.valueOf(action.name))

        /** Resumes the recording of the saved track [ooiId]. */
        @JvmStatic
        fun createIntent(context: Context, ooiId: String): Intent =
            Intent(context, TrackRecorderService::class.java).putExtra(EXTRA_OOI_ID, ooiId)

        @JvmStatic
        fun createNotificationAction(context: Context, @DrawableRes icon: Int, title: String, action: NotificationAction): NotificationCompat.Action {
            val intent = Intent(context, TrackRecorderService::class.java).putExtra(EXTRA_NOTIFICATION_ACTION, action)
            // Each action has its own request code (its ordinal), so the pending intents do not
            // replace one another. FLAG_UPDATE_CURRENT refreshes the extras, and FLAG_IMMUTABLE
            // keeps them fixed.
            val pending = PendingIntent.getService(context, action.ordinal, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            return NotificationCompat.Action(icon, title, pending)
        }
    }
}
