/*
 * Keeps a tour and an Android location, and when invoked returns TourPathEditor.totalLength
 * computed from the tour's geoJson and that location.
 */
package com.zendelix.showcase.content.verbose.views

import android.location.Location
import app.routing.split.TourPathEditor
import com.zendelix.sdk.objects.ooi.verbose.Tour
import kotlinx.coroutines.CoroutineScope
import app.extensions.toApiLocation

class DistanceToStartSoFarCoroutine(
    private val tour: Tour,
    private val location: Location
) {
    /**
     * Invoking as task(scope) reads like calling a suspend function, and the result is passed
     * straight through.
     */
    suspend operator fun invoke(scope: CoroutineScope): Float {
        return TourPathEditor.totalLength(tour.geoJson, location.toApiLocation())
    }
}
