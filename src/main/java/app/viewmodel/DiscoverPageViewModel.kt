/*
 * Loads two data sources lazily: the discover page and the ad ids for the start zone.
 * combinedResult pairs the two values in a CompositeLiveData. The pair is emitted only once both
 * sources have a value. After refresh, the pair waits until both refreshed sources have reported,
 * tracked by two flags. refresh uses the UPDATE caching policy on each source, and load reruns
 * their default loads.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import app.live.CompositeLiveData
import app.ui.fragments.Logger2
import com.zendelix.gozo.R
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.project.ProjectPage

/**
 * ViewModel that loads the discover page and the ad ids.
 */
class DiscoverPageViewModel(application: Application) : AndroidViewModel(application) {

    private var adIds: BroadcastLiveData<List<String>>? = null
    private var discoverPage: BroadcastLiveData<ProjectPage>? = null
    private var combinedSource: CompositeLiveData<Pair<ProjectPage?, List<String>?>>? = null

    /**
     * Set by refresh and cleared when the matching source emits. While one flag is set, emissions
     * from the other source do not update the pair.
     */
    private var pageRefreshing: Boolean = false
    private var adsRefreshing: Boolean = false

    /**
     * When the ads_campaign__enabled resource is false, both paths publish null without making a
     * request. Otherwise they differ only in refresh using the UPDATE policy.
     */
    private class AdIdsLiveData(application: Application) : BroadcastLiveData<List<String>>(application) {
        override fun refreshData() {
            if (!oax.context.resources.getBoolean(R.bool.ads_campaign__enabled)) {
                setValue(null)
                return
            }

            val query = AdsCampaignQuery.builder()
                .zone(AdsCampaignQuery.ZoneNames.START.rawValue)
                .build()
            oax.adsCampaign().findAdIds(query).async {
                setValue(it?.ids)
            }
        }

        override fun refresh() {
            if (!oax.context.resources.getBoolean(R.bool.ads_campaign__enabled)) {
                setValue(null)
                return
            }

            val query = AdsCampaignQuery.builder()
                .zone(AdsCampaignQuery.ZoneNames.START.rawValue)
                .build()
            val cachingOptions = CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .build()
            oax.adsCampaign().findAdIds(query, cachingOptions).async {
                setValue(it?.ids)
            }
        }
    }

    private class DiscoverPageLiveData(application: Application) : BroadcastLiveData<ProjectPage>(application) {
        override fun refreshData() {
            // Workaround for this app: force a refresh that ignores any cached data.
            if (getApplication().packageName == "com.zendelix.mtsz") {
                Logger2.log("DiscoverPageViewModel", "Using Acme Workaround: force-refreshing discoverPage")
                val cachingOptions = CachingOptions.builder()
                    .policy(CachingOptions.Policy.UPDATE)
                    .maxStale(-1)
                    .allowStaleDataBeforeFailing(false)
                    .build()
                oax.project().loadPage(ProjectPage.Type.DISCOVER_PAGE, cachingOptions).async {
                    setValue(it)
                }
            } else {
                oax.project().loadPage(ProjectPage.Type.DISCOVER_PAGE).async {
                    setValue(it)
                }
            }
        }

        /**
         * Uses the UPDATE policy for every package, unlike refreshData.
         */
        override fun refresh() {
            oax.project().loadPage(
                ProjectPage.Type.DISCOVER_PAGE,
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
            ).async {
                setValue(it)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()

        discoverPage?.unregister()
        adIds?.unregister()
    }

    /**
     * Created and registered once, then reused on every later call.
     */
    fun getAdIds(): LiveData<List<String>> {
        if (adIds != null) return adIds!!

        val liveData = AdIdsLiveData(getApplication())
        adIds = liveData
        liveData.register()

        return liveData
    }

    fun getDiscoverPage(): LiveData<ProjectPage> {
        if (discoverPage != null) return discoverPage!!

        val liveData = DiscoverPageLiveData(getApplication())
        discoverPage = liveData
        liveData.register()

        return liveData
    }

    /**
     * Calling getDiscoverPage and getAdIds here creates and registers both sources if they do not
     * exist yet, so the null checks in the callbacks pass. Example after refresh(): the page emits
     * first and clears pageRefreshing, but adsRefreshing is still true, so nothing is emitted. The
     * ads then emit and clear adsRefreshing, and the pair of both new values is published.
     */
    val combinedResult: LiveData<Pair<ProjectPage?, List<String>?>> get() {
        if (combinedSource != null) return combinedSource!!

        val liveData = CompositeLiveData<Pair<ProjectPage?, List<String>?>>(getApplication())
        liveData.addSource(getDiscoverPage()) {
            pageRefreshing = false
            val discoverPage = discoverPage ?: return@addSource
            val adIds = adIds ?: return@addSource
            if (discoverPage.isValueSet() && adIds.isValueSet() && !adsRefreshing) {
                liveData.value = discoverPage.value to adIds.value
            }
        }
        liveData.addSource(getAdIds()) {
            adsRefreshing = false
            val discoverPage = discoverPage ?: return@addSource
            val adIds = adIds ?: return@addSource
            if (discoverPage.isValueSet() && adIds.isValueSet() && !pageRefreshing) {
                liveData.value = discoverPage.value to adIds.value
            }
        }
        combinedSource = liveData
        liveData.register()

        return liveData
    }

    /**
     * Each flag is raised just before its refresh call, so an emission from that source can clear
     * it.
     */
    fun refresh() {
        pageRefreshing = true
        discoverPage?.refresh()
        adsRefreshing = true
        adIds?.refresh()
    }

    /**
     * No flags are raised here, so the combined pair updates as soon as either reloaded source
     * emits.
     */
    fun load() {
        discoverPage?.refreshData()
        adIds?.refreshData()
    }
}
