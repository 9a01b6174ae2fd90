/*
 * Supplies paged feed items to PagerListViewModel from a FeedDataSource parcelable under
 * "feed_item_data_source" in the screen arguments.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.feed2.FeedDataSource
import app.live.FeedPagingViewModel
import app.live.PagedLiveData
import com.zendelix.sdk.objects.feed.FeedItem

class FeedItemViewModel(application: Application) : PagerListViewModel<FeedItem>(application) {

    override fun hasDataSource(arguments: Bundle?): Boolean {
        return arguments?.getParcelable<FeedDataSource>("feed_item_data_source") != null
    }

    /**
     * Returns null when the arguments hold no data source.
     */
    override fun createDataSource(arguments: Bundle?): PagedLiveData<FeedItem>? {
        return arguments?.getParcelable<FeedDataSource>("feed_item_data_source")?.let {
            FeedPagingViewModel(getApplication(), PAGE_SIZE, it)
        }
    }

    private companion object {
        /**
         * Ten feed items per page.
         */
        const val PAGE_SIZE = 10
    }
}
