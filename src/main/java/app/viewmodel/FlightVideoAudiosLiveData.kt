/*
 * Broadcasts the platform's flight video audio list and accepts cached data up to a day old. The
 * result, null included, is set unchanged.
 */
package app.viewmodel

import android.app.Application
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.MediaValue

class FlightVideoAudiosLiveData (application: Application) : BroadcastLiveData<List<MediaValue>?>(application) {
    override fun refreshData() {
        val cachingOptions = CachingOptions
            .builder()
            .maxStale(86400) // one day in seconds
            .build()
        oax.platformData().loadFlightVideoAudios(cachingOptions).async { flightVideoAudios ->
            setValue(flightVideoAudios)
        }
    }
}
