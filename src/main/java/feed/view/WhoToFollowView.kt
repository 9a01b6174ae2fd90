/*
 * Shows a single horizontally scrolling list of suggested content under a heading, hosted as the
 * only page of a LazyViewPager. bind() acts only on a WhoToFollowFeedItem with non-null
 * contentIds, giving the pager a view id from the item and a new adapter; any other item leaves
 * the pager as it was. initViews runs once from the constructor, inflating the layout and calling
 * measureHeight on the pager, and must precede bind because bind reads the pager field.
 */
package feed.view

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import app.display.DimensionUtils
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.feed.WhoToFollowFeedItem
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.feed.views.LazyViewPager
import com.zendelix.showcase.framework.RecyclerConfig
import transitions.ImageUrls.SharedElementProvider

/**
 * A feed item view for the "Who To Follow" type.
 */
class WhoToFollowView : ConstraintLayout, SharedElementProvider {

    private var viewPager: LazyViewPager? = null

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    /**
     * Returns an empty list whatever the extras, so no shared elements are offered for
     * transitions.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        return ArrayList()
    }

    fun bind(
        oa: OAX,
        fragmentManager: FragmentManager,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        feedItem: FeedItem
    ) {
        if (feedItem is WhoToFollowFeedItem && feedItem.contentIds != null) {
            viewPager?.let {
                // Numeric item ids become the pager's view id and others get a generated id;
                // FragmentStatePagerAdapter adds its fragments into the container by that id.
                it.id = feedItem.id.toIntOrNull() ?: View.generateViewId()
            }
            // A new adapter is set on each matching bind, replacing the previous item's page.
            viewPager?.setAdapterLazy(
                WhoToFollowPagerAdapter(
                    fragmentManager,
                    CollectionUtils.asIdList(feedItem.contentIds)
                )
            )
        }
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.list_item_feed_follow, this)

        viewPager = findViewById(R.id.view_pager)
        // Called once right after lookup, before any adapter is attached.
        viewPager?.measureHeight(true, false)
    }

    /**
     * A pager adapter variant that only shows 1 gallery fragment per pager.
     */
    private inner class WhoToFollowPagerAdapter(
        fragmentManager: FragmentManager,
        private val ids: List<String?>
    ) : FragmentStatePagerAdapter(
        fragmentManager
    ) {

        /** The padding of all 4 edges of the horizontal recycler item. */
        private val padding: Int = DimensionUtils.dpToPixelSize(context, 16.0f)

        /**
         * Position is not used: the one page shows a gallery over the full id list with the
         * heading from resources, a footer action per item, and at most 10 visible items in a
         * horizontal list.
         */
        override fun getItem(position: Int): Fragment {
            return SnippetGalleryFragment.newBuilder()
                .setDisplay(
                    SnippetListFragment.newBuilder()
                        .setMode(5)
                        .setIds(ids)
                        .setFooterActionEnabled(true)
                        .setItemsClickability(true, false)
                        .setItemBackgroundColor(R.color.oa_white)
                        .setItemPaddingSides(padding, padding, padding, padding)
                        .setMaxVisibleItems(10)
                        .setRecyclerViewPaddingSides(padding, padding, padding, padding)
                        .setAutoHideIfEmpty(true)
                        .setBackgroundColor(R.color.oa_gray_background)
                        .setOrientation(RecyclerView.HORIZONTAL)
                        .putArgument(
                            "snippet_click_origin",
                            FeedItem.Type.WHO_TO_FOLLOW_FEED_ITEM.mRawValue
                        )
                        .setDividerConfiguration(
                            RecyclerConfig.newBuilder()
                                .setSpacing(16)
                                .setTopPadding(0)
                                .setFullWidth(false)
                                .setHasHeader(true)
                                .setShowDivider(false)
                                .build()
                        )
                )
                .setTitle(context.getString(R.string.feedfollow_suggested_following_heading))
                .setLargePadding(true)
                .build()
        }

        override fun getCount(): Int {
            // Always one page, so getItem is only asked for position 0.
            return 1
        }

        override fun getItemPosition(item: Any): Int {
            // POSITION_NONE makes the pager rebuild its one page on a data change instead of
            // keeping the old fragment.
            return PagerAdapter.POSITION_NONE
        }
    }
}
