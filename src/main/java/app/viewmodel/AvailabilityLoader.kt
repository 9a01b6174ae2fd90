/*
 * Publishes the availability list for one content id and type. refreshData asks the contents
 * availability API for that pair, and deliverResult stores the async result as the value.
 */
package app.viewmodel

import android.app.Application
import app.live.BroadcastLiveData
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.snippet.OoiType

class AvailabilityLoader(
    private val id: String,
    private val type: OoiType,
    application: Application,
) : BroadcastLiveData<List<Availability>>(application) {

    override fun refreshData() {
        oax.contents().availability().loadAvailabilities(id, type)
            .async(::deliverResult)
    }

    private fun deliverResult(availabilities: List<Availability>) {
        value = availabilities
    }
}
