/*
 * Pairs a tour with an Android location, and when invoked returns the two Floats that
 * TourPathEditor.distanceAroundNearest gives for that location on the tour's geoJson.
 */
package com.zendelix.showcase.content.verbose.views

import android.location.Location
import app.routing.split.TourPathEditor
import com.zendelix.sdk.objects.ooi.verbose.Tour
import kotlinx.coroutines.CoroutineScope
import app.extensions.toApiLocation

class StartAndEndpointCoroutine(
    private val tour: Tour,
    private val location: Location
) {
    suspend operator fun invoke(scope: CoroutineScope): Pair<Float, Float> {
        // The pair is passed through as is, so its order follows distanceAroundNearest.
        return TourPathEditor.distanceAroundNearest(tour.geoJson, location.toApiLocation())
    }
}
