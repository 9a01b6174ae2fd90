/*
 * Drives a map screen for recording a track through a bound TrackRecorderService. onStart starts
 * and binds the service, and onStop unbinds it. Once the service is connected and the fragment is
 * resumed, tryRegisterObservers consumes the one-shot template arguments and observes the
 * service's LiveData streams. Tracking data arrives in onChanged, which drops updates that come
 * too fast and redraws track, images, waypoints and navigation overlays through
 * withMapInteraction. Starting a recording passes a login check, one-time knowledge pages and
 * device checks first. Images picked while the service is missing or refuses them wait in
 * pendingImages until the next connection.
 */
package app.fragments

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.PointerIcon
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import app.access.UserAccessGate
import app.binding.LayoutHolder
import dialog.AlertDialogFragment
import app.display.DimensionUtils
import app.edit.ImagePickerDialog
import app.edit.WaypointBottomSheet
import app.extensions.canExecuteTransaction
import app.extensions.observeWithDelay
import app.extensions.toApiLocation
import app.units.format.FormatterFactory
import app.gallery.ImageViewerFragment
import app.geo.ProjectRegionChecker
import app.action2.ActionRequest
import app.location.LocationUtils
import app.map.GeoJsonLayer
import app.map.GeoJsonOverlays
import com.zendelix.showcase.framework.MapContainerFragment.MapController
import app.evlanor.MapLocationStatus
import app.evlanor.SpeedDialOptions
import app.menu.MenuItemId
import app.menu.Navigator
import app.menu.PaddingChange
import app.navigation.NavigationSupport
import app.permissions.PermissionUtils
import app.prefs.FirstLaunchTracker
import app.search.SearchFragment
import app.search.SearchFragment.SearchState
import app.search.SuggestFragment
import location.TrackRecorderStates.RecordingState
import location.TrackRecorderStates.RouteStateListener
import app.map.MapFeature
import app.ui.fragments.AppLaunchIntents
import app.fragments.FunctionObserver
import app.ui.fragments.LocationSettingsHelper
import app.utils.Log
import app.ui.fragments.SnippetFactory
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.gozo.R
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.OA
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.createDarkCalloutLayout
import com.zendelix.showcase.framework.createSnackbar
import com.zendelix.showcase.framework.createTextViewFromRes
import com.zendelix.showcase.framework.getRecordingFlags
import com.zendelix.showcase.framework.isDarkMode
import com.zendelix.showcase.framework.updateSnackbar
import com.zendelix.showcase.framework.views.AutoSizeFloatingActionButton
import com.zendelix.showcase.map.MapColors
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.trackrecorder.TrackRecorderController
import com.zendelix.showcase.trackrecorder.TrackRecorderOverflowDialogFragment
import com.zendelix.showcase.trackrecorder.TrackRecorderPreferences
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.showcase.trackrecorder.TrackTemplates.RecorderMode
import com.zendelix.showcase.trackrecorder.TrackTemplates.TrackingData
import com.zendelix.showcase.trackrecorder.TrackTemplates.TrackingEvent
import com.zendelix.showcase.trackrecorder.views.NavigationViewContainer
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Acts as a listener for several collaborators at once: the service's data and route callbacks,
 * the search and suggestion child fragments, dialogs, the waypoint sheet and the image picker.
 * Each callback only reads or changes this fragment's fields or forwards to trackRecorderService.
 */
class TrackRecorderFragment2 :
    AppBarMapFragment(),
    AlertDialogFragment.ButtonListener,
    RouteStateListener,
    SearchFragment.SearchFragmentListener,
    SuggestFragment.SuggestListener,
    Observer<TrackingData?>,
    RouteCourseManager.Listener,
    WaypointBottomSheet.Listener,
    ImagePickerDialog.Listener {

    /**
     * Created in onCreate; being lateinit, it must not be read before onCreate has run.
     */
    private lateinit var formatter: FormatterFactory
    /**
     * Holds a value only between onServiceConnected and onServiceDisconnected or
     * unbindRecorderService, so every use goes through a null check and does nothing while it is
     * null.
     */
    private var trackRecorderService: TrackRecorderService? = null
    private var searchFragment: SearchFragment? = null
    private var suggestFragment: SuggestFragment? = null
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null
    private var snackbar: Snackbar? = null
    private var fabCamera: View? = null
    private var trackRecorderController: TrackRecorderController? = null
    private var navigationViewContainer: NavigationViewContainer? = null
    /**
     * Restored from and written to the saved state under KEY_IMAGE_URI; it is only non-null after
     * a restore.
     */
    private var imageUri: Uri? = null
    private var trackingData: TrackingData? = null
    /**
     * Id of the track being recorded, set by onChanged while recording and cleared otherwise.
     * onImageSelected does nothing without it, because it is used as the parent id of new images.
     */
    private var ooiId: String? = null
    /**
     * Last route course from onRouteCourseUpdated. onChanged reads it to draw a beeline between
     * the raw and the matched location, and onRouteChanged resets it to null.
     */
    private var routeCourse: RouteCourse? = null
    /**
     * Copied from trackingSettings on every onChanged call, even when the update is then dropped.
     * onRouteChanged compares it to NAVIGATION.
     */
    private var templateMode: RecorderMode? = null
    /**
     * FIFO queue of images the service could not take yet. onServiceConnected drains it from the
     * front.
     */
    private val pendingImages: MutableList<Image> = ArrayList()
    /**
     * Wall-clock time in ms of the last applied tracking update. onChanged uses it to drop updates
     * that arrive too fast while recording.
     */
    private var lastTrackUpdateTime: Long = 0
    private var visibleElevationProfilePageIndex: Int? = null
    /**
     * Set in onCreate; it is read for the recorder mode, the navigating flag and whether the
     * map-lock knowledge page may be shown.
     */
    private lateinit var trackingSettings: TrackRecorderPreferences

    /**
     * The same connection object is passed to bindService and unbindService, which the platform
     * needs in order to pair the two calls.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            OA.sharedConfiguration?.logger?.d(
                javaClass.simpleName,
                "onServiceConnected() called"
            )
            // Also starts the service, so it keeps running as a started service after this
            // fragment unbinds, as long as it is recording.
            startTrackRecorderService()
            val trackRecorderService =
                (service as TrackRecorderService.LocalBinder).service
            trackRecorderService.setListener { builder -> // Configures the recording notification's icon and tap action.
                val icon =
                    arguments?.getInt(
                        KEY_MENU_ITEM_ICON_SELECTED,
                        arguments?.getInt(KEY_MENU_ITEM_ICON) ?: 0
                    ) ?: 0
                // An icon value of 0 means neither argument key was set, so the notification keeps
                // the icon the service already uses.
                if (icon != 0) {
                    builder.setSmallIcon(icon)
                }

                // Request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                // refreshes its extras. FLAG_IMMUTABLE gives the explicit mutability that recent
                // Android versions require.
                builder.setContentIntent(
                    PendingIntent
                        .getActivity(
                            trackRecorderService,
                            0,
                            IntentFactory.createShowMenuIntent(
                                trackRecorderService,
                                MenuItemId.TRACK_RECORDER
                            ),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                )
            }
            // The field is assigned before the state is applied and before tryRegisterObservers
            // runs, because that method returns early while the field is null.
            this@TrackRecorderFragment2.trackRecorderService = trackRecorderService
            trackRecorderService.state?.let {
                applyTrackingState(it, true)
            }
            // Registers this fragment for data and route callbacks; both are removed again in
            // onServiceDisconnected and unbindRecorderService.
            trackRecorderService.addDataListener(this@TrackRecorderFragment2)
            trackRecorderService.addRouteListener(this@TrackRecorderFragment2)
            // Resume and connection can happen in either order, so observers are registered from
            // both places; whichever comes later finds both the service and a resumed lifecycle.
            tryRegisterObservers()

            // Drains the queue head-first. At the first image the service refuses, it stops and
            // leaves that image and all later ones in order for the next connection.
            while (!pendingImages.isEmpty()) {
                if (!trackRecorderService.addImage(pendingImages[0])) break
                pendingImages.removeAt(0)
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            OA.sharedConfiguration?.logger?.d(
                javaClass.simpleName,
                "onServiceDisconnected() called"
            )
            // Called by the platform only when the service process dies unexpectedly; a normal
            // unbind is handled by unbindRecorderService.
            trackRecorderService?.removeDataListener(this@TrackRecorderFragment2)
            trackRecorderService?.removeRouteListener(this@TrackRecorderFragment2)
            trackRecorderService = null
        }
    }

    /**
     * Unbinds first, then detaches the listeners. The service is stopped only when it is not
     * recording, so an active recording keeps running in the background after onStop.
     */
    private fun unbindRecorderService() {
        OA.sharedConfiguration?.logger?.d(
            TrackRecorderFragment2::class.java.simpleName,
            "unbindService() called"
        )
        val activity: Context = requireActivity()
        activity.unbindService(serviceConnection)
        trackRecorderService?.let {
            it.removeDataListener(this@TrackRecorderFragment2)
            it.removeRouteListener(this@TrackRecorderFragment2)
            if (!it.isActive) {
                activity.stopService(Intent(activity, TrackRecorderService::class.java))
            }
        }
        trackRecorderService = null
    }

    /**
     * startService can throw, for example when background starts are not allowed. The exception is
     * logged and swallowed so that binding can still go ahead.
     */
    private fun startTrackRecorderService() {
        activity?.apply {
            try {
                startService(Intent(this, TrackRecorderService::class.java))
            } catch (e: Exception) {
                e.printStackTrace()
                OA.sharedConfiguration?.logger?.e(javaClass.simpleName, "startService() failed", e)
            }
        }
    }

    /**
     * Starting the service before binding to it keeps it alive beyond this binding.
     * BIND_AUTO_CREATE creates the service if it is not running yet.
     */
    private fun bindRecorderService() {
        OA.sharedConfiguration?.logger?.d(
            TrackRecorderFragment2::class.java.simpleName,
            "bindService() called"
        )
        startTrackRecorderService()
        val activity: Context = requireActivity()
        activity.bindService(
            Intent(
                activity,
                TrackRecorderService::class.java
            ),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    /**
     * Clears the field as well, so the next showRecordingSnackbar call builds a new snackbar
     * instead of updating one that was dismissed.
     */
    private fun dismissSnackbar() {
        snackbar?.let {
            it.dismiss()
            snackbar = null
        }
    }

    /**
     * UI changes are made only while the fragment is resumed, not being removed and has not saved
     * its state, because showing or dismissing dialogs after state is saved would fail.
     */
    private fun applyTrackingState(state: RecordingState, initialSetup: Boolean = false) {
        if (isResumed && !isRemoving && !isStateSaved) {
            dismissDialog(TAG_PROCEED_WITH_TRACKING_DIALOG)
            // Only STOPPED removes the loading snackbar; the other states leave it in place.
            if (state == RecordingState.STOPPED) {
                dismissSnackbar()
            }
        }
    }

    /**
     * NAVIGATION gets the short navigation title; every other mode, NONE included, gets the
     * tracking title.
     */
    fun updateTitle(templateMode: RecorderMode) {
        setToolbarTitle2(
            getString(
                if (templateMode == RecorderMode.NAVIGATION) R.string.nav_start_short
                else R.string.notification_channel_tracking
            )
        )
    }

    /**
     * A null recorder mode in the preferences is treated as NONE.
     */
    fun updateTitleFromSettings() {
        updateTitle(trackingSettings.recorderMode ?: RecorderMode.NONE)
    }

    /**
     * Returns true at once; the image is built later inside the loadUser callback. Without an
     * ooiId, that is when no track is being recorded, the callback returns and no image or toast
     * is produced.
     */
    override fun onImageSelected(fragment: ImagePickerDialog, uri: Uri, location: Location?): Boolean {
        UserAccessGate.loadUser(this) { user ->
            val parentId = ooiId ?: return@loadUser
            // While recording, the image is placed at the last coordinate of the recorded path.
            // Otherwise it uses the location from the picker, then the device's last known
            // location, and stays null if neither exists.
            val point: ApiLocation? =
                if (trackRecorderService?.state == RecordingState.STARTED) {
                    trackingData?.track?.path?.asGeoJson()?.joinedCoordinates()?.lastOrNull()
                } else {
                    location?.toApiLocation()
                        ?: LocationUtils.getLastKnownLocation(context)?.toApiLocation()
                }
            // The bundle passes the URI and parent track id to the image repository's newItem,
            // which creates the item the builder starts from.
            val images = RepositoryManager.instance(requireContext()).images
            val bundle = Bundle()
            bundle.putString(KEY_IMAGE_URI, uri.toString())
            bundle.putString(KEY_PARENT_ID, parentId)
            val builder = (images.newItem(bundle).newBuilder() as Image.Builder)
                .point(point)
                .addRelation(ImageSnippet.Relation.IS_GALLERY)
            // Author and source come from the loaded user. With no user, both are passed as null.
            val meta = Meta.builder()
                .author(user?.meta?.author)
                .source(user?.meta?.source)
                .build()
            val image = (builder.meta(meta) as Image.Builder).build()
            // Copied into a local val so the null check and addImage act on the same instance.
            val service = trackRecorderService
            // Images the service refuses, or that arrive before a connection, are queued and sent
            // by onServiceConnected. The success toast is shown in both cases.
            if (service == null || !service.addImage(image)) {
                pendingImages.add(image)
            }
            Toast.makeText(requireContext(), R.string.alert_image_success_text, Toast.LENGTH_SHORT)
                .show()
        }
        return true
    }

    override fun onMapEvent(fragment: MapFragment, action: MapFragment.MapEvent) {
        super.onMapEvent(fragment, action)
        canExecuteTransaction()
    }

    /**
     * Dispatches on the dialog's tag; the tags are the companion constants used when the dialogs
     * were shown. LocationSettingsHelper gets every click afterwards, whatever the tag.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        super.onButtonClick(fragment, which)
        when (fragment.tag) {
            // Any button other than positive discards the crashed recording, including the
            // negative button; this dialog cannot be cancelled.
            TAG_RESUME_CRASHED_TRACKING_DIALOG -> if (which == DialogInterface.BUTTON_POSITIVE) {
                trackRecorderService?.resumeTracking()
            } else {
                trackRecorderService?.discardTracking()
            }

            TAG_POWER_SAVE_DIALOG -> if (which == DialogInterface.BUTTON_POSITIVE) {
                startActivity(IntentFactory.createBatterySaverSettingsIntent(requireContext()))
            }

            TAG_BATTERY_USAGE_RESTRICTED_DIALOG -> if (which == DialogInterface.BUTTON_POSITIVE) {
                startActivity(IntentFactory.createAppSettingsIntent(requireContext()))
            }

            // In the proceed-with-tracking dialog, only the negative button stops recording; other
            // buttons leave it running.
            TAG_PROCEED_WITH_TRACKING_DIALOG -> if (which == DialogInterface.BUTTON_NEGATIVE) {
                stopRecording()
            }

            TAG_CAMERA_NOT_LOGGED_IN_DIALOG -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Navigator.login(this@TrackRecorderFragment2, dialogTag = LOGIN_DIALOG_TAG)
                }
            }

            TAG_NAVIGATION_ERROR_DIALOG -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Retry after a navigation template failed to load: builds a new instance in
                    // TEMPLATE mode with the service's templateId and startDirectly set, so
                    // recording starts without navigation.
                    val track = createTemplateInstance(
                        requireContext(),
                        RecorderMode.TEMPLATE,
                        trackRecorderService?.templateId,
                        startDirectly = true
                    )
                    val intent = Intent()
                    track.arguments?.let { bundle ->
                        intent.putExtras(bundle)
                    }
                    // If the delegate cannot handle the feature intent, the new instance is shown
                    // directly as a fragment.
                    if (!delegate.handleFeatureWithIntent(MenuItemId.TRACK_RECORDER, intent)) {
                        delegate.showFragment(track, null)
                    }
                }
            }
        }
        LocationSettingsHelper.handleDialogResult(fragment, which)
    }

    /**
     * Forwards the deletion to the service; nothing happens while no service is bound.
     */
    override fun onSegmentDeleteRequested(fragment: WaypointBottomSheet, segmentId: String) {
        OA.sharedConfiguration?.logger?.d(
            TrackRecorderFragment2::class.java.simpleName,
            "onDeleteRequested(). SegmentId: $segmentId"
        )
        trackRecorderService?.deleteSegment(segmentId)
    }

    /**
     * Returns true only when every check passes. Each failed check returns false at once: the
     * permission request, location disabled, no GPS, a last known location outside the project
     * region, power saving, and background restriction. Recording starts only on success, except
     * in the no-GPS case.
     */
    private fun checkRecordingRequirements(
        trackingCategory: CategoryTree? = null,
        startRecording: Boolean
    ): Boolean {
        // A false result here means the permission request is pending; onRequestPermissionsResult
        // calls requestRecordingStart again once the user has answered.
        if (!PermissionUtils.requestLocationPermission(this)) {
            return false
        }
        if (!LocationSettingsHelper.checkLocationEnabled(this)) {
            return false
        }
        // Without built-in GPS a toast warns the user, and recording still starts when requested,
        // yet the method returns false.
        if (!LocationUtils.hasGps(requireContext())) {
            Toast.makeText(context, R.string.no_build_in_GPS, Toast.LENGTH_LONG).show()
            if (startRecording) {
                startRecording(trackingCategory)
            }
            return false
        }
        val lastKnownLocation = LocationUtils.getLastKnownLocation(context)

        // The region check is skipped when there is no last known location, so an unknown position
        // never blocks recording.
        if (lastKnownLocation != null && ProjectRegionChecker.isOutsideRegion(
                context,
                lastKnownLocation.toApiLocation()
            )
        ) {
            Toast.makeText(
                context,
                R.string.alert_trackrecorder_not_in_project_bounds,
                Toast.LENGTH_LONG
            ).show()
            return false
        }
        val powerManager = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
        val activityManager = activity?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Power saving mode blocks the start and offers a dialog whose positive button opens the
        // battery saver settings in onButtonClick.
        if (powerManager.isPowerSaveMode) {
            showDialog(
                AlertDialogFragment.builder()
                    .title(getString(R.string.alert_power_saving_head))
                    .message(getString(R.string.alert_power_saving_text))
                    .positiveButton(getString(R.string.settings))
                    .neutralButton(getString(R.string.cancel))
                    .build(),
                TAG_POWER_SAVE_DIALOG
            )
            return false
        }
        // ActivityManager.isBackgroundRestricted only exists from API 28 (P), so older devices
        // always pass this check.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !activityManager.isBackgroundRestricted) {
            if (startRecording) {
                startRecording(trackingCategory)
            }
            true
        } else {
            showDialog(
                AlertDialogFragment.builder()
                    .title(getString(R.string.alert_power_saving_head))
                    .message(getString(R.string.trackrecording_alertrestricted_text))
                    .positiveButton(getString(R.string.settings))
                    .neutralButton(getString(R.string.cancel))
                    .build(),
                TAG_BATTERY_USAGE_RESTRICTED_DIALOG
            )
            false
        }
    }

    /**
     * Creates the snackbar once and afterwards only updates its text and progress, so repeated
     * loading states reuse one snackbar. Returns null when there is no view and no existing
     * snackbar.
     */
    private fun showRecordingSnackbar(text: String, withProgress: Boolean): Snackbar? {
        val current = snackbar
        if (current == null) {
            view?.let {
                // Places the snackbar 8dp below the status bar. For example, at density 2.0 and a
                // 48 px status bar, 16 + 48 gives 64 px.
                val yPos: Int =
                    TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics)
                        .toInt() + DimensionUtils.getStatusBarHeight(activity)
                snackbar = createSnackbar(requireContext(), it, text, withProgress, yPos, true)
                snackbar?.view?.elevation = 0f
            }
        } else {
            updateSnackbar(current, text, withProgress)
        }
        return snackbar
    }

    /**
     * The camera button's tint follows the map style only when the app itself is in dark mode; in
     * light mode it keeps its tint.
     */
    override fun onMapStyleChanged(isDarkMap: Boolean) {
        super.onMapStyleChanged(isDarkMap)
        if (!requireContext().isDarkMode) {
            return
        }
        fabCamera?.backgroundTintList = ContextCompat.getColorStateList(
            requireContext(),
            if (isDarkMap) R.color.oa_gray_3f else R.color.oa_white
        )
    }

    /**
     * Collapses the search so the map is visible, then fits the map to the picked location.
     */
    override fun onLocationPicked(
        fragment: SuggestFragment,
        suggestion: LocationSuggestion
    ) {
        searchFragment?.collapseSearch()
        withMapInteraction { it.fitToLocationSuggestion(suggestion, true) }
    }

    /**
     * Only waypoint snippets of type OTHER get an edit callout; every other snippet, and a
     * waypoint callout that cannot be built, falls back to the parent's info view.
     */
    override fun onSnippetInfoView(fragment: MapFragment, snippet: OoiSnippet): View? {
        if (snippet.getType() == OoiType.OTHER) {
            val waypoint =
                if (snippet is OtherSnippet) snippet.data?.type else null
            if (waypoint == OtherSnippetData.Type.WAYPOINT) {
                return createDarkCalloutLayout(requireContext()).apply {
                    addView(createTextViewFromRes(requireContext(), R.string.edit).apply {
                        // Each lookup on tap returns silently when data is missing: no recorded
                        // segments, no waypoint data, or no closest segment.
                        setOnClickListener {
                            hideSnippetSheet()
                            val segments = trackingData?.track?.path?.segments
                                ?: return@setOnClickListener
                            val snippetWaypoint =
                                ((snippet as? OtherSnippet)?.data as? WaypointSnippetData)?.waypoint
                                    ?: return@setOnClickListener
                            // The waypoint belongs to the segment whose point lies closest to it.
                            val closestSegment = segments.minByOrNull {
                                it.point.distanceTo(snippetWaypoint.point)
                            }
                            // The segment id picked here is what onSegmentAction and
                            // onSegmentDeleteRequested later receive back from the bottom sheet.
                            val segmentId = closestSegment?.id ?: return@setOnClickListener
                            showDialog(
                                WaypointBottomSheet.newInstance(
                                    WaypointBottomSheet.Mode.TRACKRECORDER,
                                    segmentId,
                                    snippetWaypoint.title,
                                    snippetWaypoint.description,
                                    snippetWaypoint.icon.name
                                ),
                                TAG_WAYPOINT_BOTTOM_SHEET_DIALOG
                            )
                        }
                    })
                }
            }
        }
        return super.onSnippetInfoView(fragment, snippet)
    }

    /**
     * Called with the service's tracking data, delivered via observeWithDelay. It drops updates
     * that come too fast, then redraws all recording overlays on the map, or clears them when not
     * recording.
     */
    override fun onChanged(trackingData: TrackingData?) {
        OA.sharedConfiguration?.logger?.d(
            TrackRecorderFragment2::class.java.simpleName,
            "onChanged(). TrackingData Changed"
        )

        val isActive = trackRecorderService?.isActive ?: false

        // Refreshed before the throttle check, so onRouteChanged sees the current mode even when
        // this update is dropped.
        templateMode = trackingSettings.recorderMode

        val isNavigation = (
            NavigationSupport.isNavigationEnabled(requireContext()) &&
                templateMode === RecorderMode.NAVIGATION
            )

        val now = System.currentTimeMillis()
        val elapsed = now - lastTrackUpdateTime
        val delay = if (snippetShown) 5000 else 1000
        // While recording, updates closer than 1000 ms apart, or 5000 ms while a snippet sheet is
        // shown, are dropped rather than postponed. For example, with the last update at 10000 ms,
        // one at 10600 ms is dropped and one at 11200 ms is applied.
        if (isActive && elapsed < delay) {
            Log.log(
                TrackRecorderFragment2::class.java.name,
                "Skipping track update, last update was $elapsed ago"
            )
            return
        }
        // Only applied updates move the timestamp, so dropped ones do not push the next allowed
        // time further out.
        lastTrackUpdateTime = System.currentTimeMillis()

        this.trackingData = trackingData
        updateTitleFromSettings()
        val collection = trackingData?.collection
        val newTrack = trackingData?.track
        // A track is drawn only while the service is recording; any other case goes to the else
        // branch, which disables the camera button.
        if (newTrack != null && isActive) {
            ooiId = newTrack.id
            val pm = context?.packageManager
            // Devices without any camera hide the button for good; otherwise a disabled button is
            // enabled again at full opacity.
            if (pm == null || !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                fabCamera?.visibility = View.GONE
            } else if (fabCamera?.isEnabled == false) {
                fabCamera?.alpha = 1f
                fabCamera?.isEnabled = true
            }
            val images = newTrack.images
            // Maps each snippet to its map features: images first, then waypoints, then navigation
            // crossings. Since putAll replaces equal keys, a later snippet's features win over an
            // earlier equal one.
            val map = images.map {
                Pair<OoiSnippet, List<MapFeature>?>(
                    it as OoiSnippet,
                    GeoJsonOverlays.createImageOverlay(requireContext(), it, GeoJsonLayer.GEOJSON_TRACKING_IMAGE_ICONS)
                )
            }
                .toMap().toMutableMap()
            map.putAll(
                SnippetFactory.waypointSnippets(requireContext(), newTrack.waypoints).map {
                    Pair(
                        it,
                        GeoJsonOverlays.createSnippetOverlay(requireContext(), it)
                    )
                }.toMap()
            )
            // A null result from createTrackOverlays becomes an empty list, so the template and
            // beeline layers can still be added.
            val geoJsonLayers = GeoJsonOverlays.createTrackOverlays(
                requireContext(),
                newTrack,
                GeoJsonLayer.GEOJSON_TRACKING
            )?.toMutableList() ?: mutableListOf()
            collection?.let {
                geoJsonLayers.addAll(GeoJsonOverlays.createTemplate(collection))
                // Crossing snippets are added only in navigation mode, with no layers of their own
                // (null features).
                if (isNavigation) {
                    val segmentList = collection.getFeatures()
                        .filter {
                            NavigationUtils.isCrossingFeature(it, null)
                        }
                    map.putAll(
                        SnippetFactory.crossingSnippets(requireContext(), segmentList)
                            .map {
                                Pair(
                                    it,
                                    null
                                )
                            }.toMap()
                    )
                }
                routeCourse?.let {
                    val appConfig = OAApplication.getAppConfig(context)
                    val isDevelopment = appConfig?.isDebugMode() ?: false
                    // The beeline from the raw to the matched location is drawn only when off the
                    // route, or always in debug builds.
                    if (!it.onRoute || isDevelopment) {
                        geoJsonLayers.addAll(
                            GeoJsonOverlays.createBeeline(
                                it.locationMatch.rawLocation.toApiLocation(),
                                it.locationMatch.matchedLocation.toApiLocation(),
                                it.onRoute
                            )
                        )
                    }
                }
            }
            val overlays = mapOf(newTrack to geoJsonLayers.toList())
            // Keeps only snippet targets whose ids are in the new map, adds or refreshes those
            // targets and the track trail, then applies all of it in one change.
            withMapInteraction { m ->
                val builder = m.snippetUpdater.retainSnippetTargets(map.keys.map { it.id })
                map.forEach { (snippet, layers) -> builder.addSnippetTarget(snippet, layers) }
                overlays.forEach { (track, layers) -> builder.addDetailedTrail(track, layers) }
                m.applySnippetChanges(builder)
            }
        } else {
            ooiId = null
            fabCamera?.alpha = 0.5f
            fabCamera?.isEnabled = false
        }
        // When not recording, all snippet targets and trails are cleared, even when the else
        // branch above already ran.
        if (!isActive) {
            withMapInteraction { it.applySnippetChanges(it.snippetUpdater.clearTargets().clearTrails()) }
        }
    }

    /**
     * Treats a picked suggestion like typing its title, so the suggestion list searches for that
     * title.
     */
    override fun onSuggestionPicked(
        fragment: SuggestFragment,
        suggestion: SearchSuggestion
    ) {
        onSearchQueryChanged(searchFragment, suggestion.title)
    }

    /**
     * Opens the image viewer at the tapped image when it belongs to the recorded track; any other
     * snippet, or an image not found by id, goes to the parent handler.
     */
    override fun onSnippetInfoClick(fragment: MapFragment, snippet: OoiSnippet) {
        trackingData?.track?.let {
            if (it.images.isEmpty() || snippet.type !== OoiType.IMAGE) {
                return@let
            }
            val index =
                it.images.indexOfFirst { image -> image.id == snippet.id }
            if (index != -1) {
                delegate.showFragment(ImageViewerFragment.newInstance(it.images, index), null)
                return
            }
        }
        super.onSnippetInfoClick(fragment, snippet)
    }

    /**
     * Builds the map control options and moves the camera button with them, so it follows the
     * controls' visibility and offsets.
     */
    override fun createSpeedDialOptions(uiState: PaddingChange): SpeedDialOptions {
        val speedDialOptionsBuilder = super.createSpeedDialOptions(uiState).toBuilder()
        val hide = isListShown
        val optionsBuilder = speedDialOptionsBuilder.showControls(!hide).showAttribution(false)
        optionsBuilder.showScaleBar(false)
        trackRecorderController?.applyUiState(uiState, optionsBuilder)
        navigationViewContainer?.applyUiState(uiState, optionsBuilder)

        // With a map selection the button is hidden and not moved. Otherwise it is hidden while a
        // snippet is shown, and moved by the bottom offset (never negative) and the horizontal
        // offset. A null mapController is handled like no selection.
        val (alpha: Float, translationY: Float, translationX: Float) =
            mapController?.let {
                if (it.hasMapSelection()) {
                    Triple(0f, 0f, 0f)
                } else {
                    Triple(
                        if (snippetShown) 0f else 1f,
                        optionsBuilder.bottomOffset().coerceAtLeast(0f),
                        optionsBuilder.horizontalOffset()
                    )
                }
            } ?: Triple(
                if (snippetShown) 0f else 1f,
                optionsBuilder.bottomOffset().coerceAtLeast(0f),
                optionsBuilder.horizontalOffset()
            )

        // The camera button fades and moves together with the map controls.
        val animateAlpha = if (fabCamera?.isEnabled == false && alpha == 1f) 0.5f else alpha
        // Taps count only when fully visible, so a hidden or disabled-looking button cannot be
        // pressed.
        fabCamera?.isClickable = alpha == 1f
        // Cancelling first stops a running animation from overwriting the alpha set on the next
        // line.
        fabCamera?.animate()?.cancel()
        fabCamera?.alpha = animateAlpha
        // translationY is negated because the bottom offset has to lift the button upward.
        fabCamera?.animate()?.apply {
            this.alpha(animateAlpha)
            this.translationX(translationX)
            this.translationY(-translationY)
        }?.start()
        // The tint matches the map's interaction color for the current map controller.
        fabCamera?.backgroundTintList = ColorStateList.valueOf(
            MapColors.getMapInteractColor(requireContext(), mapController)
        )
        return optionsBuilder.build()
    }

    /**
     * Offers two items, list and map. The returned controller's callbacks are empty, so it
     * supplies items without switching views itself.
     */
    override fun createNavigationController(): AppBarMapFragment.NavigationController {
        val itemList = AppBarMapFragment.NavigationItem(
            R.string.list,
            R.drawable.ic_menu_list_group_b_24dp,
            TAG_LIST_FRAGMENT
        )
        val itemMap = AppBarMapFragment.NavigationItem(
            R.string.map,
            R.drawable.ic_menu_map_group_b,
            TAG_MAP_FRAGMENT
        )
        val list: MutableList<AppBarMapFragment.NavigationItem> = ArrayList()
        list.add(itemList)
        list.add(itemMap)
        return object : NavigationController(list) {
            override fun showItem(item: AppBarMapFragment.NavigationItem) {}
            override fun setControlsEnabled(enabled: Boolean) {}
            override fun hideView() {}
        }
    }

    /**
     * Opens the details screen for the picked object via the delegate.
     */
    override fun onOoiPicked(fragment: SuggestFragment, suggestion: OoiSuggestion) {
        val detailsFragment = OoiDetailsFragment.newInstanceForSuggestion(suggestion)
        delegate.showFragment(detailsFragment, null)
    }

    override fun getDefaultNavigationItemTag(): String {
        return TAG_MAP_FRAGMENT
    }

    /**
     * Loads a template only when both the id and a valid RecorderMode are in the data and a
     * service is bound. A stop action is sent to the service as a STOP intent through
     * startService, which does not need a binding.
     */
    override fun consumeIntentData(intentData: Bundle): Boolean {
        val templateId = intentData.getString(KEY_TEMPLATE_ID)
        val modeObj = intentData.getSerializable(KEY_TEMPLATE_MODE)
        val mode = modeObj as? RecorderMode
        if (templateId != null && mode != null) {
            trackRecorderService?.loadTemplate(mode, templateId, deleteTemplate = false)
        }
        val action = intentData.getString(KEY_INTENT_ACTION)
        if (action == ACTION_STOP_TRACK_RECORDING) {
            val stopIntent = TrackRecorderService.createIntent(requireContext(), TrackRecorderService.Action.STOP)
            requireContext().startService(stopIntent)
        }
        return super.consumeIntentData(intentData)
    }

    override fun onQuerySubmitted(fragment: SearchFragment, query: String) {
        onSearchQueryChanged(fragment, query)
    }

    /**
     * Does nothing when a fragment transaction cannot run now, so no commit happens after state is
     * saved.
     */
    override fun onSearchStateChanged(fragment: SearchFragment, action: SearchState) {
        if (!canExecuteTransaction()) {
            return
        }
        when (action) {
            // MENU expands the menu when no suggestion is open; otherwise it pops the whole child
            // back stack, which closes the suggestions.
            SearchState.MENU -> if (childFragmentManager.backStackEntryCount == 0) {
                onExpand()
            } else {
                childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }

            SearchState.OPEN -> {
                suggestFragment?.let {
                    // The suggestion view model is reset only on the first open, when the back
                    // stack is empty, so reopening from an open state keeps its results.
                    if (childFragmentManager.backStackEntryCount == 0) {
                        it.resetViewModel()
                    }
                    childFragmentManager
                        .beginTransaction()
                        .show(it)
                        .addToBackStack(TAG_FRAGMENT_SUGGEST)
                        .commit()
                }
            }

            // Hiding also clears the TAG_FRAGMENT_SUGGEST entry; the back stack listener then
            // collapses the search and clears the query when no entries remain.
            SearchState.CLOSE -> hideFragment(suggestFragment, TAG_FRAGMENT_SUGGEST)

            else -> {}
        }
    }

    override fun onEnterCoordinatesPicked(
        fragment: SuggestFragment,
        suggestion: EnterCoordinatesSuggestion
    ) {
    }

    /**
     * A null segmentId means the current segment; when there is no current segment either, or no
     * service, nothing is updated.
     */
    override fun onSegmentAction(
        fragment: WaypointBottomSheet,
        segmentId: String?,
        title: String,
        icon: WaypointIcon,
        description: String?
    ) {
        val id = segmentId ?: trackRecorderService?.currentSegment?.id ?: return
        trackRecorderService?.updateWaypoint(
            id,
            title,
            icon,
            description
        )
    }

    /**
     * Always reports the back press as consumed, whatever the state.
     */
    override fun consumeBackPress(): Boolean {
        return true
    }

    override fun isSplitScreenEnabled(): Boolean {
        return false
    }

    /**
     * Only asks the service to pause; the UI follows through onStateChanged.
     */
    private fun pauseRecording() {
        OA.sharedConfiguration?.logger?.d(
            TrackRecorderFragment2::class.java.simpleName,
            "pauseRecording()"
        )
        trackRecorderService?.pause()
    }

    override fun onCoordinatePicked(fragment: SuggestFragment, suggestion: CoordinateSuggestion) {
        searchFragment?.collapseSearch()
        withMapInteraction {
            it.fitToSuggestion(suggestion, true)
        }
    }

    /**
     * Shown when the TTS voice data check fails; no click handler in this fragment reacts to its
     * tag.
     */
    fun showTtsInstallDialog() {
        AlertDialogFragment.builder()
            .message(getString(R.string.voice_output_missing_package))
            .positiveButton(getString(R.string.yes))
            .negativeButton(getString(R.string.no))
            .build()
            .show(childFragmentManager, TAG_INSTALL_TTS_DATA_DIALOG)
    }

    /**
     * Images arrive already built; each is offered to the service and queued when there is no
     * service or it refuses.
     */
    override fun onImagesSelected(fragment: ImagePickerDialog, images: List<Image>) {
        OA.sharedConfiguration?.logger?.d(
            TrackRecorderFragment2::class.java.simpleName,
            "onAddedImages(). Image-Size: " + images.size
        )
        // An empty selection returns before the toast, so no success message is shown.
        if (images.isEmpty()) {
            return
        }
        for (image in images) {
            if (trackRecorderService == null || !trackRecorderService!!.addImage(image)) {
                pendingImages.add(image)
            }
        }
        Toast.makeText(requireContext(), R.string.alert_image_success_text, Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * Turns on location following when it is off, so returning to the screen centers on the user
     * again.
     */
    private fun onResumeFragment() {
        withMapInteraction {
            if (it.trackingMode == MapLocationStatus.NONE) {
                it.trackingMode = MapLocationStatus.FOLLOW
            }
        }
    }

    fun showNavigationEndedToast() {
        Toast.makeText(
            requireContext(),
            getString(NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID),
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Counts a recording start in analytics unless the service is resuming from PAUSED; a null
     * state counts as a new start. Nothing starts while no service is bound.
     */
    fun startRecording(trackingCategory: CategoryTree?) {
        OA.sharedConfiguration?.logger?.d(
            TrackRecorderFragment2::class.java.simpleName,
            "startRecording()"
        )
        if (trackRecorderService?.state !== RecordingState.PAUSED) {
            Analytics2.startTrackRecording(requireActivity().getRecordingFlags())
        }
        withMapInteraction {
            if (it.trackingMode == MapLocationStatus.NONE) {
                it.trackingMode = MapLocationStatus.FOLLOW
            }
        }
        trackRecorderService?.startRecording(trackingCategory)
    }

    /**
     * The progress shows only while the suggestion list is busy and visible.
     */
    override fun onLoadingUpdated(fragment: SuggestFragment, busy: Boolean) {
        searchFragment?.showProgress(busy && !fragment.isHidden)
    }

    /**
     * Analytics records the stop even when no service is bound.
     */
    private fun stopRecording() {
        OA.sharedConfiguration?.logger?.d(
            TrackRecorderFragment2::class.java.simpleName,
            "stopRecording()"
        )
        Analytics2.stopTrackRecording()
        trackRecorderService?.stop()
    }

    /**
     * Handles only the TTS data check result; any result other than CHECK_VOICE_DATA_PASS offers
     * to install the voice data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_CHECK_TTS_DATA) {
            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                Log.log(
                    "TrackRecorderModuleFragment",
                    "TTS: check voice data fail, resultCode = $resultCode"
                )
                showTtsInstallDialog()
            } else {
                Log.log("TrackRecorderModuleFragment", "TTS: check voice data pass")
            }
        }
    }

    /**
     * Restores the fields saved in onSaveInstanceState and creates the formatter and
     * trackingSettings, which later callbacks depend on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        formatter = FormatterFactory.create(requireContext())
        val imageUri = savedInstanceState?.getString(KEY_IMAGE_URI)
        // Only a stored string is parsed; a fresh start leaves imageUri null.
        this.imageUri = if (savedInstanceState != null && imageUri != null) Uri.parse(imageUri) else null
        ooiId = savedInstanceState?.getString(KEY_OOI_ID)
        // Stays null on a fresh start; with a saved state it is read from the bundle.
        visibleElevationProfilePageIndex =
            savedInstanceState?.let {
                it.getInt(KEY_STATE_VISIBLE_ELEVATION_PROFILE_PAGE_INDEX)
            }
        trackingSettings = TrackRecorderPreferences(requireContext())
        // A screen view is tracked only when this fragment is not the main container.
        if (!isMainContainer()) {
            Analytics2.trackScreen(Analytics2.Feature2.TRACK)
        }
    }

    /**
     * Inflates the layout and wires the recorder controller, the navigation view, the camera
     * button and the suggestion back stack listener.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binder = LayoutHolder
            .inflate(R.layout.fragment_track_recorder_module, inflater, container)
        // The controller's button callbacks are routed to this fragment's stop, pause and start
        // flows. Start goes through requestRecordingStart rather than directly to the service.
        trackRecorderController = TrackRecorderController(
            binder,
            this,
            lifecycle,
            lifecycleScope,
            object : TrackRecorderController.Listener {
                override fun onStopClicked() {
                    stopRecording()
                }

                override fun onPauseClicked() {
                    pauseRecording()
                }

                override fun isSnippetVisible(): Boolean {
                    return snippetShown
                }

                override fun onStartClicked(trackingCategory: CategoryTree?) {
                    requestRecordingStart(trackingCategory)
                }

                override fun onOverflowClicked() {
                    val dialog = TrackRecorderOverflowDialogFragment.newInstance()
                    dialog.show(
                        childFragmentManager,
                        TAG_TRACK_RECORDER_OVERFLOW_DIALOG
                    )
                }

                // Keeps the navigation view above the recorder panel by capping its maximum y at
                // the panel's top.
                override fun onTopChanged(top: Int) {
                    navigationViewContainer?.setMaxY(top)
                }
            }
        )

        // The navigation view shares the map controller and insets, so its layout follows the
        // map's padding.
        navigationViewContainer = binder.findView<NavigationViewContainer>(R.id.navigation_view).also { container ->
            container?.bindViews(
                insetsProvider,
                mapController,
                lifecycle,
                lifecycleScope
            )
        }

        fabCamera = binder.findView(R.id.fab_camera)
        // The camera button starts disabled unless the saved state recorded it as enabled;
        // onChanged enables it while recording.
        fabCamera?.isEnabled = savedInstanceState?.getBoolean(KEY_FAB_CAMERA_ENABLED, false) ?: false
        (fabCamera as? AutoSizeFloatingActionButton)?.takeIf {
            // On a mini button, the bottom margin is divided by 1.3. For example, 26 px becomes 20
            // px.
            it.size == FloatingActionButton.SIZE_MINI
        }?.let {
            val params = fabCamera?.layoutParams as? ViewGroup.MarginLayoutParams
            params?.apply {
                val margin = this.bottomMargin / 1.3f
                bottomMargin = margin.roundToInt()
            }
            fabCamera?.layoutParams = params
        }
        // Taking photos requires a logged-in user; otherwise a dialog offers to log in, handled
        // under TAG_CAMERA_NOT_LOGGED_IN_DIALOG.
        fabCamera?.setOnClickListener {
            UserAccessGate.checkLoggedIn(this) { loggedIn ->
                if (loggedIn) {
                    showDialog(ImagePickerDialog.newInstance(), ImagePickerDialog::class.java.name)
                } else {
                    showDialog(
                        AlertDialogFragment.builder()
                            .title(getString(R.string.alert_tracking_login_before_photo_head))
                            .message(getString(R.string.alert_tracking_login_before_photo_text))
                            .positiveButton(getString(R.string.ok))
                            .negativeButton(getString(R.string.cancel))
                            .build(),
                        TAG_CAMERA_NOT_LOGGED_IN_DIALOG
                    )
                }
            }
        }
        // Shows a hand pointer when a mouse hovers over the button; returning true consumes the
        // hover event.
        fabCamera?.setOnHoverListener { view, _ ->
            view.pointerIcon = PointerIcon.getSystemIcon(view.context, PointerIcon.TYPE_HAND)
            true
        }
        // Reacts only to back stack changes for the suggestion entry. Once no entries remain, the
        // search is collapsed and its query cleared.
        backStackListener = object : BackStackEntryListener(this@TrackRecorderFragment2) {
                override fun onBackStackChanged(
                    currentEntryName: String?,
                    previousEntryName: String?,
                    entryCount: Int,
                    previousEntryCount: Int
                ) {
                    insetsProvider?.update()
                    if (entryCount == 0) {
                        searchFragment?.collapseSearch()
                        searchFragment?.clearQuery()
                    }
                }
            }.forEntry(TAG_FRAGMENT_SUGGEST)
        // Removed again in onDestroyView, so the listener lives exactly as long as the view.
        childFragmentManager.addOnBackStackChangedListener(backStackListener!!)
        markInsetsDirty(binder.findView(R.id.fragment_container_list))
        return binder.view
    }

    override fun onDataUpdated(data: DataCollectorBundle) {}
    /**
     * Dismisses the snackbar, which is bound to this view, and removes the back stack listener
     * before the view goes away.
     */
    override fun onDestroyView() {
        oa.configuration.logger.d(
            TrackRecorderFragment2::class.java.simpleName,
            "onDestroyView() called"
        )
        dismissSnackbar()
        backStackListener?.let { childFragmentManager.removeOnBackStackChangedListener(it) }
        super.onDestroyView()
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {}
    override fun onLocationsUpdated(locations: List<Location>) {}

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        return Navigator.onMenuItemClick(this, menuItem)
    }

    /**
     * When the location permission was granted, waits until the fragment is resumed and then
     * restarts the start flow, without a tracking category.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (PermissionUtils.handleLocationPermissionResult(requireContext(), requestCode, permissions, grantResults)) {
            lifecycleScope.launch {
                lifecycle.withResumed {
                    requestRecordingStart()
                }
            }
        }
    }

    /**
     * Observers are registered after super.onResume so the lifecycle is resumed. Location
     * following is switched on if it was off.
     */
    override fun onResume() {
        OA.sharedConfiguration?.logger?.d(
            TrackRecorderFragment2::class.java.simpleName,
            "onResume()"
        )
        super.onResume()
        tryRegisterObservers()
        onResumeFragment()
    }

    /**
     * Logs navigation analytics for route changes, but only with navigation enabled, an active
     * recording and NAVIGATION mode. Each call clears routeCourse.
     */
    override fun onRouteChanged(
        oldRoute: GeoJson?,
        newRoute: GeoJson?,
        destinationReached: Boolean
    ) {
        OA.sharedConfiguration?.logger?.d(
            TrackRecorderFragment2::class.java.simpleName,
            "onRouteChanged(). DestinationReached: $destinationReached"
        )
        val ctx = context ?: return
        if (!NavigationSupport.isNavigationEnabled(ctx) || trackRecorderService?.isActive != true || templateMode !== RecorderMode.NAVIGATION) {
            return
        }
        routeCourse = null
        // A new route where there was none counts as a navigation start, but only while the
        // settings say navigation is on.
        if (oldRoute == null && newRoute != null) {
            if (trackingSettings.isNavigating) {
                Analytics2.navigationStarted()
            }
            return
        }
        // Losing the route means navigation ended: a toast when the destination was reached,
        // otherwise a stopped event.
        if (oldRoute != null && newRoute == null) {
            if (destinationReached) {
                showNavigationEndedToast()
            }
            if (!destinationReached) {
                Analytics2.navigationStopped()
            }
            return
        }
        // A route replaced while navigating counts as a reroute; without the navigating flag, the
        // same change is logged as stopped below. Two null routes log nothing.
        if (oldRoute != null && newRoute != null && trackingSettings.isNavigating) {
            Analytics2.navigationRerouted()
            return
        }
        if (oldRoute != null && newRoute != null) {
            Analytics2.navigationStopped()
        }
    }

    /**
     * Stores the course for the next onChanged, which draws the beeline.
     */
    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        OA.sharedConfiguration?.logger?.d(
            TrackRecorderFragment2::class.java.simpleName,
            "onRouteCourseUpdated()"
        )
        this.routeCourse = routeCourse
    }

    /**
     * Saves imageUri, ooiId, the map's tracking mode and the camera button state. onCreate and
     * onRestoreState read them back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        OA.sharedConfiguration?.logger?.d(
            TrackRecorderFragment2::class.java.simpleName,
            "onSaveInstanceState()"
        )
        imageUri?.apply {
            outState.putString(KEY_IMAGE_URI, toString())
        }
        outState.putString(KEY_OOI_ID, ooiId)
        // Written only inside the map block; when it stays null, no tracking mode key is stored.
        var trackingMode: MapLocationStatus? = null
        withMapInteraction { trackingMode = it.trackingMode }
        trackingMode?.let { outState.putString(KEY_STATE_TRACKING_MODE, it.name) }
        outState.putBoolean(KEY_FAB_CAMERA_ENABLED, fabCamera?.isEnabled ?: false)
    }

    /**
     * Binds on every start; onStop unbinds, so each visible period has exactly one binding.
     */
    override fun onStart() {
        OA.sharedConfiguration?.logger?.d(
            TrackRecorderFragment2::class.java.simpleName,
            "onStart()"
        )
        super.onStart()
        bindRecorderService()
    }

    /**
     * Forwards the new state; the guard in applyTrackingState ignores it when the UI cannot
     * change.
     */
    override fun onStateChanged(previous: RecordingState, current: RecordingState) {
        OA.sharedConfiguration?.logger?.d(
            TrackRecorderFragment2::class.java.simpleName,
            "onStateChanged(). Previous: $previous, current: $current"
        )
        applyTrackingState(current)
    }

    /**
     * Unbinds on every stop. Location following is turned off only when the fragment itself is
     * being removed, not on a configuration change or while the activity is finishing.
     */
    override fun onStop() {
        OA.sharedConfiguration?.logger?.d(
            TrackRecorderFragment2::class.java.simpleName,
            "onStop()"
        )
        super.onStop()
        unbindRecorderService()
        if (isRemoving && activity != null && !requireActivity().isChangingConfigurations && activity != null && !requireActivity().isFinishing) {
            withMapInteraction { it.trackingMode = MapLocationStatus.NONE }
        }
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}

    /**
     * Runs from onResume and onServiceConnected and returns early while no service is bound. It
     * consumes one-shot start arguments, binds the map to the service's location source and
     * observes the service's streams.
     */
    private fun tryRegisterObservers() {
        OA.sharedConfiguration?.logger?.d(
            TrackRecorderFragment2::class.java.simpleName,
            "tryRegisterObservers() called. Is Service null: " + (trackRecorderService == null)
        )
        val service = trackRecorderService ?: return
        OA.sharedConfiguration?.logger?.d(
            TrackRecorderFragment2::class.java.simpleName,
            "service.isActive: " +
                service.isActive + ", service.state: " + service.state
        )
        // Intent data nested under KEY_INTENT_DATA is merged into the arguments and removed, so
        // later reads see it as top-level keys.
        if (arguments != null) {
            val intentData = arguments?.getBundle(KEY_INTENT_DATA)
            if (intentData != null) {
                arguments?.putAll(intentData)
                arguments?.remove(KEY_INTENT_DATA)
            }
        }
        val modeObj = arguments?.getSerializable(KEY_TEMPLATE_MODE)
        val mode = modeObj as? RecorderMode ?: RecorderMode.NONE
        val templateId = arguments?.getString(KEY_TEMPLATE_ID)
        val templateShareToken = arguments?.getString(KEY_TEMPLATE_SHARE_TOKEN)
        val deleteTemplate = arguments?.getBoolean(KEY_DELETE_TEMPLATE) ?: false
        val startDirectly = arguments?.getBoolean(KEY_START_DIRECTLY) ?: false

        // These keys are removed after reading, so a later call, on the next resume or
        // reconnection, does not start recording or load the template again.
        arguments?.remove(KEY_START_DIRECTLY)
        arguments?.remove(KEY_TEMPLATE_MODE)
        arguments?.remove(KEY_TEMPLATE_ID)
        arguments?.remove(KEY_DELETE_TEMPLATE)
        // Decides which loading text the snackbar shows: the navigation text only for a direct
        // start in NAVIGATION mode.
        val isNavigationMode = startDirectly && mode === RecorderMode.NAVIGATION
        withMapInteraction {
            OA.sharedConfiguration?.logger?.d(
                javaClass.simpleName,
                "attachExternalLocationSource()"
            )
            it.bindLocationSource(lifecycleOwner, service.locationSource)
        }
        // A direct start only runs the checks, with startRecording false, so the dialogs and
        // prompts appear but recording is not started here.
        if (startDirectly) {
            checkRecordingRequirements(startRecording = false)
        }
        // Tracking data reaches onChanged through observeWithDelay with a 1000 ms delay.
        service.requestTrackingData(null, startDirectly)
            .observeWithDelay(lifecycleOwner, 1000L, this)
        if (templateId != null) {
            service.loadTemplate(
                mode,
                templateId,
                templateShareToken,
                deleteTemplate
            )
        }
        // Existing observers are removed before observing again, because this method can run more
        // than once for the same lifecycle owner.
        service.trackingEvents.removeObservers(lifecycleOwner)
        service.loadingState.removeObservers(lifecycleOwner)
        service.trackingMode.removeObservers(lifecycleOwner)
        service.crashedTracking.removeObservers(lifecycleOwner)
        // Only EDIT_TRACK events are handled; they open the track's details screen when the event
        // carries a track id.
        service.trackingEvents.observe(lifecycleOwner) { event ->
            when (event.type) {
                TrackingEvent.Type.EDIT_TRACK -> {
                    event.trackId?.let {
                        delegate.showFragment(
                            OoiDetailsFragment.newInstance(it, OoiType.TRACK),
                            null
                        )
                    }
                }
            }
        }
        // IDLE hides the loading snackbar, BUSY shows it with progress, and null or ERROR shows
        // the retry dialog and an error snackbar. Each case updates the insets because the
        // snackbar changes the space used.
        service.loadingState.observe(lifecycleOwner) { state ->
            when (state) {
                MapController.LoadingState.IDLE -> {
                    dismissSnackbar()
                    insetsProvider?.update()
                }

                MapController.LoadingState.BUSY -> {
                    showRecordingSnackbar(
                        getString(
                            if (isNavigationMode) R.string.nav_loading_navigation_template
                            else R.string.nav_loading_template
                        ),
                        true
                    )
                    insetsProvider?.update()
                }

                null, MapController.LoadingState.ERROR -> {
                    showDialog(
                        AlertDialogFragment.builder()
                            .title(resources.getString(R.string.nav_loading_offline_header))
                            .message(resources.getString(R.string.nav_loading_offline))
                            .positiveButton(resources.getString(R.string.start))
                            .negativeButton(resources.getString(R.string.cancel))
                            .cancelable(true)
                            .canceledOnTouchOutside(true)
                            .build(),
                        TAG_NAVIGATION_ERROR_DIALOG
                    )
                    showRecordingSnackbar(getString(R.string.nav_loading_error), false)
                    insetsProvider?.update()
                    // Retry dismisses the snackbar and asks the service to load again; the next
                    // BUSY state brings the progress back.
                    snackbar?.setAction(R.string.action_try_reload) {
                        dismissSnackbar()
                        service.retryLoading()
                    }
                }
            }
        }
        // A mode from the service is applied only while the map is following; a map in NONE stays
        // that way.
        service.trackingMode.observe(lifecycleOwner) { trackingMode ->
            withMapInteraction {
                if (it.trackingMode != MapLocationStatus.NONE && trackingMode != it.trackingMode) {
                    it.trackingMode = trackingMode
                }
            }
        }
        // A non-null value means an earlier recording was interrupted. The dialog cannot be
        // dismissed, so the user has to choose resume or discard in onButtonClick.
        service.crashedTracking.observe(lifecycleOwner) {
            if (it != null) {
                showDialog(
                    AlertDialogFragment.builder()
                        .title(getString(R.string.alert_continue_tracking_title))
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .message(getString(R.string.alert_continue_tracking_text))
                        .positiveButton(getString(R.string.yes))
                        .negativeButton(getString(R.string.no))
                        .build(),
                    TAG_RESUME_CRASHED_TRACKING_DIALOG
                )
            }
        }
    }

    /**
     * False when there is no controller; otherwise the controller decides.
     */
    fun canClose(): Boolean {
        return trackRecorderController?.canClose() == true
    }

    /**
     * Passes the map's following mode on to the service. NONE is ignored, so turning following off
     * is not sent.
     */
    override fun onLocationStateChanged(fragment: MapFragment, trackingMode: MapLocationStatus) {
        OA.sharedConfiguration?.logger?.d(
            TrackRecorderFragment2::class.java.simpleName,
            "onTrackingModeChanged(). TrackingMode: $trackingMode"
        )
        if (trackingMode == MapLocationStatus.NONE) {
            return
        }
        // apply isLowSpeed to tracking mode when recording
        var appliedTrackingMode = trackingMode
        if (trackingMode == MapLocationStatus.FOLLOW_WITH_BEARING &&
            trackRecorderService?.state === RecordingState.STARTED
        ) {
            // Missing speed data counts as low speed, so the bearing mode is kept.
            val isLowSpeed =
                trackRecorderService?.dataBundle?.isLowSpeed ?: true
            if (!isLowSpeed) {
                appliedTrackingMode = MapLocationStatus.FOLLOW_WITH_HEADING
            }
        }
        trackRecorderService?.trackingMode?.setValue(appliedTrackingMode)
    }

    /**
     * Only the query text is used; the fragment parameter is ignored.
     */
    fun onSearchQueryChanged(fragment: SearchFragment?, query: String) {
        suggestFragment?.setQuery(query)
    }

    /**
     * Runs, after the login check, the one-time knowledge pages and then
     * checkRecordingRequirements with a start. Users who are not logged in get the login knowledge
     * page instead.
     */
    private fun requestRecordingStart(trackingCategory: CategoryTree? = null) {
        UserAccessGate.checkLoggedIn(this) { loggedIn ->
            OA.sharedConfiguration?.logger?.d(
                javaClass.simpleName,
                "tryStartRecording(). LoggedIn: $loggedIn"
            )
            if (!loggedIn) {
                Navigator.showKnowledgePage(
                    this,
                    ActionRequest.Config(
                        Navigator.KnowledgePage.WIZARD_PAGE3,
                        ActionRequest.Action.LOGIN
                    )
                )
                return@checkLoggedIn
            }
            val tracker = FirstLaunchTracker(requireContext().applicationContext)
            // The map-lock page is shown once and marked as shown, and the start flow goes on
            // right after it.
            if (trackingSettings.shouldShowMapLockCyclingKnowledgePage && tracker.shouldShow(KEY_MAP_LOCK_CYCLING_KNOWLEDGE_PAGE)) {
                Navigator.showKnowledgePage(
                    this,
                    ActionRequest.Config(
                        Navigator.KnowledgePage.MAP_LOCK_CYCLING,
                        ActionRequest.Action.MAP_LOCK
                    )
                )
                tracker.markShown(KEY_MAP_LOCK_CYCLING_KNOWLEDGE_PAGE)
            }
            // This second one-time page also ends the flow after being marked shown, so the user
            // has to start again to record.
            if (AppLaunchIntents.canOpenHuaweiStartup(requireContext()) && tracker.shouldShow(KEY_HELP_PAGE_HUAWEI_TRACKING)) {
                Navigator.showKnowledgePage(
                    this,
                    ActionRequest.Config(
                        Navigator.KnowledgePage.HUAWEI_SETTINGS,
                        ActionRequest.Action.OPEN_HUAWEI_SETTINGS
                    )
                )
                tracker.markShown(KEY_HELP_PAGE_HUAWEI_TRACKING)
                return@checkLoggedIn
            }
            checkRecordingRequirements(trackingCategory, true)
        }
    }

    /**
     * Restores the saved tracking mode only after the fragment is resumed, when the map
     * interaction applies. An unknown enum name makes valueOf throw, which is caught and only
     * printed.
     */
    override fun onRestoreState(restored: Boolean, savedInstanceState: Bundle?) {
        super.onRestoreState(restored, savedInstanceState)
        if (savedInstanceState != null) {
            val trackingModeString = savedInstanceState.getString(KEY_STATE_TRACKING_MODE)
            trackingModeString?.let {
                try {
                    val trackingMode = MapLocationStatus.valueOf(it)
                    lifecycleScope.launch {
                        lifecycle.withResumed {
                            withMapInteraction { mapFragment ->
                                mapFragment.trackingMode = trackingMode
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    companion object {
        private const val TAG_POWER_SAVE_DIALOG = "power_save_dialog"
        private const val TAG_BATTERY_USAGE_RESTRICTED_DIALOG =
            "battery_usage_restricted_dialog"
        private const val TAG_PROCEED_WITH_TRACKING_DIALOG =
            "proceed_with_tracking_dialog"
        private const val TAG_CAMERA_NOT_LOGGED_IN_DIALOG =
            "camera_not_logged_in_dialog"
        private const val TAG_INSTALL_TTS_DATA_DIALOG = "install_tts_data_dialog"
        private const val TAG_RESUME_CRASHED_TRACKING_DIALOG =
            "resume_crashed_tracking_dialog"
        private const val TAG_NAVIGATION_ERROR_DIALOG = "track_recorder_nav_error"
        private const val TAG_WAYPOINT_BOTTOM_SHEET_DIALOG = "waypoint_bottom_sheet_dialog"
        private const val TAG_TRACK_RECORDER_OVERFLOW_DIALOG = "track_recorder_overflow_dialog"
        private const val TAG_FRAGMENT_SUGGEST = "suggest_fragment"
        private const val LOGIN_DIALOG_TAG = "login_dialog"
        private const val TAG_MAP_FRAGMENT = "navigation_item_map"
        private const val TAG_LIST_FRAGMENT = "item_list"
        /**
         * Request code matched in onActivityResult for the TTS voice data check.
         */
        private const val REQUEST_CODE_CHECK_TTS_DATA = 2405
        private const val KEY_IMAGE_URI = "image_uri"
        private const val KEY_PARENT_ID = "parent_id"
        private const val KEY_OOI_ID = "ooi_id"
        private const val KEY_STATE_TRACKING_MODE = "state_tracking_mode"
        private const val KEY_STATE_VISIBLE_ELEVATION_PROFILE_PAGE_INDEX =
            "state_visible_elevation_profile_page_index"

        private const val KEY_FAB_CAMERA_ENABLED = "state_fab_camera_enabled"
        private const val KEY_TEMPLATE_ID = "template_id"
        private const val KEY_TEMPLATE_MODE = "template_mode"
        private const val KEY_TEMPLATE_SHARE_TOKEN = "template_share_token"

        private const val KEY_DELETE_TEMPLATE = "delete_template"

        private const val KEY_START_DIRECTLY = "start_directly"
        private const val KEY_INTENT_DATA = "intent_data"
        private const val KEY_INTENT_ACTION = "intent_action"
        private const val KEY_MENU_ITEM_ICON = "module_menu_item_icon"
        private const val KEY_MENU_ITEM_ICON_SELECTED = "module_menu_item_icon_selected"
        private const val KEY_MAP_LOCK_CYCLING_KNOWLEDGE_PAGE = "map_lock_cycling_knowledge_page"
        private const val KEY_HELP_PAGE_HUAWEI_TRACKING = "help_page_huawei_tracking"
        private const val ACTION_STOP_TRACK_RECORDING =
            "com.zendelix.showcase.STOP_TRACK_RECORDING_INTENT_ACTION"

        /**
         * Same as createTemplateInstance with all defaults: mode NONE, no template and no direct
         * start.
         */
        @JvmStatic
        fun newInstance(context: Context): TrackRecorderFragment2 {
            return createTemplateInstance(context)
        }

        /**
         * Builds a fragment whose arguments carry template mode, id, share token, delete flag and
         * direct-start flag. tryRegisterObservers reads and consumes them.
         */
        @JvmStatic
        fun createTemplateInstance(
            context: Context,
            mode: RecorderMode? = RecorderMode.NONE,
            templateId: String? = null,
            templateShareToken: String? = null,
            deleteTemplateTour: Boolean = false,
            startDirectly: Boolean = false
        ): TrackRecorderFragment2 {
            // Without a templateId the mode is always NONE; with an id and a null mode it becomes
            // NAVIGATION. For example, id "x" with mode null gives NAVIGATION, and no id with mode
            // TEMPLATE gives NONE.
            val finalMode = when {
                templateId == null -> RecorderMode.NONE
                mode == null -> RecorderMode.NAVIGATION
                else -> mode
            }
            // NAVIGATION falls back to TEMPLATE when navigation is disabled; other modes pass
            // through unchanged.
            val effectiveMode = if (NavigationSupport.isNavigationEnabled(context) || finalMode != RecorderMode.NAVIGATION) {
                finalMode
            } else {
                RecorderMode.TEMPLATE
            }

            val args = Bundle()
            args.putSerializable(KEY_TEMPLATE_MODE, effectiveMode)
            args.putString(KEY_TEMPLATE_ID, templateId)
            args.putString(KEY_TEMPLATE_SHARE_TOKEN, templateShareToken)
            // The template is deleted only when there is a template to delete.
            args.putBoolean(
                KEY_DELETE_TEMPLATE,
                deleteTemplateTour && templateId != null
            )
            args.putBoolean(KEY_START_DIRECTLY, startDirectly)

            return TrackRecorderFragment2().apply { arguments = args }
        }
    }
}
