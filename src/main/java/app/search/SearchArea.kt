/*
 * Models the area a search is limited to, and converts it to and from the region and bounding-box
 * fields of a FilterQueryX. apply() writes an area into a query, and matches() reads a query back
 * into an area to test whether the two agree, with a region taking precedence over a bounding box.
 */
package app.search

import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.showcase.map.MapBoxFragment

sealed class SuggestFilter() {

    object VisibleMapArea : SuggestFilter()
    open class CustomRegion(val regionId: String, val regionTitle: String?) : SuggestFilter() {

        /**
         * Equality uses the exact class and regionId only, so the title is ignored and a
         * SearchAreaChip never equals a CustomRegion with the same id.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as CustomRegion
            if (regionId != other.regionId) return false
            return true
        }

        override fun hashCode(): Int {
            return regionId.hashCode()
        }
    }
    object Anywhere : SuggestFilter()

    /** The project's default search area: the visible map. */
    object DefaultArea : SuggestFilter()

    /** No area restriction. */
    object NoArea : SuggestFilter()

    /** A region picked as a chip in the search bar. */
    class SearchAreaChip(regionId: String, regionTitle: String?) : CustomRegion(regionId, regionTitle)

    /**
     * Apply filter to query.
     */
    fun apply(mapInteraction: MapBoxFragment.MapInteraction, filterQuery: FilterQueryX): FilterQueryX {
        return when (this) {
            is VisibleMapArea, is DefaultArea -> filterQuery.newBuilder().boundingBox(mapInteraction.visibleBounds).region(null).build()
            is CustomRegion -> filterQuery.newBuilder().boundingBox(null).region(regionId).build()
            is Anywhere, is NoArea -> filterQuery.newBuilder().boundingBox(null).region(null).build()
        }
    }

    /**
     * If the filter query is equivalent to this filter.
     */
    fun matches(filterQuery: FilterQueryX): Boolean {
        val newFilter = when {
            // Only the first region is considered, so a query with regions a and b counts as
            // region a.
            filterQuery.regions.isNullOrEmpty().not() -> CustomRegion(filterQuery.regions?.firstOrNull() ?: "", null)
            filterQuery.boundingBox != null -> VisibleMapArea
            else -> Anywhere
        }

        return when (this) {
            is DefaultArea -> newFilter == VisibleMapArea
            is NoArea -> newFilter == Anywhere
            is CustomRegion -> newFilter is CustomRegion && newFilter.regionId == regionId
            else -> this == newFilter
        }
    }
}
