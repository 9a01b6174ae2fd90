package com.zendelix.showcase.content.verbose.views.elevationprofile

/**
 * Comparator used in the [ElevationProfileView]
 *
 * @param T type of the first object of each pair
 * @property [Pair.second] [ElevationProfileView.PoiMarker] object whose rank is compared
 */
class PairValueComparator<T: Any> : Comparator<Pair<T, ElevationProfileView.PoiMarker>> {

    /**
     * Orders pairs by the rank of their PoiMarker, ascending, and ignores the first value of each
     * pair, so equal ranks count as equal.
     */
    override fun compare(p0: Pair<T, ElevationProfileView.PoiMarker>,
                         p1: Pair<T, ElevationProfileView.PoiMarker>): Int {
        return compareValues(p0.second.rank, p1.second.rank)
    }
}
