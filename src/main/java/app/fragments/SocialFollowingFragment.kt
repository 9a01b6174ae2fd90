/*
 * Shows two lists for one profile, its followers and the accounts it follows, plus a list of
 * suggested accounts when the profile is the local user's own. Each list is a child gallery
 * fragment that is built once and found again by its tag. onCreateView builds the children, the
 * pull-to-refresh and two tabs; picking a tab shows one list and hides the other in the shared
 * container. A pull syncs the two social repositories, and when that sync finishes all three
 * galleries reload, while the global sync status drives the spinner. The selected tab index lives
 * in currentTabIndex, is saved in the state bundle, and is seeded from the arguments the companion
 * builders supply.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.binding.LayoutHolder
import app.display.DimensionUtils
import app.occupancy.RelatedQuerySource
import app.occupancy.UserRecommendationsSource
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.list.EmptyViewConfiguration
import app.menu.Navigator
import com.google.android.material.tabs.TabLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.utils.extensions.requestSyncWithCallback
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.showcase.framework.MapContainerFragment
import app.extensions.canExecuteTransaction

/**
 * Shows the followers and following of a user or organization
 */
class SocialFollowingFragment : MapContainerFragment(),
    SnippetGalleryFragment.HeaderActionListener,
    SnippetListFragment.OnItemClickListener {

    /**
     * Kept so that the header button can read the label of the selected tab.
     */
    private var tabLayout: TabLayout? = null

    /**
     * Stays null until a tab is selected or the index is resolved in onCreateView. The fragment
     * instance can outlive its view, so a value held here wins over saved state and arguments when
     * the view is rebuilt.
     */
    private var currentTabIndex: Int? = null

    /**
     * Followers and following are both added to R.id.fragment_container, and switchTabFragment
     * keeps only one of them visible.
     */
    private var followersFragment: SnippetGalleryFragment? = null

    private var followingFragment: SnippetGalleryFragment? = null

    /**
     * Stays null unless the profile is the local user's, which also keeps its container from ever
     * being made visible.
     */
    private var recommendationsFragment: SnippetGalleryFragment? = null

    private var recommendationsContainer: View? = null

    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Fails fast on a missing or blank "ooi_id", such as an empty string, before any view is
     * built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val id = arguments?.getString("ooi_id", null)
        if (id.isNullOrBlank()) {
            throw IllegalArgumentException("Must not be started without id argument")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val viewHolder = LayoutHolder.inflate(
            R.layout.fragment_social_following_module,
            inflater,
            container
        )

        val toolbar = viewHolder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // Cannot be null here because onCreate already rejected a missing id; the throw only
        // narrows the type.
        val id = arguments?.getString("ooi_id")
            ?: throw IllegalArgumentException("Must not be started without id argument")

        // Only the local user's own profile gets the search menu item and the suggestions list.
        val isLocalUser = RepositoryManager.instance(requireContext()).userProfile.isLocalUser(id)
        toolbar?.menu?.findItem(R.id.item_social_following_search)?.isVisible = isLocalUser

        // Defaults to false when absent; only createForOrganization sets it.
        val hideTabLayout = arguments?.getBoolean("hide_tab_layout", false) ?: false

        // After a configuration change the child manager restores its fragments, so looking them
        // up by tag reuses them instead of adding duplicates.
        followersFragment =
            childFragmentManager.findFragmentByTag(FRAGMENT_TAG_FOLLOWERS) as? SnippetGalleryFragment
        // When canExecuteTransaction reports false, nothing is created and the field stays null,
        // so switchTabFragment later returns early.
        if (followersFragment == null && canExecuteTransaction()) {
            val followerDisplay = SnippetListFragment.newBuilder()
                .setMode(1)
                .setNestedScrollingEnabled2(false)
                .setOrientation(RecyclerView.VERTICAL)
                .clearActionMenus()
                .setItemsClickability(true, false)
                .setSwipeToRefresh(false)
                .setEmptyViewConfiguration(
                    EmptyViewConfiguration.builder()
                        .text(getString(R.string.followers_none))
                        .imageResId(R.drawable.default_empty)
                        .build()
                )
                .setDataSource(
                    RelatedQuerySource(
                        RelatedQuery.builder()
                            .id(id)
                            .type(RelatedQuery.Type.FOLLOWERS)
                            .build()
                    )
                    .apply { isCached = true }
                )
                .setEnableAds(false)

            // The show-all button appears only when the stored count exceeds NEARBY_COUNT. For
            // example, 51 followers shows it, 50 does not, and a missing count is read as 0.
            followersFragment = SnippetGalleryFragment.newBuilder()
                .setMaxVisibleCount(NEARBY_COUNT)
                .setShowButton((arguments?.getInt("followers_count", 0) ?: 0) > NEARBY_COUNT)
                .setDisplay(followerDisplay)
                .build()
                .also {
                    childFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, it, FRAGMENT_TAG_FOLLOWERS)
                        .commit()
                }
        }
        // Same reuse-or-create pattern as followers, but for the FOLLOWING relation and its own
        // tag and empty text.
        followingFragment =
            childFragmentManager.findFragmentByTag(FRAGMENT_TAG_FOLLOWING) as? SnippetGalleryFragment
        if (followingFragment == null && canExecuteTransaction()) {
            val followingDisplay = SnippetListFragment.newBuilder()
                .setMode(1)
                .setNestedScrollingEnabled2(false)
                .setOrientation(RecyclerView.VERTICAL)
                .clearActionMenus()
                .setItemsClickability(true, false)
                .setSwipeToRefresh(false)
                .setEmptyViewConfiguration(
                    EmptyViewConfiguration.builder()
                        .text(getString(R.string.following_none))
                        .imageResId(R.drawable.default_empty)
                        .build()
                )
                .setDataSource(
                    RelatedQuerySource(
                        RelatedQuery.builder()
                            .id(id)
                            .type(RelatedQuery.Type.FOLLOWING)
                            .build()
                    )
                    .apply { isCached = true }
                )
                .setEnableAds(false)

            followingFragment = SnippetGalleryFragment.newBuilder()
                .setMaxVisibleCount(NEARBY_COUNT)
                .setShowButton((arguments?.getInt("following_count", 0) ?: 0) > NEARBY_COUNT)
                .setDisplay(followingDisplay)
                .build()
                .also {
                    childFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, it, FRAGMENT_TAG_FOLLOWING)
                        .commit()
                }
        }

        recommendationsContainer = viewHolder.findView(R.id.fragment_container_recommendations)
        recommendationsFragment =
            childFragmentManager.findFragmentByTag(FRAGMENT_TAG_RECOMMENDATIONS) as? SnippetGalleryFragment
        // Suggestions are built only for the local user. The list shows at most 10 items, has no
        // button, and hides itself when it is empty.
        if (recommendationsFragment == null
            && canExecuteTransaction()
            && isLocalUser
        ) {
            recommendationsFragment = SnippetGalleryFragment.newBuilder()
                .setShowButton(false)
                .setLargePadding(true)
                .setTitle(getString(R.string.feedfollow_suggested_following_heading))
                .setAutoHideIfEmpty(true)
                .setDisplay(
                    SnippetListFragment.newBuilder()
                        .setMode(1)
                        .setBackgroundColor(R.color.oa_gray_background)
                        .setMaxVisibleItems(10)
                        .setNestedScrollingEnabled2(false)
                        .setOrientation(RecyclerView.VERTICAL)
                        .clearActionMenus()
                        .setItemsClickability(true, false)
                        .setSwipeToRefresh(false)
                        .setDataSource(
                            UserRecommendationsSource(
                                UserRecommendationsQuery.builder()
                                    .type(UserRecommendationsQuery.Type.SOCIAL)
                                    .build()
                            )
                                .apply {
                                    isLoaded = true
                                    isDisabled = true
                                }
                        )
                        .setEnableAds(false)
                )
                .build()
                .also {
                    childFragmentManager.beginTransaction()
                        .add(R.id.fragment_container_recommendations, it, FRAGMENT_TAG_RECOMMENDATIONS)
                        .commit()
                }
        }

        swipeRefreshLayout = viewHolder.findView(R.id.swipe_refresh_layout)
        swipeRefreshLayout?.setDistanceToTriggerSync(SWIPE_REFRESH_SYNC_DISTANCE)
        // The spinner comes to rest below the suggestions' heading that tops the page, not over it.
        swipeRefreshLayout?.setProgressViewEndTarget(false, DimensionUtils.dpToPixelSize(requireContext(), 92f))
        swipeRefreshLayout?.isEnabled = true
        swipeRefreshLayout?.setOnRefreshListener { requestSync() }

        // Each tab is tagged with a fragment tag so the listener can map a tab straight to its
        // child fragment.
        tabLayout = viewHolder.findView(R.id.tab_layout)
        tabLayout?.newTab()?.setText(R.string.followers)?.setTag(FRAGMENT_TAG_FOLLOWERS)
            ?.also { tabLayout?.addTab(it) }
        tabLayout?.newTab()?.setText(R.string.following)?.setTag(FRAGMENT_TAG_FOLLOWING)
            ?.also { tabLayout?.addTab(it) }
        // Adding the first tab selects it before this listener exists, so the later select() of
        // index 0 arrives as a reselect. That is why onTabReselected also switches fragments:
        // otherwise the first list would never be explicitly shown.
        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
                switchTabFragment(tab.tag)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                switchTabFragment(tab.tag)
                // Only a real selection updates the index; a reselect leaves it unchanged.
                currentTabIndex = tabLayout?.selectedTabPosition ?: currentTabIndex
            }
        })

        val defaultTabIndex = 0
        // The index is taken from the first available source: the in-memory field, then saved
        // state (where a stored -1 is ignored), then arguments, then 0. For example, a fresh start
        // from createForUser with "following_fragment" reads 1 from arguments, so Following is
        // selected.
        currentTabIndex = currentTabIndex
            ?: savedInstanceState?.getInt("current_tab_index", -1)?.takeIf { it >= 0 }
                ?: arguments?.getInt("current_tab_index", defaultTabIndex)
                    ?: defaultTabIndex
        tabLayout?.getTabAt(currentTabIndex ?: defaultTabIndex)?.select()

        // Tabs are hidden for organizations, so the list chosen by current_tab_index stays the
        // only visible one.
        if (hideTabLayout) {
            tabLayout?.visibility = View.GONE
        }

        markInsetsDirty(viewHolder.findView(R.id.fragment_container))

        return viewHolder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Bound to viewLifecycleOwner so the observer ends with the view and never touches the
        // refresh layout of a destroyed view; null statuses are dropped.
        RepositoryManager.instance(requireContext()).syncManager.syncStatusLiveData.observe(
            viewLifecycleOwner,
            Observer { it?.let(::onSyncStatusChanged) }
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A null index is saved as 0, the followers tab.
        outState.putInt("current_tab_index", currentTabIndex ?: 0)
        super.onSaveInstanceState(outState)
    }

    /**
     * The spinner is on only while a sync that includes followers or following is running. A sync
     * of other repositories alone leaves it off.
     */
    private fun onSyncStatusChanged(syncStatus: SyncStatus) {
        swipeRefreshLayout?.isRefreshing =
            syncStatus.isRunning
                    && (syncStatus.queriedRepositories.contains(Repository.Type.SOCIAL_FOLLOWERS)
                    || syncStatus.queriedRepositories.contains(Repository.Type.SOCIAL_FOLLOWING))
    }

    private fun requestSync() {
        // Only the two social repositories are requested. onSyncFinished runs as the callback, so
        // the reload follows the sync.
        RepositoryManager.instance(requireContext()).requestSyncWithCallback(
            SyncTrigger.AUTOMATIC,
            listOf(Repository.Type.SOCIAL_FOLLOWERS, Repository.Type.SOCIAL_FOLLOWING),
            false,
            this::onSyncFinished
        )
    }

    /**
     * The error is not inspected: every gallery that exists reloads, and absent ones are skipped
     * through the null checks.
     */
    private fun onSyncFinished(error: SyncError?) {
        followingFragment?.refreshGallery()
        followersFragment?.refreshGallery()
        recommendationsFragment?.refreshGallery()
    }

    /**
     * Returns without changes when transactions are not allowed or either list was never created.
     * Any tag other than the followers tag, including null, shows the following list.
     */
    private fun switchTabFragment(tag: Any?) {
        if (!canExecuteTransaction()) {
            return
        }
        val followersFragment = followersFragment ?: return
        val followingFragment = followingFragment ?: return

        if (FRAGMENT_TAG_FOLLOWERS == tag) {
            childFragmentManager.beginTransaction()
                .show(followersFragment)
                .hide(followingFragment)
                .commit()
            // Suggestions sit beneath Following only, and only when the suggestions fragment
            // exists.
            if (recommendationsFragment != null) {
                recommendationsContainer?.visibility = View.GONE
            }
        } else {
            childFragmentManager.beginTransaction()
                .show(followingFragment)
                .hide(followersFragment)
                .commit()
            if (recommendationsFragment != null) {
                recommendationsContainer?.visibility = View.VISIBLE
            }
        }
    }

    /* ############ SnippetGalleryFragment.HeaderActionListener ############ */

    override fun onHeaderButtonClicked(fragment: SnippetGalleryFragment) {
        // Holds the selected tab's label, or null when there is no tab layout, tab or text. It is
        // passed to navigateToMapList together with the gallery whose header was tapped.
        val dimensions = tabLayout?.let { tabLayout ->
            tabLayout.getTabAt(tabLayout.selectedTabPosition)?.let { tab ->
                tab.text?.let { text ->
                    text.toString()
                }
            }
        }

        Navigator.navigateToMapList(
            this,
            fragment,
            arrayOf(MapListDestination.ViewType.LIST),
            1,
            dimensions
        )
    }

    override fun onLargeButtonClicked(fragment: SnippetGalleryFragment) {
        // NOP
    }

    /* ############ SnippetListFragment.OnItemClickListener ############ */

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // Opens the detail of the tapped snippet, starting from the list fragment that reported
        // the click.
        Navigator.navigateToSnippet(fragment, snippet)
    }

    companion object {

        /**
         * Used both as each gallery's visible maximum and as the threshold for showing the button.
         */
        private const val NEARBY_COUNT = 50

        /**
         * Pull distance handed to SwipeRefreshLayout.setDistanceToTriggerSync, which takes pixels.
         */
        private const val SWIPE_REFRESH_SYNC_DISTANCE = 600

        /**
         * These tags name the child fragments, tag the tabs, and are the values accepted as
         * preselectedTabTag.
         */
        private const val FRAGMENT_TAG_FOLLOWERS = "followers_fragment"

        private const val FRAGMENT_TAG_FOLLOWING = "following_fragment"

        private const val FRAGMENT_TAG_RECOMMENDATIONS = "recommendations_fragment"

        /**
         * Builds the same arguments as createForUser plus hide_tab_layout set to true, so only the
         * preselected list is shown and there are no tabs.
         */
        @JvmStatic
        fun createForOrganization(
            organizationSnippet: OrganizationSnippet,
            preselectedTabTag: String,
        ): SocialFollowingFragment {
            return SocialFollowingFragment().apply {
                arguments = bundleOf(
                    "ooi_id" to organizationSnippet.id,
                    "module_title" to organizationSnippet.title,
                    "module_toolbar_menu_id" to R.menu.social_following_search_menu,
                    "followers_count" to (organizationSnippet.stats?.followersCount ?: 0),
                    "following_count" to (organizationSnippet.stats?.followingCount ?: 0),
                    "current_tab_index" to getTabIndex(preselectedTabTag),
                    "hide_tab_layout" to true,
                )
            }
        }

        @JvmStatic
        fun createForUser(
            userSnippet: UserSnippet,
            preselectedTabTag: String,
        ): SocialFollowingFragment {
            // Tabs stay visible here; counts fall back to 0 when the snippet has no stats.
            return SocialFollowingFragment().apply {
                arguments = bundleOf(
                    "ooi_id" to userSnippet.id,
                    "module_title" to userSnippet.title,
                    "module_toolbar_menu_id" to R.menu.social_following_search_menu,
                    "followers_count" to (userSnippet.stats?.followersCount ?: 0),
                    "following_count" to (userSnippet.stats?.followingCount ?: 0),
                    "current_tab_index" to getTabIndex(preselectedTabTag),
                )
            }
        }

        /**
         * Maps a tag to its tab position, in the order onCreateView adds the tabs. For example,
         * "following_fragment" gives 1, while any unknown tag falls back to 0.
         */
        fun getTabIndex(preselectedTabTag: String): Int = when (preselectedTabTag) {
            FRAGMENT_TAG_FOLLOWERS -> 0
            FRAGMENT_TAG_FOLLOWING -> 1
            else -> 0
        }

    }

}
