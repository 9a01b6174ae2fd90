package app.models

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * The layers shown over the map, with the group of filter options the map's layer filter button offers.
 */
data class OverlayLayers(val filterGroup: FilterGroup? = null) {

    /** Options of one layer filter; [defaultIndex] is picked while the user has chosen none. */
    data class FilterGroup(@DrawableRes val iconRes: Int, val options: List<FilterOption>, val defaultIndex: Int = 0)

    /** One option of a [FilterGroup], shown as a mini button with [title], [iconRes] and [color]. */
    data class FilterOption(val title: String, @DrawableRes val iconRes: Int, @ColorInt val color: Int)
}
