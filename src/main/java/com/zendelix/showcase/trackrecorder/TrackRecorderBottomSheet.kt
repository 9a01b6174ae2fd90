/*
 * Drives the track recorder's bottom sheet by switching between its start, recording and paused
 * layouts as recorder state arrives through flows, and by wiring its buttons to the Listener.
 * State that must outlive the fragment lives in the activity-scoped TrackRecorderViewModel: last
 * resting sheet state, peek height, recording state, route visibility and navigation bar
 * visibility. A rebuilt sheet reads that state back. Position and content changes leave the class
 * two ways: updateSheetOffset passes the sheet's top to the Listener, and requestUpdate asks the
 * insets provider to recompute. updateMapPadding then adds the sheet's size to the padding builder
 * it is handed. All views are looked up and wired in init, and the flows are only collected while
 * the lifecycle is at least STARTED.
 */
package com.zendelix.showcase.trackrecorder

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.PointerIcon
import android.view.View
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.gozo.R
import com.zendelix.navigation.NavigationFlows
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.TrackStatsType
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfilePresenter
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.isActivityLandscape
import com.zendelix.showcase.framework.views.CategorySelectionButton
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.trackrecorder.views.TrackStatsViewContainer
import app.binding.LayoutHolder
import app.fragments.TrackRecorderFragment2
import app.map.GeoJsonLayer
import app.display.DimensionUtils
import app.units.format.FormatterFactory
import app.evlanor.SpeedDialOptions
import app.menu.PaddingChange
import location.TrackRecorderStates
import tracks.SwipeTouchListener
import tracks.TrackRecorderViewModel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import java.text.DateFormat

/**
 * Helper class that handles the behavior for the bottom sheet
 * in the [TrackRecorderFragment2].
 *
 */
internal class TrackRecorderBottomSheet(
    layout: LayoutHolder,
    private val fragment: TrackRecorderFragment2,
    lifecycle: Lifecycle,
    lifecycleScope: LifecycleCoroutineScope,
    private val listener: Listener
) {

    /**
     * Resolved once at construction, so the fragment must already be attached when this class is
     * created.
     */
    private val context = fragment.requireContext()
    /**
     * Main-thread handler used for every delayed step here: insets updates, sheet offset reads and
     * the delayed navigation bar hide.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Main container views
    private var startSheet: View? = null
    /**
     * The view fields stay null when the layout lacks the matching id, and every use goes through
     * a safe call, so a missing view only skips that step.
     */
    private var recordingSheet: View? = null
    private var waitingSheet: View? = null
    private var recordingButtons: View? = null

    /**
     * Shown while the sheet is collapsed; onSlide cross-fades it against recordingGraph as the
     * sheet expands.
     */
    private var recordingStats: View? = null
    private var recordingGraph: View? = null

    /**
     * Both containers are found under the same id, tracking_view, one inside the stats view and
     * one inside the graph view.
     */
    private var statsContainer: TrackStatsViewContainer? = null
    private var graphStatsContainer: TrackStatsViewContainer? = null
    private var elevationProfileView: ElevationProfileView? = null

    private var bottomSheet: View? = null
    private var coordinatorLayout: View? = null
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null

    /**
     * Taken from the fragment once at construction; if either is null, map marker removal,
     * selection checks and insets updates are skipped.
     */
    private val mapController: MapContainerFragment.MapController? = fragment.mapController
    private val insetsProvider: MapContainerFragment.InsetsProvider? = fragment.insetsProvider

    private val oax = OAX(context)
    private val formatterFactory = FormatterFactory.createWithUnits(context)

    // Action buttons
    private var startButton: StandardButton? = null
    private var pauseButton: StandardButton? = null
    private var resumeButton: StandardButton? = null
    private var endButton: StandardButton? = null

    private var pausedSinceContainer: View? = null
    private var pausedSinceText: TextView? = null

    private var navigationBarToggle: View? = null

    private var categoryButton: CategorySelectionButton? = null

    /**
     * Scoped to the activity rather than the fragment, so sheet and recording state survive
     * fragment recreation and are shared with anything else using this activity's store.
     */
    private val viewModel = ViewModelProvider(fragment.requireActivity()).get(TrackRecorderViewModel::class.java)

    fun isNavigationBarVisible() = viewModel.isNavigationBarVisible()

    /**
     * Persists the resting sheet state and keeps the stats and graph views cross-faded with the
     * drag.
     */
    private val stateClient = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(view: View, v: Float) {
            // The slide offset runs from 0 when collapsed to 1 when expanded. At 0.25, for
            // example, the stats view sits at alpha 0.75 and the graph at 0.25.
            recordingStats?.alpha = 1f - v
            recordingGraph?.alpha = v
            // The graph is hidden only at exactly 0, so touches pass through to the stats view
            // when collapsed.
            recordingGraph?.visibility = if (v == 0f) View.INVISIBLE else View.VISIBLE
            updateSheetOffset()
        }

        // Only the two resting states are saved. Dragging and settling are not stored, so a
        // restore always returns to the last place the sheet came to rest.
        override fun onStateChanged(view: View, state: Int) {
            when (state) {
                BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.STATE_COLLAPSED -> {
                    viewModel.setSheetState(state)
                }
            }
            onSheetStateChangedInternal(state)
        }
    }

    /**
     * Touch listener is set without performClick handling, so the lint warning is suppressed.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupBottomSheet(sheet: View) {
        (coordinatorLayout?.layoutParams as CoordinatorLayout.LayoutParams?)?.let {
            // In landscape the sheet floats beside the map. The end margin takes the non-map share
            // of the width: at 2000 px wide with a map fraction of 0.6, marginEnd becomes 800 px.
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                it.marginEnd =
                    (sheet.context.resources.displayMetrics.widthPixels * (1 - TrackStatsHelper.getMapFraction(context))).toInt()
                // On screens that are not short, a 12 dp gap also separates the sheet from the
                // start and bottom edges.
                if (!TrackStatsHelper.isShortScreen(context)) {
                    val margin = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        12f,
                        context.resources.displayMetrics
                    ).toInt()
                    it.marginStart = margin
                    it.bottomMargin = margin
                }
                // The params are reassigned so the margin changes trigger a new layout.
                coordinatorLayout?.layoutParams = it
            }
        }

        bottomSheetBehavior = BottomSheetBehavior.from(sheet)

        // Peek height is restored from the view model, so a recreated sheet opens at its previous
        // height before the stats view is measured again.
        bottomSheetBehavior?.setPeekHeight(viewModel.sheetPeekHeight())
        recordingStats?.alpha = 1f
        recordingGraph?.alpha = 0f

        // Vertical swipes on the collapsed stats toggle the second line of stats cells through
        // setStatsExpanded. Each direction acts only when the line is in the state that direction
        // changes.
        recordingStats?.setOnTouchListener(object : SwipeTouchListener(context) {
            override fun onSwipeDown() {
                statsContainer?.run {
                    if (!isSecondLineHidden()) {
                        setStatsExpanded(true)
                    }
                }
            }

            override fun onSwipeUp() {
                statsContainer?.run {
                    if (isSecondLineHidden()) {
                        setStatsExpanded(false)
                    }
                }
            }
        })

        // Registered before the stored state is replayed, then onSheetStateChangedInternal is
        // called directly. Restoring the saved state does not fire the callback, so the alpha and
        // marker handling would otherwise be missing.
        bottomSheetBehavior?.addBottomSheetCallback(stateClient)
        onSheetStateChangedInternal(viewModel.sheetState())
    }

    /**
     * Reports the sheet's top in the coordinator's parent space: sheet y is relative to the
     * coordinator, so a coordinator at y 100 with the sheet at y 900 reports 1000. Nothing is
     * reported while either view is missing.
     */
    fun updateSheetOffset() {
        bottomSheet?.y?.let { sheetY ->
            coordinatorLayout?.y?.let { coordinatorY ->
                listener.setSheetOffset((sheetY + coordinatorY).toInt())
            }
        }
    }

    /**
     * Formats lastPauseTimestamp as a short time in the default locale and puts it into the string
     * resource's {dateFormatted} placeholder. This runs on every bundle, and the text only shows
     * while the paused container is visible.
     */
    private fun updatePausedSince(data: DataCollectorBundle) {
        pausedSinceText?.let { view ->
            val desc = DateFormat.getTimeInstance(DateFormat.SHORT).format(data.lastPauseTimestamp)
            val text = view.context.getString(R.string.track_paused_since).replace("{dateFormatted}", desc)
            view.text = text
        }
    }

    /**
     * Maps each recording state to sheet content. previous is the state the view model held before
     * this one, or null on the first emission, and is only used to detect a start after STOPPED.
     */
    private fun applyState(previous: TrackRecorderStates.RecordingState?, state: TrackRecorderStates.RecordingState) {
        when (state) {
            TrackRecorderStates.RecordingState.STARTED -> {
                // Show the recording sheet
                startSheet?.visibility = View.GONE
                recordingSheet?.visibility = View.VISIBLE
                waitingSheet?.visibility = View.GONE

                recordingButtons?.visibility = View.VISIBLE
                // A collapsed sheet with the second stats line hidden is switched back to the full
                // layout, so the buttons are reachable when recording starts or pauses.
                if (viewModel.sheetState() == BottomSheetBehavior.STATE_COLLAPSED &&
                    statsContainer?.isSecondLineHidden() == true
                ) {
                    setStatsExpanded(false)
                }

                pauseButton?.visibility = View.VISIBLE
                resumeButton?.visibility = View.GONE
                endButton?.visibility = View.GONE

                setPausedVisible(false)

                bottomSheetBehavior?.setDraggable(true)

                // The bar is hidden only after a fresh start, not after resuming from PAUSED. The
                // delayed block re-checks that recording is still STARTED and the activity is not
                // landscape, because either may change within the 2 seconds.
                if (previous == TrackRecorderStates.RecordingState.STOPPED) {
                    // Delay restoring the navigation bar
                    handler.postDelayed({
                        if (viewModel.currentState() == TrackRecorderStates.RecordingState.STARTED &&
                            !fragment.activity.isActivityLandscape()
                        ) {
                            setNavigationBarVisible(false)
                        }
                    }, 2000)
                }
            }
            TrackRecorderStates.RecordingState.PAUSED -> {
                // Show the recording sheet
                startSheet?.visibility = View.GONE
                recordingSheet?.visibility = View.VISIBLE
                waitingSheet?.visibility = View.GONE

                recordingButtons?.visibility = View.VISIBLE
                if (viewModel.sheetState() == BottomSheetBehavior.STATE_COLLAPSED &&
                    statsContainer?.isSecondLineHidden() == true
                ) {
                    setStatsExpanded(false)
                }

                pauseButton?.visibility = View.GONE
                resumeButton?.visibility = View.VISIBLE
                endButton?.visibility = View.VISIBLE

                setPausedVisible(true)
            }
            TrackRecorderStates.RecordingState.STOPPED -> {
                startSheet?.visibility = View.VISIBLE
                recordingSheet?.visibility = View.GONE
                waitingSheet?.visibility = View.GONE

                recordingButtons?.visibility = View.GONE

                pauseButton?.visibility = View.VISIBLE
                resumeButton?.visibility = View.GONE
                endButton?.visibility = View.GONE

                // Clears the pending flag that updateTrack sets while a recording has track data.
                viewModel.setTrackPending(false)

                // 2000 dp is converted to pixels for the current density, for example 5000 px at
                // density 2.5. The sheet is then locked collapsed and non-draggable, so the start
                // content cannot be dragged open.
                bottomSheetBehavior?.setPeekHeight(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        2000f,
                        context.resources.displayMetrics
                    ).toInt()
                )
                bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
                bottomSheetBehavior?.setDraggable(false)
                // Clickable so taps on the sheet are consumed rather than reaching the map
                // underneath.
                bottomSheet?.isClickable = true

                setPausedVisible(false)
                setNavigationBarVisible(true)
            }
        }

        // Visibility changes only take effect on the next layout pass, which is why the insets and
        // offset updates are posted rather than run inline; an immediate read of y would give the
        // old position.
        requestUpdate()
        updateToggleRotation()

        // Delay offset calculation
        handler.postDelayed({ updateSheetOffset() }, 10)
    }

    /**
     * Feeds a route, or null to clear, to the elevation profile. A cleared profile also sets the
     * user's position to NaN so no stale distance mark remains.
     */
    private fun updateRoute(route: GeoJsonFeatureCollection?) {
        elevationProfileView?.run {
            setChartDataWithoutLength(route, null)
            if (route == null) {
                setUserDistance(Double.NaN)
            }
        }
    }

    /**
     * Runs both from the behaviour callback and once from setupBottomSheet. It snaps the alphas to
     * their end values, because onSlide can stop short of exactly 0 or 1.
     */
    private fun onSheetStateChangedInternal(state: Int) {
        requestUpdate()
        if (state == BottomSheetBehavior.STATE_EXPANDED) {
            recordingStats?.alpha = 0f
            recordingGraph?.alpha = 1f
            recordingGraph?.visibility = View.VISIBLE
        }
        if (state == BottomSheetBehavior.STATE_COLLAPSED) {
            recordingStats?.alpha = 1f
            recordingGraph?.alpha = 0f
            recordingGraph?.visibility = View.INVISIBLE

            // On collapse the elevation marker is removed from the map, since the graph that
            // places it is no longer visible.
            mapController?.requestMapResult { mapInteraction ->
                mapInteraction.removeMarker("elevation_profile_marker")
            }
        }
        updateSheetOffset()
    }

    /**
     * Track updates replace the elevation profile only while no navigation route is shown; with a
     * route, the profile keeps the route data.
     */
    private fun updateTrack(track: Track) {
        if (!viewModel.isRouteVisible()) {
            // Update the elevation profile if it isn't currently showing a route
            elevationProfileView?.setData(track)
        }

        // Mark the track as pending
        with(viewModel) {
            // The flag is only raised while some recording state exists and is not already set, so
            // repeated track emissions do not write it again.
            if (currentState() != null && !isTrackPending()) {
                setTrackPending(true)
            }
        }
    }

    /**
     * Stores the choice in the view model before refreshing insets, toggle arrow and container
     * padding, since those steps read it back from there.
     */
    fun setNavigationBarVisible(show: Boolean) {
        viewModel.setNavigationBarVisible(show)
        requestUpdate()
        updateToggleRotation()
        fragment.updateContainerViewPadding(true)
    }

    /**
     * true hides the second stats line: the peek shrinks by that line's height plus 58 dp of
     * button space, and the sheet is locked. Example at density 2: peek 600, line height 120, 58
     * dp = 116 px, so the new peek is 364. false reverses the same sum.
     */
    private fun setStatsExpanded(show: Boolean) {
        if (show) {
            bottomSheetBehavior?.let { bottomSheet ->
                statsContainer?.let {
                    it.getSecondLineHeight()?.toInt()?.let { offset ->
                        var newOffset = bottomSheet.peekHeight - offset
                        newOffset -= DimensionUtils.dpToPixelSize(context, 58f)
                        bottomSheet.setPeekHeight(newOffset, true)
                        statsContainer?.hideCells()
                        recordingButtons?.visibility = View.GONE
                        this.bottomSheet?.findViewById<View?>(R.id.button_placeholder)?.visibility = View.GONE
                        requestUpdate()
                        // Hiding the second line also hides the navigation bar in portrait, giving
                        // the map the most room; in landscape the bar stays, as init forces it
                        // visible.
                        if (!fragment.activity.isActivityLandscape()) {
                            setNavigationBarVisible(false)
                        }
                    }
                }
                // Draggability is set even when the height lookup yields null, so the lock follows
                // the request even if the peek did not change.
                bottomSheet.setDraggable(false)
            }
        } else {
            bottomSheetBehavior?.let { bottomSheet ->
                statsContainer?.let {
                    it.getSecondLineHeight()?.toInt()?.let { offset ->
                        var newOffset = bottomSheet.peekHeight + offset
                        newOffset += DimensionUtils.dpToPixelSize(context, 58f)
                        bottomSheet.setPeekHeight(newOffset, true)
                        statsContainer?.showCells()
                        recordingButtons?.visibility = View.VISIBLE
                        this.bottomSheet?.findViewById<View?>(R.id.button_placeholder)?.visibility = View.VISIBLE
                        requestUpdate()
                    }
                }
                bottomSheet.setDraggable(true)
            }
        }
    }

    /**
     * Arrow points at 0 degrees while the bar is shown and 180 while hidden. The animation only
     * starts when the angle differs, so repeated calls do not restart it.
     */
    private fun updateToggleRotation() {
        navigationBarToggle?.let {
            val rotation = if (viewModel.isNavigationBarVisible()) 0f else 180f
            if (it.rotation != rotation) {
                ObjectAnimator.ofFloat(it, "rotation", rotation).setDuration(300).start()
            }
        }
    }

    /**
     * Insets are only recomputed when the visibility actually changes.
     */
    private fun setPausedVisible(isPaused: Boolean) {
        pausedSinceContainer?.let {
            val visibility = if (isPaused) View.VISIBLE else View.GONE

            if (visibility != it.visibility) {
                it.visibility = visibility
                requestUpdate()
            }
        }
    }

    /**
     * Cells at or past smallIndex are drawn small. With four types and smallIndex 2, the first two
     * are large and the last two small; with 0, all are small.
     */
    private fun setStatsCells(container: TrackStatsViewContainer, smallIndex: Int, statsTypes: List<TrackStatsType>) {
        val statsList = statsTypes.mapIndexed { i, t ->
            TrackStatsViewContainer.CellConfig(
                t,
                small = i >= smallIndex,
                showIcon = false
            )
        }

        container.setCellConfig(statsList)
    }

    /**
     * Update the visible stats cells
     *
     * @param statsTypes New [TrackStatsType]s
     */
    private fun updateStatsTypes(statsTypes: List<TrackStatsType>) {
        // Short screens use only small cells in the collapsed stats. The graph's stats are always
        // small, and on a short landscape screen the graph's stats are hidden.
        val isShort = TrackStatsHelper.isShortScreen(context)

        statsContainer?.run {
            setStatsCells(this, if (isShort) 0 else 2, statsTypes)
        }

        graphStatsContainer?.run {
            if (isShort && this.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                visibility = View.GONE
            } else {
                setStatsCells(this, 0, statsTypes)
            }
        }
    }

    /**
     * Posted 10 ms later so it runs after the pending layout pass. Each call posts its own update;
     * calls are not merged.
     */
    private fun requestUpdate() {
        handler.postDelayed({ insetsProvider?.update() }, 10)
    }

    /**
     * Adds the sheet's footprint to the map padding builder and fades the sheet out while the map
     * has a selection or the start screen shows. In portrait the sheet covers the bottom, so its
     * height goes into insetEnd and marginEnd; in landscape it covers the start side, so
     * insetStart is set instead.
     */
    fun updateMapPadding(uiState: PaddingChange, builder: SpeedDialOptions.SpeedDialOptionsBuilder) {
        bottomSheetBehavior?.let { sheet ->
            bottomSheet?.let { sheetView ->
                // Add inset if in portrait mode
                if (sheetView.context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    val recordingState = viewModel.currentState()
                    if ((mapController?.hasMapSelection() == true) || listener.isStartDisplayed()) {
                        // Do not inset
                    } else if (recordingState == null || recordingState == TrackRecorderStates.RecordingState.STOPPED) {
                        // The 300 dp fallback applies only when the start view is missing. A start
                        // view not yet laid out reports 0, which the layout listener on it later
                        // corrects through requestUpdate.
                        val h = startSheet?.height ?: TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            300f,
                            sheetView.context.resources.displayMetrics
                        ).toInt()

                        builder.insetEnd += h
                        builder.marginEnd += h
                    } else {
                        // While recording, the collapsed peek height is used, not the full sheet,
                        // so an expanded sheet does not push the map further.
                        val height = sheet.peekHeight
                        builder.insetEnd += height
                        builder.marginEnd += height
                    }
                }

                coordinatorLayout?.let { coordinator ->
                    if ((mapController?.hasMapSelection() == true) || listener.isStartDisplayed()) {
                        // Fades out only from a visible or partly visible state, so repeated
                        // padding passes with a selection do not restart the animation.
                        if (coordinator.alpha > 0) {
                            val anim = ObjectAnimator.ofFloat(coordinator, "alpha", 1f, 0f).setDuration(300)
                            // A fade-in started before this ends cancels it, and a cancelled fade
                            // leaves the views shown.
                            anim.setAutoCancel(true)
                            anim.addListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animator: Animator) {
                                }

                                override fun onAnimationEnd(animator: Animator) {
                                    // onAnimationEnd also runs after a cancel, so this alpha check
                                    // is what keeps the views shown when a fade-in interrupts.
                                    if (coordinator.alpha == 0f) {
                                        bottomSheet?.visibility = View.GONE
                                        recordingButtons?.visibility = View.GONE
                                    }
                                }

                                override fun onAnimationCancel(animator: Animator) {
                                }

                                override fun onAnimationRepeat(animator: Animator) {
                                }
                            })
                            anim.start()
                        }
                    } else if (coordinator.alpha < 1) {
                        // The sheet is made visible before the fade-in so the animation is seen.
                        // Buttons return only outside STOPPED and only when the second stats line
                        // or the expanded sheet shows them.
                        bottomSheet?.visibility = View.VISIBLE
                        recordingButtons?.visibility = when {
                            viewModel.currentState() == TrackRecorderStates.RecordingState.STOPPED -> {
                                View.GONE
                            }
                            statsContainer?.isSecondLineHidden() == false || viewModel.sheetState() == BottomSheetBehavior.STATE_EXPANDED -> {
                                View.VISIBLE
                            }
                            else -> {
                                View.GONE
                            }
                        }
                        ObjectAnimator.ofFloat(coordinator, "alpha", 0f, 1f).setDuration(300).start()
                    }
                }

                // Landscape start inset is the map's share of the width plus 12 dp, minus the tab
                // bar height when the bar is visible. Example: 2000 px wide, fraction 0.6, density
                // 2 gives 1200 + 24 = 1224 px before the tab bar is subtracted.
                if (sheetView.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                    !listener.isStartDisplayed() &&
                    mapController?.hasMapSelection() == false
                ) {
                    var traillineToggleInset = 0
                    if (fragment.requireActivity().isActivityLandscape() && isNavigationBarVisible()) {
                        traillineToggleInset = DimensionUtils.getTabBarHeight(sheetView.context)
                    }
                    builder.insetStart = (sheetView.context.resources.displayMetrics.widthPixels *
                            TrackStatsHelper.getMapFraction(sheetView.context)
                            + sheetView.context.resources.displayMetrics.density * 12f).toInt() -
                            traillineToggleInset
                }
            }
        }
    }

    /**
     * Callbacks into the hosting screen: button actions, the start-screen check used by
     * updateMapPadding, and the sheet offset from updateSheetOffset.
     */
    interface Listener {

        fun end()

        fun pause()

        /**
         * While true, the sheet adds no portrait inset and fades out as if the map had a
         * selection.
         */
        fun isStartDisplayed(): Boolean

        /**
         * Start passes the category chosen in the picker; resume calls this with the default null.
         */
        fun startRecording(trackingCategory: CategoryTree? = null)

        fun openOverflow()

        /**
         * Receives the sheet's top in pixels, as summed in updateSheetOffset.
         */
        fun setSheetOffset(top: Int)
    }

    /**
     * View lookup must come first: setupBottomSheet reads coordinatorLayout, recordingStats and
     * recordingGraph, and the flow collectors below touch most of the fields.
     */
    init {
        layout.findView<View>(R.id.bottom_sheet_start).let {
            startSheet = it
        }
        layout.findView<View>(R.id.bottom_sheet_recording).let {
            recordingSheet = it
        }
        layout.findView<View>(R.id.bottom_sheet_waiting).let {
            waitingSheet = it
        }
        layout.findView<View>(R.id.bottom_sheet_recording_buttons).let {
            recordingButtons = it
        }

        // Stats and graph views are wired only when present; each gets its own stats container
        // from inside it.
        layout.findView<View>(R.id.bottom_sheet_recording_stats)?.let {
            recordingStats = it
            statsContainer = it.findViewById(R.id.tracking_view)
        }
        layout.findView<View>(R.id.bottom_sheet_recording_graph)?.let {
            recordingGraph = it
            graphStatsContainer = it.findViewById(R.id.tracking_view)
        }

        // The profile shows full detail with way info and POIs; simplification is switched off.
        elevationProfileView = layout.findView(R.id.track_elevation_profile_view)
        elevationProfileView?.setSimplificationEnabled(false)
        elevationProfileView?.setWithWayInfo(true)
        elevationProfileView?.setWithPois(true)

        bottomSheet = layout.findView(R.id.bottom_sheet)
        coordinatorLayout = layout.findView(R.id.bottom_sheet_coordinator)

        // Check if the screen is exceptionally small
        val isShort = TrackStatsHelper.isShortScreen(context)
        val landscape =
            context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        // On short screens the buttons are forced to 48 dp, scaled by density; at density 2.5 that
        // is 120 px.
        if (isShort) {
            // Shrink recording buttons
            recordingButtons?.let { view ->
                val layoutParams = view.layoutParams
                layoutParams.height =
                    (48 * layout.view.context.resources.displayMetrics.density).toInt()
                view.layoutParams = layoutParams
            }

            // Hide spacers
            bottomSheet?.findViewById<View>(R.id.spacer_large_screen)?.visibility = View.GONE
        }

        // The two further spacers are also dropped in landscape, where vertical room is scarce
        // regardless of screen size.
        if (isShort || landscape) {
            bottomSheet?.findViewById<View>(R.id.spacer_large_screen2)?.visibility = View.GONE
            bottomSheet?.findViewById<View>(R.id.spacer_large_screen3)?.visibility = View.GONE
        }

        // Both stats containers are bound to the same lifecycle and scope, so they stop and
        // restart with the collectors below.
        statsContainer?.initViews(lifecycle, lifecycleScope)
        graphStatsContainer?.initViews(lifecycle, lifecycleScope)

        bottomSheet?.let {
            // Runs only when a sheet view exists; otherwise bottomSheetBehavior stays null and
            // every behaviour call here is skipped.
            setupBottomSheet(it)
        }

        // On each layout change, the measured stats height, with the bar toggle shown above the
        // stats, is stored and passed to the sheet behaviour.
        recordingStats?.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
            (bottom - top + (navigationBarToggle?.takeIf { it.visibility != View.GONE }?.height ?: 0)).let {
                // The toggle is assigned later in init, but this listener first runs at layout
                // time, so its height is included. Example: stats 200 px tall with a 40 px toggle
                // gives a peek of 240; a GONE toggle adds 0.
                viewModel.setSheetHeight(it)
                bottomSheetBehavior?.setPeekHeight(it)
            }
        }
        // Size changes of the waiting and start views change the map inset, so each layout pass
        // asks for an insets update.
        waitingSheet?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> requestUpdate() }
        startSheet?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> requestUpdate() }

        layout.findView<StandardButton>(R.id.start_button)?.let {
            startButton = it
            // Recording starts with the category the view model holds, which the trackingCategory
            // collector keeps up to date.
            it.setOnClickListener { listener.startRecording(viewModel.trackingCategory()) }
            // Shows a hand pointer on hover for mouse users. Returning true consumes the hover
            // event.
            it.setOnHoverListener { v, _ ->
                v.pointerIcon =
                    PointerIcon.getSystemIcon(v.context, PointerIcon.TYPE_HAND)
                true
            }
        }

        layout.findView<StandardButton>(R.id.pause_button)?.let {
            pauseButton = it
            it.setOnClickListener { listener.pause() }
            it.setOnHoverListener { v, _ ->
                v.pointerIcon =
                    PointerIcon.getSystemIcon(v.context, PointerIcon.TYPE_HAND)
                true
            }
        }

        layout.findView<StandardButton>(R.id.resume_button)?.let {
            resumeButton = it
            // Resume calls startRecording with no category, keeping the one the recording already
            // uses.
            it.setOnClickListener { listener.startRecording() }
            it.setOnHoverListener { v, _ ->
                v.pointerIcon =
                    PointerIcon.getSystemIcon(v.context, PointerIcon.TYPE_HAND)
                true
            }
        }

        layout.findView<StandardButton>(R.id.end_button)?.let {
            endButton = it
            it.setOnClickListener { listener.end() }
            it.setOnHoverListener { v, _ ->
                v.pointerIcon =
                    PointerIcon.getSystemIcon(v.context, PointerIcon.TYPE_HAND)
                true
            }
        }

        layout.findView<View>(R.id.paused_since_container).let {
            pausedSinceContainer = it
        }
        layout.findView<TextView>(R.id.paused_since_text).let {
            pausedSinceText = it
        }

        // The toggle flips the stored bar visibility; the arrow rotation follows through
        // setNavigationBarVisible.
        layout.findView<View>(R.id.show_hide_navigation_bar_view_button).let {
            it.setOnClickListener { setNavigationBarVisible(!isNavigationBarVisible()) }
            navigationBarToggle = it

            // In landscape the toggle is hidden and cannot be used, so a bar left hidden from
            // portrait is shown again here.
            if (fragment.requireActivity().isActivityLandscape()) {
                it.visibility = View.GONE
                // Ensure navbar is always visible in landscape mode
                if (!isNavigationBarVisible()) {
                    setNavigationBarVisible(true)
                }
            }
        }

        layout.findView<View>(R.id.overflow_button).let {
            it.setOnClickListener { listener.openOverflow() }
        }
        layout.findView<View>(R.id.overflow_button_start).let {
            it.setOnClickListener { listener.openOverflow() }
            it.setOnHoverListener { v, _ ->
                v.pointerIcon =
                    PointerIcon.getSystemIcon(v.context, PointerIcon.TYPE_HAND)
                true
            }
        }

        layout.findView<CategorySelectionButton>(R.id.selection_button_category).let {
            it.setOnClickListener {
                // Opens the picker as a child dialog; the chosen category comes back through
                // TrackRecorderFlows.trackingCategory.
                TrackRecorderCategoryPickerDialogFragment.newInstance()
                    .show(fragment.childFragmentManager, "track_category_picker")
            }

            categoryButton = it
        }

        // The sheet stays draggable only while the elevation profile is active, so dragging the
        // chart does not move the sheet otherwise.
        elevationProfileView?.addListener(
            object : ElevationProfilePresenter(fragment) {
                override fun onActivated() {
                    bottomSheetBehavior?.setDraggable(true)
                    super.onActivated()
                }

                override fun onDeactivated() {
                    bottomSheetBehavior?.setDraggable(false)
                    super.onDeactivated()
                }

                override fun getMarkerTitle(): String {
                    return (if (this@TrackRecorderBottomSheet.viewModel.isRouteVisible()) "#FF000000" else "#3898FF")
                }

                // A visible route draws on the template layer; otherwise the tracking layer is
                // used.
                override fun getGeoJsonMode(): GeoJsonLayer {
                    return when {
                        this@TrackRecorderBottomSheet.viewModel.isRouteVisible() -> GeoJsonLayer.GEOJSON_TEMPLATE
                        else -> GeoJsonLayer.GEOJSON_TRACKING
                    }
                }
            }
        )

        // Publishes a default category so the category flow has a value before the collectors
        // start.
        TrackStatsHelper.publishDefaultTrackingCategory(context)

        // Setup flows watching
        with(lifecycleScope) {
            launch {
                // Collectors run only between start and stop and are relaunched on each restart,
                // so view updates never reach a stopped UI.
                lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    launch {
                        // distinctUntilChanged skips repeated categories, so the button and view
                        // model are written only on a real change.
                        TrackRecorderFlows.trackingCategory.distinctUntilChanged().collect {
                            categoryButton?.setCategory(it)
                            viewModel.setTrackingCategory(it)
                        }
                    }
                    launch {
                        TrackRecorderFlows.navigationCategory.distinctUntilChanged().collect {
                            // The category is stored first because currentCategoryObject reads it
                            // back. Modes load asynchronously, and a null result leaves the
                            // profile's current modes as they are.
                            viewModel.setElevationCategory(it)

                            viewModel.currentCategoryObject()?.let { categoryObject ->
                                oax.platformData().loadElevationProfileModes(categoryObject.id).async { elevationProfileModes ->
                                    if (elevationProfileModes != null) {
                                        elevationProfileView?.applyModes(elevationProfileModes)
                                    }
                                }
                            }
                        }
                    }
                    launch {
                        layout.view.context.let {
                            // Null type lists are skipped; only non-null lists rebuild the cells.
                            viewModel.statsTypesFlow(it).distinctUntilChanged().collect { types ->
                                types?.let {
                                    updateStatsTypes(types)
                                }
                            }
                        }
                    }
                    launch {
                        TrackRecorderFlows.state.distinctUntilChanged().collect { state ->
                            state?.also {
                                // The previous state is read before it is overwritten, which lets
                                // applyState tell a start after STOPPED from a resume. Null states
                                // are ignored.
                                val oldState = viewModel.currentState()
                                viewModel.setState(state)
                                applyState(oldState, state)
                            }
                        }
                    }
                    launch {
                        // Not filtered for duplicates, so every bundle rewrites the paused text.
                        TrackRecorderFlows.dataCollectorBundle.collect {
                            updatePausedSince(it)
                        }
                    }
                    launch {
                        // Null tracks are skipped; each non-null track goes to updateTrack.
                        TrackRecorderFlows.track.collect { track ->
                            track?.let { updateTrack(it) }
                        }
                    }
                    launch {
                        NavigationFlows.routeCourseFlow.collect { course ->
                            if (course != null && viewModel.isRouteVisible()) {
                                // Position is passed as the covered share of the route: 3000 of
                                // 12000 gives 0.25. Course updates are ignored while no route is
                                // shown.
                                elevationProfileView?.setUserDistance(course.coveredDistance / course.routeDistance)
                            }
                        }
                    }
                    launch {
                        NavigationFlows.routeUpdateFlow.collect { update ->
                            val newRoutePresent = update.newRoute != null
                            // Route visibility is stored only when presence changes, and a removed
                            // route clears the profile. Any new route is then loaded, even when
                            // visibility did not change.
                            if (newRoutePresent != viewModel.isRouteVisible()) {
                                viewModel.setRouteVisible(newRoutePresent)

                                if (!newRoutePresent) {
                                    updateRoute(null)
                                }
                            }

                            update.newRoute?.let { updateRoute(it) }
                        }
                    }
                }
            }
        }

        // Rotation is set from the stored bar visibility once the toggle has been found, so the
        // arrow starts in the right direction.
        updateToggleRotation()
    }
}
