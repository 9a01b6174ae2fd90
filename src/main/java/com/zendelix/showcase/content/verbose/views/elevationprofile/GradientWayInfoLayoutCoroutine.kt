package com.zendelix.showcase.content.verbose.views.elevationprofile

import kotlinx.coroutines.CoroutineScope

/**
 * Requests a new layout of the elevation profile view while calculating the gradient way info.
 *
 * @param view ElevationProfileView
 */
private class GradientWayInfoLayoutCoroutine(private val view: ElevationProfileView) {

    /**
     * Only requests a relayout; the scope is not used.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope) {

        view.requestLayout()
    }
}
