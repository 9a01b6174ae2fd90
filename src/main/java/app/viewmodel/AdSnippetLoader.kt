/*
 * Loads ad snippets for one detailed content object and publishes them as this live data's value.
 * refreshData builds a campaign query from the object's id and a zone derived from its type, and
 * the async result lands in deliverResult.
 */
package app.viewmodel

import android.app.Application
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

class AdSnippetLoader(
    private val detailed: OoiDetailed,
    application: Application,
) : BroadcastLiveData<List<OoiSnippet>>(application, null) {

    override fun refreshData() {
        oax.adsCampaign()
            .findAdSnippets(
                AdsCampaignQuery.builder()
                    .contentId(detailed.id)
                    .zone(AdsCampaignQuery.ZoneNames.getZoneName(detailed.type))
                    .build()
            ).async(::deliverResult)
    }

    private fun deliverResult(adSnippets: List<OoiSnippet>) {
        value = adSnippets
    }
}
