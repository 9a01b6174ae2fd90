/*
 * Publishes occupancy for one tour, or null whenever occupancy is not loaded. refreshData runs a
 * chain of checks before calling the occupancy API. Every early exit writes null, so observers see
 * an empty state rather than an earlier value.
 */
package app.viewmodel

import android.app.Application
import app.live.BroadcastLiveData
import app.live.OfflineMapsLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.occupancy.TourOccupancy
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.OAApplication

class TourOccupancyLoader(
    private val tour: Tour,
    application: Application,
) : BroadcastLiveData<TourOccupancy?>(application, null) {

    override fun refreshData() {
        // Continues only if the tour carries the OCCUPANCY label or is downloaded for offline
        // maps; a tour with neither gets null.
        if (!tour.hasLabel(Label.OCCUPANCY) && !OfflineMapsLiveData.isDownloaded(
                application, tour.id
            )
        ) {
            value = null
            return
        }

        val mapViewport = (OAApplication.getAppState(oax.context))
        // Occupancy is also skipped when the map viewport is missing or inactive, or when the
        // tour has unsynced changes.
        if (mapViewport != null && mapViewport.isActive
            && !RepositoryManager.instance(oax.context).utils().isUnsyncedContent(tour)) {
            oax.occupancy().loadOccupancy(tour).async(::deliverResult)
        } else {
            value = null
        }
    }

    private fun deliverResult(tourOccupancy: TourOccupancy?) {
        value = tourOccupancy
    }
}
