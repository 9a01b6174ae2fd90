/*
 * Keeps the track recorder sheet's UI state in an AndroidViewModel, so it survives configuration
 * changes. Most of it is plain getter and setter pairs over private fields. The fields start as a
 * collapsed sheet, zero height, no recording state, a shown navigation bar, a hidden route and no
 * pending track. Only the tracking category is observable. statsTypesFlow maps it, so each new
 * setTrackingCategory value reaches collectors as freshly resolved stats types.
 */
package tracks

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.TrackStatsType
import com.zendelix.showcase.trackrecorder.TrackRecorderPreferences
import com.zendelix.showcase.trackrecorder.TrackStatsHelper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import location.TrackRecorderStates.RecordingState

/** State of the track recorder sheet that outlives its views: sheet size and state, recording state and categories. */
class TrackRecorderViewModel(application: Application) : AndroidViewModel(application) {
    private var sheetState = BottomSheetBehavior.STATE_COLLAPSED
    private var sheetHeight = 0
    private var state: RecordingState? = null
    private var navigationBarVisible = true
    private var routeVisible = false
    private var trackPending = false
    /**
     * This is a MutableStateFlow so statsTypesFlow can follow changes. It starts as null, so a
     * collector first gets null until a category is set.
     */
    private val trackingCategory = MutableStateFlow<CategoryTree?>(null)
    /**
     * This is kept apart from trackingCategory, so the elevation profile category and the stats
     * category can differ.
     */
    private var elevationCategory: CategoryTree? = null

    fun sheetState(): Int = sheetState
    fun setSheetState(state: Int) { sheetState = state }
    /**
     * Gives the height last stored with setSheetHeight, and 0 before any call.
     */
    fun sheetPeekHeight(): Int = sheetHeight
    fun setSheetHeight(height: Int) { sheetHeight = height }
    fun currentState(): RecordingState? = state
    fun setState(state: RecordingState) { this.state = state }
    fun isNavigationBarVisible(): Boolean = navigationBarVisible
    fun setNavigationBarVisible(visible: Boolean) { navigationBarVisible = visible }
    fun isRouteVisible(): Boolean = routeVisible
    fun setRouteVisible(visible: Boolean) { routeVisible = visible }
    fun isTrackPending(): Boolean = trackPending
    fun setTrackPending(pending: Boolean) { trackPending = pending }
    fun trackingCategory(): CategoryTree? = trackingCategory.value
    /**
     * StateFlow ignores a value equal to the current one, so setting the same category again emits
     * nothing downstream.
     */
    fun setTrackingCategory(category: CategoryTree) { trackingCategory.value = category }
    fun setElevationCategory(category: CategoryTree) { elevationCategory = category }

    /** The category whose elevation profile modes the sheet shows. */
    fun currentCategoryObject(): CategoryTree? = elevationCategory

    /** The stats of the tracking category: the ones the user picked, else the category's defaults. */
    fun statsTypesFlow(context: Context): Flow<List<TrackStatsType>?> {
        // The user's picks are read inside the map lambda on each emission. A changed preference
        // therefore shows only once a category is emitted again.
        val preferences = TrackRecorderPreferences(context)
        // A null category maps to a null list, not an empty one.
        return trackingCategory.map { category ->
            category?.let { TrackStatsHelper.resolveTrackStats(it.trackStatsTypes, preferences.getTrackStats(it.id)) }
        }
    }
}
