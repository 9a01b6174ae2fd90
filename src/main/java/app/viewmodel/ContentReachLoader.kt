/*
 * Publishes the content reach report for one id. refreshData loads it with the API's default
 * caching, while refresh forces the UPDATE caching policy; both paths end by storing the report as
 * value.
 */
package app.viewmodel

import android.app.Application
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.contentreach.ContentReachReport

class ContentReachLoader(
    val id: String,
    application: Application,
) : BroadcastLiveData<ContentReachReport>(application, null) {

    override fun refreshData() {
        oax.contentReach().loadReport(id).async(::deliverReport)
    }

    override fun refresh() {
        oax.contentReach().loadReport(
            id, CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .build()
        ).async(::deliverRefreshedReport)
    }

    private fun deliverReport(report: ContentReachReport) {
        value = report
    }

    private fun deliverRefreshedReport(report: ContentReachReport) {
        value = report
    }
}
