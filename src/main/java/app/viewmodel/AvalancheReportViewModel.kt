/*
 * Keeps one avalanche-report source per view model and rebuilds it whenever the requested id list
 * changes. The current source is unregistered in onCleared. refresh reloads through the SDK with
 * the UPDATE caching policy, and reload reruns the plain load. Both act only on the current source
 * and do nothing before getAvalancheReports has been called.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport

class AvalancheReportViewModel(application: Application) : AndroidViewModel(application) {

    private var avalancheReports: BroadcastLiveData<List<AvalancheReport>>? = null
    private var lastIds: List<String>? = null

    override fun onCleared() {
        super.onCleared()

        avalancheReports?.unregister()
    }

    fun getAvalancheReports(ids: List<String>): LiveData<List<AvalancheReport>> {
        // lastIds starts null, so the first call with any list builds a new source. The old
        // source is unregistered when replaced.
        if (avalancheReports != null && lastIds == ids) {
            return avalancheReports!!
        }

        avalancheReports?.unregister()
        lastIds = ids
        val liveData = AvalancheReportsLiveData(ids, getApplication())
        avalancheReports = liveData
        liveData.register()

        return liveData
    }

    fun refresh() {
        avalancheReports?.refresh()
    }

    fun reload() {
        avalancheReports?.refreshData()
    }

    private class AvalancheReportsLiveData(
        private val ids: List<String>,
        application: Application
    ) : BroadcastLiveData<List<AvalancheReport>>(application) {

        /**
         * Plain load with the SDK's default caching, used by reload.
         */
        override fun refreshData() {
            oax.contents().loadAvalancheReports(ids).async {
                setValue(it)
            }
        }

        /**
         * Same request as refreshData but with the UPDATE policy, used by refresh.
         */
        override fun refresh() {
            val cachingOptions = CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .build()
            oax.contents().loadAvalancheReports(ids, cachingOptions).async {
                setValue(it)
            }
        }
    }
}
