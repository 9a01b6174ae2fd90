/*
 * Tracks three things for a screen: the region the map shows, the detailed region named by the
 * current data source's filter, and ad snippets that match both. setVisibleBoundingBox asks
 * RegionsRequester for the regions in a box, publishes the first one as visibleRegion and mirrors
 * it into SavedStateHandle so init can restore it later. setOoiDataSource feeds ooiDataSource,
 * which both nested composite live data classes observe. RegionLiveData loads the region named by
 * the filter, and AdsSnippetsLiveData rebuilds an ads query whenever the visible region or the
 * data source changes. onCleared cancels the region lookups and the ads loading.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import app.geo.MapBounds
import geo2.GeoUtils
import app.live.CompositeLiveData
import app.occupancy.DataSource2 as DataSource
import app.occupancy.FilterQuerySource
import app.occupancy.RepositoryQuerySource
import com.zendelix.gozo.R
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery
import com.zendelix.sdk.api.search.RegionsQuery
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.search.GeoRegion
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.utils.ContinuousRequester
import com.zendelix.sdk.utils.RegionsRequester
import com.zendelix.sdk.utils.parcelable.stubs.GeoRegionWrapper

/**
 * The SavedStateHandle lets the visible region be restored when the view model is created again,
 * and the application is handed to both composite live data objects and to OAX.
 */
internal class RegionViewModel(
    application: Application,
    private val savedState: SavedStateHandle,
) : AndroidViewModel(application) {

    /**
     * The key below is shared by saveRegion, which writes or removes it, and by init, which reads
     * it back.
     */
    companion object {
        // === internal state (across configuration changes) ===

        private const val STATE_GEO_REGION = "state_view_model_geo_region"
    }

    /**
     * Snippets for ads, based on [visibleRegion].
     */
    private val snippetsLiveData: AdsSnippetsLiveData

    /**
     * Detailed [Region] for the region of the current data source's filter.
     */
    private val regionLiveData: RegionLiveData

    /**
     * Only setOoiDataSource writes this, and it is observed by both RegionLiveData and
     * AdsSnippetsLiveData. It is initialised at its declaration, which runs before the init block,
     * so both can receive it there.
     */
    private val ooiDataSource = MutableLiveData<DataSource>()

    /**
     * Written by the requester callbacks and by the restore in init; AdsSnippetsLiveData reads its
     * current value whenever it builds a query.
     */
    private val visibleRegion: MutableLiveData<GeoRegion>

    private val regionsRequester: RegionsRequester

    override fun onCleared() {
        super.onCleared()
        // Stops pending region lookups and the snippets' ad loading; the latter's client is
        // reached through oax().
        regionsRequester.cancel()
        snippetsLiveData.oax().cancel()
    }

    fun getSnippets(): LiveData<List<OoiSnippet>> = snippetsLiveData

    fun getRegion(): LiveData<Region> = regionLiveData

    /**
     * Exposes the mutable holder as read-only; init also uses this getter to hand it to
     * AdsSnippetsLiveData.
     */
    fun getVisibleRegion(): LiveData<GeoRegion> = visibleRegion

    fun setVisibleBoundingBox(boundingBox: BoundingBox?) {
        // A null or invalid box is ignored, so visibleRegion keeps its last value instead of being
        // cleared.
        if (boundingBox?.isValid != true) return
        val query = RegionsQuery.builder().boundingBox(boundingBox).build()
        // The lambda compares this query with another one through isBoundsCovered, and the
        // requester receives its result.
        regionsRequester.query(
            query,
            { otherQuery -> isBoundsCovered(query, otherQuery) },
            object : ContinuousRequester.Listener<List<GeoRegion>> {
                override fun onUpdate(update: List<GeoRegion>) {
                    // An empty result gives null, which clears both the live value and the saved
                    // entry.
                    val firstRegion = update.firstOrNull()
                    visibleRegion.value = firstRegion
                    saveRegion(firstRegion)
                }

                override fun onError() {
                    // A failed lookup also drops the region, which can make queryAds take its null
                    // regionId branch and clear the ads.
                    visibleRegion.value = null
                    saveRegion(null)
                }
            }
        )
    }

    fun setOoiDataSource(dataSource: DataSource?) {
        ooiDataSource.value = dataSource
    }

    /**
     * Keeps the saved state in step with visibleRegion: a region is stored wrapped in
     * GeoRegionWrapper, and null removes the key so a later restore yields no value.
     */
    private fun saveRegion(geoRegion: GeoRegion?) {
        if (geoRegion != null) {
            savedState[STATE_GEO_REGION] = GeoRegionWrapper(geoRegion)
        } else {
            savedState.remove<GeoRegionWrapper>(STATE_GEO_REGION)
        }
    }

    init {
        // Restore the last known region from the saved state.
        visibleRegion = MutableLiveData<GeoRegion>().apply {
            // The value is set only when the key exists, so a fresh model leaves visibleRegion
            // unset rather than holding null.
            if (savedState.contains(STATE_GEO_REGION)) {
                value = savedState.get<GeoRegionWrapper>(STATE_GEO_REGION)?.value()
            }
        }

        regionLiveData = RegionLiveData(application, ooiDataSource)

        // This line must come after visibleRegion is assigned, because getVisibleRegion() returns
        // that field.
        snippetsLiveData = AdsSnippetsLiveData(application, getVisibleRegion(), ooiDataSource)

        val oaClient = OAX(application)
        // The requester uses this client's search API and is cancelled in onCleared.
        regionsRequester = RegionsRequester(oaClient.search())
    }

    /**
     * Emits ad snippets for the visible region and the current filter. A change to either source
     * rebuilds the query, and queryAds then skips the request, clears the ads or starts a new
     * request.
     */
    private class AdsSnippetsLiveData(
        application: Application,
        private val visibleRegion: LiveData<GeoRegion>,
        private val snippetsOoiDataSource: LiveData<DataSource>,
    ) : CompositeLiveData<List<OoiSnippet>>(application) {

        /**
         * Holds the last query actually sent, starting with zone LIST_TEASER and count 1.
         * buildAdsQuery copies it through newBuilder, so every query keeps that zone and count,
         * and queryAds compares each new query against it.
         */
        private var adsQuery: AdsCampaignQuery = AdsCampaignQuery.Companion.builder()
            .zone(AdsCampaignQuery.ZoneNames.LIST_TEASER.rawValue)
            .count(1)
            .build()

        /**
         * The parameter is unused, because buildAdsQuery reads the region and the data source from
         * their live data values.
         */
        private fun onRegionChanged(geoRegion: GeoRegion?) {
            OA.sharedConfiguration?.logger?.d(AdsSnippetsLiveData::class.java.name, "queryAdCampaignSnippets: geoRegion changed")
            queryAds(buildAdsQuery())
        }

        private fun onDataSourceChanged(dataSource: DataSource?) {
            // Only filter-type sources trigger a new query; any other source leaves the current
            // ads as they are.
            if (dataSource?.type != DataSource.DataSourceType.FILTER) return
            OA.sharedConfiguration?.logger?.d(AdsSnippetsLiveData::class.java.name, "queryAdCampaignSnippets: dataSource changed")
            queryAds(buildAdsQuery())
        }

        private fun onAdsReceived(query: AdsCampaignQuery, result: List<OoiSnippet>?) {
            // Whatever the request returned becomes the value, null included; the query itself is
            // used only for logging.
            value = result
            OA.sharedConfiguration?.logger?.d(AdsSnippetsLiveData::class.java.name, "queryAdCampaignSnippets: received ${result?.size} new ads for ${query.asQueryString()}")
        }

        private fun buildAdsQuery(): AdsCampaignQuery? {
            val regionId = visibleRegion.value?.id
            // Returns null when the source is not a FilterQuerySource, which queryAds handles like
            // a missing zone by clearing the ads.
            val queryDataSource = snippetsOoiDataSource.value as? FilterQuerySource ?: return null
            // Example: search types that map to raw values x and y give [x, y]. Types without an
            // OoiType are dropped, and an empty result becomes null.
            val oaSearchTypes = queryDataSource.filterQuery?.types
                // SearchType -> OoiType
                ?.map(SearchType::asOoiType)
                ?.mapNotNull { ooiType -> ooiType?.mRawValue }
                ?.toMutableList()
                // if the list is empty, put null instead
                ?.takeUnless { list -> list.isEmpty() }
            val oaCategories = queryDataSource.filterQuery?.categories
                ?.toMutableSet()
                ?.takeUnless { set -> set.isEmpty() }
            val boundingBox = queryDataSource.filterQuery?.boundingBox
            // categories take precedence over the search types
            val typeNames = oaCategories?.joinToString(",") ?: oaSearchTypes?.joinToString(",")
            // The joined names go in as a one-element set. The region id may be null here, and
            // queryAds then rejects the query.
            return adsQuery.newBuilder()
                .regionId(regionId)
                .types(typeNames?.let { setOf(it) })
                .boundingBox(boundingBox)
                .build()
        }

        private fun queryAds(newQuery: AdsCampaignQuery?) {
            // With the ads flag off nothing changes, and old ads are not cleared either.
            if (!oax.context.resources.getBoolean(R.bool.ads_campaign__enabled)) return
            // early exit, newQuery/zone/regionId is null or the request would be identical
            if (newQuery?.zone == null) {
                OA.sharedConfiguration?.logger?.d(AdsSnippetsLiveData::class.java.name, "queryAdCampaignSnippets: early exit, newQuery or zone is null. ${newQuery == null}")
                oax.cancel()
                if (isValueSet()) {
                    // clear the outdated ads
                    value = null
                }
                return
            }
            if (newQuery.regionId == null) {
                OA.sharedConfiguration?.logger?.d(AdsSnippetsLiveData::class.java.name, "queryAdCampaignSnippets: early exit, newQuery or zone or regionId is null. ${newQuery == null}")
                oax.cancel()
                if (isValueSet()) {
                    // clear the outdated ads
                    value = null
                }
                return
            }
            // Matching query strings mean this request was already sent, so the current ads stay
            // and no new request is made.
            if (newQuery.asQueryString() == adsQuery.asQueryString()) {
                OA.sharedConfiguration?.logger?.d(AdsSnippetsLiveData::class.java.name, "queryAdCampaignSnippets: early exit, since queryString did not change: ${newQuery.asQueryString()}")
                return
            }
            // The previous request is cancelled and stale ads are cleared before adsQuery is
            // replaced, so the next comparison is made against this query.
            oax.cancel()
            if (isValueSet()) {
                // clear the outdated ads
                value = null
            }
            adsQuery = newQuery
            OA.sharedConfiguration?.logger?.d(AdsSnippetsLiveData::class.java.name, "queryAdCampaignSnippets: querying new ads with ${newQuery.asQueryString()}")
            // newQuery is captured so that onAdsReceived logs the query this answer belongs to.
            oax.adsCampaign().findAdSnippets(adsQuery).async { result -> onAdsReceived(newQuery, result) }
        }

        init {
            // Each change of either source runs its handler.
            addSource(visibleRegion, ::onRegionChanged)
            addSource(snippetsOoiDataSource, ::onDataSourceChanged)
        }
    }

    /**
     * Loads the detailed Region for the first region id of the filter, taken either from a
     * FilterQuerySource or from a RepositoryQuerySource's filter query.
     */
    private class RegionLiveData(
        application: Application,
        ooiDataSource: LiveData<DataSource>,
    ) : CompositeLiveData<Region>(application) {

        /**
         * FilterQueryX.regions
         * Only to check, if it has been changed
         */
        private var currentRegionId: String? = null

        private fun onDataSourceChanged(dataSource: DataSource?) {
            OA.sharedConfiguration?.logger?.d(RegionLiveData::class.java.name, "queryAdCampaignSnippets: dataSource changed")
            // Only the first id is used; other source types and missing lists give null.
            val regionId = when (dataSource) {
                is FilterQuerySource -> dataSource.filterQuery.regions?.firstOrNull()
                is RepositoryQuerySource -> dataSource.query.mFilterQuery?.regions?.firstOrNull()
                else -> null
            }

            // Example: a change from region r1 to r1 again does nothing, a change to r2 cancels
            // and loads r2, and a change to no region cancels and sets null.
            if (regionId != currentRegionId) {
                currentRegionId = regionId
                oax.cancel()
                if (regionId != null) {
                    oax.contents().loadRegion(regionId).async { region -> onRegionLoaded(region) }
                } else {
                    value = null
                }
            }
        }

        private fun onRegionLoaded(region: Region?) {
            value = region
            if (region == null) {
                // Forgetting the id after a failed load lets the next data source change with the
                // same id try again.
                currentRegionId = null
            }
        }

        init {
            addSource(ooiDataSource, ::onDataSourceChanged)
        }
    }

}

/**
 * Example: with the other box at area 100, an intersection of 100 gives true, 80 gives a ratio of
 * 0.8 and false, and 50 gives 0.5 and true. A null other query, or boxes that don't intersect,
 * also give true.
 */
private fun isBoundsCovered(request: RegionsQuery, otherRequest: RegionsQuery?): Boolean {
    val otherBoundingBox = otherRequest?.boundingBox ?: return true
    val intersectingBoundingBox = otherBoundingBox.intersect(request.boundingBox) ?: return true

    val intersectionArea = GeoUtils.area(MapBounds.boundingBoxToRectangle(intersectingBoundingBox))
    val boundingBoxArea = GeoUtils.area(MapBounds.boundingBoxToRectangle(otherBoundingBox))

    return intersectionArea >= boundingBoxArea ||
        intersectionArea / boundingBoxArea < 0.7
}
