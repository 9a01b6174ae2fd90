/*
 * Shows the current user's team activities in three sections: those the user authored, those the
 * user joined, and those the user was invited to but has not accepted yet. A fourth section lists
 * recommended activities. onCreate creates TeamActivityViewModel2. onActivityCreated observes its
 * two LiveData streams, and each emission rebuilds the matching gallery child fragments, which
 * replace any earlier ones that have the same tags. Swipe-to-refresh calls refresh on the view
 * model and the reload button calls load; each gallery update then stops the refresh spinner. Item
 * clicks are passed to Navigator to open the snippet.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.binding.LayoutHolder
import app.display.DimensionUtils
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.menu.Navigator
import app.extensions.isAccepted
import app.extensions.isCurrentUserAuthor
import app.extensions.isInvited
import app.viewmodel.TeamActivityViewModel2
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.LoadingStateView

class TeamActivitiesFragment : MapContainerFragment(),
    SnippetListFragment.OnItemClickListener {

    /**
     * Its spinner is stopped after either section type is rebuilt.
     */
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loadingStateView: LoadingStateView? = null

    /**
     * Assigned in onCreate, which runs before onActivityCreated reads it.
     */
    private lateinit var viewModel: TeamActivityViewModel2

    /**
     * A null list is ignored, so the existing sections and the refresh spinner stay as they are
     * until non-null data arrives.
     */
    private fun showTeamActivities(teamActivities: List<TeamActivity>?) {
        if (teamActivities == null) {
            return
        }

        val createdActivities = ArrayList<TeamActivity>()
        val joinedActivities = ArrayList<TeamActivity>()
        val invitedActivities = ArrayList<TeamActivity>()
        // The checks run in order and each activity lands in at most one list: authored activities
        // go to the created list even when they are also accepted, invited activities go to the
        // invited list only while not accepted, and activities matching none of the checks are not
        // shown.
        for (teamActivity in teamActivities) {
            if (teamActivity.asSnippet().isCurrentUserAuthor(requireContext())) {
                createdActivities.add(teamActivity)
                continue
            }
            // invited, but not accepted yet
            if (teamActivity.asSnippet().isInvited(requireContext()) && !teamActivity.asSnippet().isAccepted(requireContext())) {
                invitedActivities.add(teamActivity)
                continue
            }
            if (teamActivity.asSnippet().isAccepted(requireContext())) {
                joinedActivities.add(teamActivity)
            }
        }

        // The three section galleries differ only in title and id list; with auto-hide, a section
        // with no ids is hidden.
        val stuffCreatedFragment = SnippetGalleryFragment.newBuilder()
            .setTitle(getString(R.string.teamActivityCreatedSection))
            .setAutoHideIfEmpty(true)
            .setDisplay(SnippetListFragment.newBuilder()
                .setMode(2)
                .setBackgroundColor(R.color.oa_white)
                .setOrientation(1)
                .clearActionMenus()
                .setItemsClickability(true, false)
                .setSwipeToRefresh(false)
                .setEnableAds(false)
                .setIds(createdActivities.map { teamActivity -> teamActivity.id })
            )
            .build()

        val stuffCreatedJoinedFragment = SnippetGalleryFragment.newBuilder()
            .setTitle(getString(R.string.teamActivityJoined))
            .setAutoHideIfEmpty(true)
            .setDisplay(SnippetListFragment.newBuilder()
                .setMode(2)
                .setBackgroundColor(R.color.oa_white)
                .setOrientation(1)
                .clearActionMenus()
                .setItemsClickability(true, false)
                .setSwipeToRefresh(false)
                .setEnableAds(false)
                .setIds(joinedActivities.map { teamActivity -> teamActivity.id })
            )
            .build()

        val stuffCreatedInvitedFragment = SnippetGalleryFragment.newBuilder()
            .setTitle(getString(R.string.teamActivityInvited))
            .setAutoHideIfEmpty(true)
            .setDisplay(SnippetListFragment.newBuilder()
                .setMode(2)
                .setBackgroundColor(R.color.oa_white)
                .setOrientation(1)
                .clearActionMenus()
                .setItemsClickability(true, false)
                .setSwipeToRefresh(false)
                .setEnableAds(false)
                .setIds(invitedActivities.map { teamActivity -> teamActivity.id })
            )
            .build()

        // All three sections change in one transaction, so they update together; each tag is
        // looked up to choose between adding the first instance and replacing the existing one.
        childFragmentManager.beginTransaction()
            .run {
                // add if not present yet, replace otherwise
                val createdTag = "created_fragment"
                if (childFragmentManager.findFragmentByTag(createdTag) == null) {
                    add(R.id.created_list_container, stuffCreatedFragment, createdTag)
                } else {
                    replace(R.id.created_list_container, stuffCreatedFragment, createdTag)
                }
            }
            .run {
                // add if not present yet, replace otherwise
                val recommendedTag = "joined_fragment"
                if (childFragmentManager.findFragmentByTag(recommendedTag) == null) {
                    add(R.id.joined_list_container, stuffCreatedJoinedFragment, recommendedTag)
                } else {
                    replace(R.id.joined_list_container, stuffCreatedJoinedFragment, recommendedTag)
                }
            }
            .run {
                // add if not present yet, replace otherwise
                val bookmarksTag = "invited_fragment"
                if (childFragmentManager.findFragmentByTag(bookmarksTag) == null) {
                    add(R.id.invited_list_container, stuffCreatedInvitedFragment, bookmarksTag)
                } else {
                    replace(R.id.invited_list_container, stuffCreatedInvitedFragment, bookmarksTag)
                }
            }
            .commit()

        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * Rebuilds the recommended section from the snippet ids; a null list leaves the section
     * unchanged.
     */
    private fun showRecommended(teamActivities: List<OoiSnippet>?) {
        if (teamActivities == null) {
            return
        }

        // Auto-hide is off here, so the recommended section stays visible even with no ids, unlike
        // the three team activity sections.
        val recommendedFragment = SnippetGalleryFragment.newBuilder()
            .setTitle(getString(R.string.teamActivity_recommended_title))
            .setAutoHideIfEmpty(false)
            .setDisplay(SnippetListFragment.newBuilder()
                .setMode(2)
                .setBackgroundColor(R.color.oa_white)
                .setOrientation(1)
                .clearActionMenus()
                .setItemsClickability(true, false)
                .setSwipeToRefresh(false)
                .setEnableAds(false)
                .setIds(teamActivities.map { teamActivity -> teamActivity.id })
            )
            .build()

        // Looks up the same tag each time so a new emission replaces the earlier recommended
        // gallery instead of adding a second one.
        val fragmentTag = "recommended_fragment"
        if (childFragmentManager.findFragmentByTag(fragmentTag) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.recommended_list_container, recommendedFragment, fragmentTag)
                .commit()
        } else {
            childFragmentManager.beginTransaction()
                .replace(R.id.recommended_list_container, recommendedFragment, fragmentTag)
                .commit()
        }

        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both observers are bound to lifecycleOwner, so each emission rebuilds only its own
        // sections.
        viewModel.snippets().observe(lifecycleOwner) { showRecommended(it) }
        viewModel.teamActivities().observe(lifecycleOwner) { showTeamActivities(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(TeamActivityViewModel2::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_team_activities_list_module, inflater, container)

        toolbar = layoutHolder.findView(R.id.toolbar)
        setupToolbar(toolbar)

        toolbar?.setTitle(getString(R.string.teamactivity))

        swipeRefreshLayout = layoutHolder.findView(R.id.swipe_refresh_layout)
        // Sets the pull distance to 180 dp, converted to pixels for the current display.
        swipeRefreshLayout?.setDistanceToTriggerSync(DimensionUtils.dpToPixelSize(requireContext(), 180f))
        swipeRefreshLayout?.setOnRefreshListener(this::onRefresh)
        loadingStateView = layoutHolder.findView(R.id.loading_state)
        loadingStateView?.setOnReloadClickListener(this::onReloadClicked)

        // Starts in the busy state while the first data is loading.
        loadingStateView?.state = LoadingStateView.State.BUSY

        markInsetsDirty(layoutHolder.view)

        return layoutHolder.view
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // Passes both the list fragment and the snippet to Navigator, which opens the snippet.
        Navigator.openSnippet(fragment, snippet)
    }

    private fun onRefresh() {
        // Reloads through the view model; the spinner stops when the resulting data reaches one of
        // the show methods.
        viewModel.refresh()
    }

    private fun onReloadClicked(v: View) {
        // Starts a new load and sets the loading view back to busy.
        viewModel.load()
        loadingStateView?.state = LoadingStateView.State.BUSY
    }

    companion object {

        /**
         * Creates the fragment with an empty arguments bundle.
         */
        fun newInstance(): TeamActivitiesFragment {
            return TeamActivitiesFragment().apply {
                arguments = Bundle()
            }
        }
    }
}
