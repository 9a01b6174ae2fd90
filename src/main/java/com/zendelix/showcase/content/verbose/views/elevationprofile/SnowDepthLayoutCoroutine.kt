package com.zendelix.showcase.content.verbose.views.elevationprofile

import kotlinx.coroutines.CoroutineScope

/**
 * Requests a new layout of the elevation profile view while loading the snow depth.
 *
 * @param view ElevationProfileView
 */
private class SnowDepthLayoutCoroutine(private val view: ElevationProfileView) {

    /**
     * Only requests a relayout; the scope argument is not used.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope) {

        view.requestLayout()
    }
}
