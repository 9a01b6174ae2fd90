/*
 * Builds a community discovery screen that puts two child fragments into one container: an
 * activity feed and a gallery of social user recommendations. On view creation each child is first
 * looked up by its tag, so instances the fragment manager restored are reused and only missing
 * ones are created and added. The recommendations gallery is added hidden. Paged feed results
 * arriving through onPagerDataReceived then decide whether the gallery is shown or hidden.
 */
package discover

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.binding.LayoutHolder
import app.extensions.canExecuteTransaction
import app.feed.FeedFragment
import app.feed2.SocialFeedSource
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.models.PagedResult
import app.occupancy.UserRecommendationsSource
import com.zendelix.gozo.R
import com.zendelix.sdk.api.community.query.SocialFeedQuery
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.showcase.framework.BaseFragment

class DiscoverCommunityFragment : BaseFragment(), FeedFragment.DataListener {

    companion object {

        /**
         * The tags let childFragmentManager find each child again after this fragment is
         * recreated, which keeps duplicates from being added.
         */
        private const val FEED_FRAGMENT: String = "feed_fragment"
        private const val RECOMMENDATIONS_FRAGMENT: String = "recommendations_fragment"

    }

    /**
     * Holds the feed child, either found by tag or newly created, and stays null when neither
     * happened because no transaction could run.
     */
    var feedFragment: FeedFragment? = null
    var recommendationsFragment: BaseFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_discover_community, inflater, container)

        val childFragment = childFragmentManager.findFragmentByTag(FEED_FRAGMENT)
        // A fragment under this tag that is not a FeedFragment is treated as absent, so a new feed
        // is built.
        feedFragment = if (childFragment is FeedFragment) childFragment else null

        // The feed is created only when none exists and canExecuteTransaction allows a commit.
        // Otherwise no feed is added on this pass.
        if (feedFragment == null && canExecuteTransaction()) {
            val dataSource = SocialFeedSource(
                SocialFeedQuery.builder()
                    .type(SocialFeedQuery.Type.ACTIVITY)
                    .build()
            )

            val feedFragment = FeedFragment.newBuilder()
                .dataSource(dataSource)
                .swipeToRefresh(true)
                .emptyViewConfiguration(FeedFragment.createEmptyViewConfiguration(requireContext(), dataSource))
                .build()
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, feedFragment, FEED_FRAGMENT)
                .commit()
            this.feedFragment = feedFragment
        }

        val childFragment2 = childFragmentManager.findFragmentByTag(RECOMMENDATIONS_FRAGMENT)
        // The gallery is matched as a SnippetGalleryFragment even though the field only needs a
        // BaseFragment, so any other type under the tag is ignored.
        recommendationsFragment = if (childFragment2 is SnippetGalleryFragment) childFragment2 else null

        if (recommendationsFragment == null && canExecuteTransaction()) {
            val builder = SnippetGalleryFragment.newBuilder()
                .setShowButton(false)
                .setLargePadding(true)
                .setTitle(getString(R.string.userRecommendations))
                .setAutoHideIfEmpty(true)

            val snippetListFragmentBuilder = SnippetListFragment.newBuilder()
                .setMode(1)
                .setBackgroundColor(R.color.oa_gray_background)
                .setMaxVisibleItems(10)
                .setNestedScrollingEnabled2(false)
                .setOrientation(RecyclerView.VERTICAL)
                .clearActionMenus()
                .setItemsClickability(true, false)
                .setSwipeToRefresh(false)
                .setEnableAds(false)

            val dataSource = UserRecommendationsSource(
                UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.SOCIAL).build()
            )
            dataSource.isLoaded = true
            val recommendationsFragment = builder
                .setDisplay(snippetListFragmentBuilder.setDataSource(dataSource))
                .build()
            // The add and the hide happen in one transaction, so the gallery never appears until
            // onPagerDataReceived decides to show it.
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, recommendationsFragment, RECOMMENDATIONS_FRAGMENT)
                .hide(recommendationsFragment)
                .commit()
            this.recommendationsFragment = recommendationsFragment
        }

        return layoutHolder.view
    }

    /**
     * Toggles the recommendations gallery's visibility from each paged feed result, committing a
     * new show or hide transaction every time, so the latest callback decides.
     */
    override fun onPagerDataReceived(fragment: FeedFragment, pagerData: PagedResult<FeedItem>?) {
        if (!canExecuteTransaction()) {
            return
        }

        // Nothing can be toggled when the gallery was never found or created.
        val recommendationsFragment = recommendationsFragment ?: return

        // Recommendations are only shown while the feed is empty
        val shouldShowFragment = pagerData != null &&
                (pagerData.allElements != null && pagerData.allElements?.isEmpty() == true) &&
                pagerData.currentPage != null

        if (shouldShowFragment) {
            childFragmentManager.beginTransaction()
                .show(recommendationsFragment)
                .commit()
        } else {
            childFragmentManager.beginTransaction()
                .hide(recommendationsFragment)
                .commit()
        }
    }

}
