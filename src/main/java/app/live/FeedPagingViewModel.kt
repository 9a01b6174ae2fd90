/*
 * Pages feed items from a FeedDataSource, with caching and login turned off and the broadcast
 * filters taken from the data source.
 */
package app.live

import android.app.Application
import app.feed2.FeedDataSource
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.paging.Pager

class FeedPagingViewModel(application: Application, pageSize: Int, dataSource: FeedDataSource) :
      PagedLiveData<FeedItem>(
            application,
            pageSize,
            isCached = false,
            needsLogin = false,
            intentFilters = dataSource.getIntentFilters()
      ) {

   val feedDataSource = dataSource

   override fun loadPager(
         oa: OAX,
         pageSize: Int,
         forceRefresh: Boolean,
         pagerListener: (pager: Pager<FeedItem>) -> Unit) {

      // A forced refresh asks for the UPDATE caching policy; otherwise null is passed as the
      // caching options.
      feedDataSource.loadPager(oa, pageSize, Int.MAX_VALUE, if (forceRefresh) {
         CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
      } else {
         null
      }, ResultListener<Pager<FeedItem>>(pagerListener)
      )
   }

   /**
    * Every action falls to the empty else branch and is ignored.
    */
   override fun onAction(action: PagerAction) {
      when (action) {
         else -> { }
      }
   }
}
