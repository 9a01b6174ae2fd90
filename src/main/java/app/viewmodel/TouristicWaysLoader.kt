/*
 * Publishes the platform's touristic ways. refreshData loads them through the platform data API,
 * and deliverResult stores the async list as value.
 */
package app.viewmodel

import android.app.Application
import app.live.BroadcastLiveData
import com.zendelix.sdk.objects.platformdata.PlatformDataObject

class TouristicWaysLoader(
    application: Application,
) : BroadcastLiveData<List<PlatformDataObject>>(application) {

    override fun refreshData() {
        oax.platformData().loadTouristicWays().async(::deliverResult)
    }

    private fun deliverResult(loadTouristicWays: List<PlatformDataObject>) {
        value = loadTouristicWays
    }
}
