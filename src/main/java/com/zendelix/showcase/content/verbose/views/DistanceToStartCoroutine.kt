/*
 * Pairs a tour with an Android location, and when invoked returns
 * TourPathEditor.distanceToLastPoint for that location measured on the tour's geoJson.
 */
package com.zendelix.showcase.content.verbose.views

import android.location.Location
import app.routing.split.TourPathEditor
import com.zendelix.sdk.objects.ooi.verbose.Tour
import kotlinx.coroutines.CoroutineScope
import app.extensions.toApiLocation

class DistanceToStartCoroutine(
    private val tour: Tour,
    private val location: Location
) {
    suspend operator fun invoke(scope: CoroutineScope): Float {
        // The location is converted to the API type anew on every call.
        return TourPathEditor.distanceToLastPoint(tour.geoJson, location.toApiLocation())
    }
}
