package com.zendelix.showcase.trackrecorder

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import app.binding.LayoutHolder
import app.evlanor.SpeedDialOptions
import app.fragments.TrackRecorderFragment2
import app.menu.PaddingChange
import com.zendelix.sdk.objects.category.CategoryTree

/**
 * Connects the track recorder screen with its bottom sheet (statistics and start/pause/stop
 * buttons) and reports the button actions to the screen's [Listener].
 */
class TrackRecorderController(
    layout: LayoutHolder,
    fragment: TrackRecorderFragment2,
    lifecycle: Lifecycle,
    lifecycleScope: LifecycleCoroutineScope,
    private val listener: Listener,
) {
    interface Listener {
        fun onStopClicked()
        fun onPauseClicked()
        fun isSnippetVisible(): Boolean
        fun onStartClicked(trackingCategory: CategoryTree?)
        fun onOverflowClicked()
        fun onTopChanged(top: Int)
    }

    private val bottomSheet = TrackRecorderBottomSheet(layout, fragment, lifecycle, lifecycleScope, object : TrackRecorderBottomSheet.Listener {
        override fun end() = listener.onStopClicked()
        override fun pause() = listener.onPauseClicked()
        override fun isStartDisplayed(): Boolean = listener.isSnippetVisible()
        override fun startRecording(trackingCategory: CategoryTree?) = listener.onStartClicked(trackingCategory)
        override fun openOverflow() = listener.onOverflowClicked()
        override fun setSheetOffset(top: Int) = listener.onTopChanged(top)
    })

    fun applyUiState(uiState: PaddingChange, builder: SpeedDialOptions.SpeedDialOptionsBuilder) = bottomSheet.updateMapPadding(uiState, builder)

    /** The bottom sheet keeps no state that would stop the screen from closing. */
    fun canClose(): Boolean = true
}
