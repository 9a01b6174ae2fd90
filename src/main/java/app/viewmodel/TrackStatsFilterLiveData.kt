/*
 * Each refresh loads the track statistics filter settings and publishes the result as the value.
 */
package app.viewmodel

import android.app.Application
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.filter.FilterType
import com.zendelix.sdk.objects.filter.FilterSetting

class TrackStatsFilterLiveData(application: Application) : BroadcastLiveData<List<FilterSetting>?>(application) {

    override fun refreshData() {
        oax.community().filter()
            .loadFilterSettings(FilterType.TRACK_STATS, null)
            .async { settings -> value = settings }
    }

}
