/*
 * Holds the track recorder's shared state as process-wide flows, each keeping only its newest
 * value. Writers call the setters; readers collect the read-only views and receive the latest
 * value at once on subscribing. Recording state starts as STOPPED and template mode as NONE. The
 * other flows have no value until first set, so their collectors wait until then.
 */
package com.zendelix.showcase.trackrecorder

import android.location.Location
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.verbose.Track
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import location.TrackRecorderStates.RecordingState

object TrackRecorderFlows {

    /**
     * Nullable so a null track can be published, which replaces any earlier track for new
     * subscribers.
     */
    private val trackFlow = MutableSharedFlow<Track?>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val track: SharedFlow<Track?> get() = trackFlow.asSharedFlow()

    private val templateModeFlow = MutableSharedFlow<TrackTemplates.RecorderMode>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val templateMode: SharedFlow<TrackTemplates.RecorderMode> get() = templateModeFlow.asSharedFlow()

    private val locationsFlow = MutableSharedFlow<List<Location>>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val locations: SharedFlow<List<Location>> get() = locationsFlow.asSharedFlow()

    private val stateFlow = MutableSharedFlow<RecordingState>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val state: SharedFlow<RecordingState> get() = stateFlow.asSharedFlow()

    /**
     * Initializers run in source order, so this block must stay below the two flows it emits into.
     */
    init {
        stateFlow.tryEmit(RecordingState.STOPPED)
        templateModeFlow.tryEmit(TrackTemplates.RecorderMode.NONE)
    }

    private val trackingCategoryFlow = MutableSharedFlow<CategoryTree>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val trackingCategory: SharedFlow<CategoryTree> get() = trackingCategoryFlow.asSharedFlow()

    private val navigationCategoryFlow = MutableSharedFlow<CategoryTree>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val navigationCategory: SharedFlow<CategoryTree> get() = navigationCategoryFlow.asSharedFlow()

    private val dataCollectorBundleFlow = MutableSharedFlow<DataCollectorBundle>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val dataCollectorBundle: SharedFlow<DataCollectorBundle> get() = dataCollectorBundleFlow.asSharedFlow()

    /**
     * tryEmit on a replay-1 flow that drops the oldest value keeps only the newest value, so a
     * slow subscriber skips to it instead of making the update get lost.
     */
    fun setTrack(track: Track?) {
        // With a dropping buffer tryEmit does not fail, so its result is not checked.
        trackFlow.tryEmit(track)
    }

    fun setTemplateMode(templateMode: TrackTemplates.RecorderMode) {
        templateModeFlow.tryEmit(templateMode)
    }

    fun setLocations(locations: List<Location>) {
        locationsFlow.tryEmit(locations)
    }

    fun setState(state: RecordingState) {
        // Readers such as the category picker compare this value with STOPPED to decide whether a
        // recording is active.
        stateFlow.tryEmit(state)
    }

    fun setTrackingCategory(trackingCategory: CategoryTree) {
        trackingCategoryFlow.tryEmit(trackingCategory)
    }

    fun setNavigationCategory(navigationCategory: CategoryTree) {
        navigationCategoryFlow.tryEmit(navigationCategory)
    }

    fun setDataCollectorBundle(data: DataCollectorBundle) {
        dataCollectorBundleFlow.tryEmit(data)
    }
}
