/*
 * Pages detailed OOIs from a DataSource2. It hands the data source's isLoaded, isCached and
 * intentFilters values to PagedLiveData and leaves each page load to loadDetailedPage. A forced
 * refresh maps to the UPDATE caching policy, and a normal load to null caching options.
 */
package app.live

import android.app.Application
import app.occupancy.DataSource2
import app.occupancy.DataSource2.DataSourceType
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.paging.Pager

class OoiPagerViewModel(application: Application, pageSize: Int, dataSource: DataSource2) :
      PagedLiveData<OoiDetailed>(
            application,
            pageSize,
            dataSource.isLoaded,
            dataSource.isCached,
            dataSource.intentFilters
      ) {

   val dataSource = dataSource

   override fun loadPager(
         oa: OAX,
         pageSize: Int,
         forceRefresh: Boolean,
         pagerListener: (pager: Pager<OoiDetailed>) -> Unit
   ) {
      // pagerListener is wrapped in a ResultListener so the loaded pager reaches the caller's
      // callback.
      dataSource.loadDetailedPage(
            oa,
            pageSize,
            if (forceRefresh) CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build() else null,
            ResultListener<Pager<OoiDetailed>>(pagerListener)
      )
   }

   override fun onAction(action: PagerAction) {
      when (action) {
         else -> {
            // isFilterActive returns false, so no action gets past this check. Even past it, every
            // data-source type, null included, has an empty branch.
            if (isFilterActive()) {
               when (dataSource.type) {
                  null,
                  DataSourceType.BASKET,
                  DataSourceType.ID_LIST,
                  DataSourceType.FILTER,
                  DataSourceType.CONTENT_QUERY,
                  DataSourceType.RELATED_QUERY,
                  DataSourceType.REPOSITORY_QUERY,
                  DataSourceType.AVALANCHE_REPORT_QUERY,
                  DataSourceType.PROJECT_BASKETS_QUERY,
                  DataSourceType.COMMENT_ANSWERS,
                  DataSourceType.IMAGES,
                  DataSourceType.USER_RECOMMENDATIONS_QUERY,
                  DataSourceType.ALL_CHALLENGES,
                  DataSourceType.ADS_CAMPAIGN_QUERY,
                  DataSourceType.OFFLINE_MAPS,
                  DataSourceType.NEARBY_QUERY,
                  DataSourceType.RELATED_CHALLENGES,
                  DataSourceType.OCCUPANCY_ALTERNATIVES,
                  DataSourceType.USER_RECENTLY_QUERY -> {
                  }
               }
            }
         }
      }
   }

   fun isFilterActive() = false
}
