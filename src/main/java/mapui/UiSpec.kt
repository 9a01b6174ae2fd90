/*
 * An immutable request for how the shell lays out a screen, with defaults for a non-map screen
 * that shows the toolbar, the action buttons and the bottom bar. newBuilder starts from an
 * existing spec, so a caller can change one field and keep the rest.
 */
package mapui

import android.view.View

/** How a map screen wants the shell laid out: map mode, offsets, toolbar, buttons and bottom bar. */
data class UiSpec(
    val mapMode: Boolean = false,
    val topOffset: Int = 0,
    val bottomOffset: Int = 0,
    val showToolbar: Boolean = true,
    val showActionButtons: Boolean = true,
    val showMapControls: Boolean = false,
    val bottomBarVisibility: Int = View.VISIBLE,
) {
    fun newBuilder() = Builder(this)

    /**
     * Each setter swaps the held spec for a changed copy and returns the builder for chaining;
     * build returns the spec as it stands.
     */
    class Builder(private var spec: UiSpec = UiSpec()) {
        fun mapMode(mapMode: Boolean) = apply { spec = spec.copy(mapMode = mapMode) }
        fun topOffset(offset: Int) = apply { spec = spec.copy(topOffset = offset) }
        fun bottomOffset(offset: Int) = apply { spec = spec.copy(bottomOffset = offset) }
        fun showToolbar(show: Boolean) = apply { spec = spec.copy(showToolbar = show) }
        fun showActionButtons(show: Boolean) = apply { spec = spec.copy(showActionButtons = show) }
        fun showMapControls(show: Boolean) = apply { spec = spec.copy(showMapControls = show) }
        fun bottomBarVisibility(visibility: Int) = apply { spec = spec.copy(bottomBarVisibility = visibility) }
        fun build() = spec
    }
}
