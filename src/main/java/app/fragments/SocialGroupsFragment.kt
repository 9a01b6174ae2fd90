/*
 * Builds a groups screen from three lists held by SocialGroupsViewModel: the user's own groups,
 * recommended groups and all groups. onCreate gets the view model and observes its three LiveData
 * values. Each change goes to a show method, which builds a SnippetGalleryFragment and puts it
 * into its own container through childFragmentManager. onCreateView sets up the toolbar and a
 * swipe-to-refresh that calls refresh on the view model, and each show method that receives a list
 * stops the refresh spinner. Taps on items and on gallery headers are passed on to Navigator.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.access.UserAccessGate
import app.binding.LayoutHolder
import app.display.DimensionUtils
import app.extensions.SocialGroupUtils
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.menu.Navigator
import app.viewmodel.SocialGroupsViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.framework.MapContainerFragment

class SocialGroupsFragment : MapContainerFragment(), SnippetListFragment.OnItemClickListener, SnippetGalleryFragment.HeaderActionListener {

    /**
     * Set in onCreate and read afterwards by the observers and refreshGroups. It is lateinit, so
     * any use before onCreate throws.
     */
    private lateinit var viewModel: SocialGroupsViewModel

    /**
     * Nullable because the layout lookup may find no view. Every use goes through a safe call, so
     * refresh handling is skipped quietly when the view is absent.
     */
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    companion object {
        @JvmStatic
        fun newInstance() = SocialGroupsFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.socialgroups)
            }
        }
    }

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is scoped to this fragment, so it survives configuration changes, and its
        // LiveData delivers the latest lists again to the new observers.
        viewModel = ViewModelProvider(this).get(SocialGroupsViewModel::class.java)

        // These observers are registered in onCreate, so values may arrive before onCreateView. At
        // that point swipeRefreshLayout is still null and its safe calls do nothing.
        viewModel.socialGroups.observe(lifecycleOwner, ::onManagedGroupsChanged)
        viewModel.recommendedSnippets.observe(lifecycleOwner, ::onRecommendedGroupsChanged)
        viewModel.socialGroupSnippets.observe(lifecycleOwner, ::onAllGroupsChanged)

        // Feature usage is counted only on a fresh creation, not again when the fragment is
        // recreated after a configuration change.
        if (!configurationChanged) {
            Analytics2.trackFeatureUsage(Analytics2.Feature2.GROUPS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_social_groups, inflater, container)

        // Toolbar
        val toolbar: Toolbar = holder.findView(R.id.toolbar)
        setupToolbar(toolbar)

        // The Boolean in the callback decides the menu. The create-group menu is inflated only
        // when it is true, and nothing is removed when it is false.
        UserAccessGate.whenUserPresent(this) {
            showCreateGroupMenu(toolbar, it)
        }

        swipeRefreshLayout = holder.findView<SwipeRefreshLayout?>(R.id.swipe_refresh_layout)?.apply {
            // SwipeRefreshLayout expects this distance in pixels, so 180 dp is converted with the
            // fragment's context.
            setDistanceToTriggerSync(DimensionUtils.dpToPixelSize(requireContext(), 180f))
        }
        swipeRefreshLayout?.setOnRefreshListener {
            // This only asks the view model to reload. The spinner stays on until a show method
            // receives a non-null list and clears it.
            refreshGroups()
        }

        markInsetsDirty(holder.view)

        return holder.view
    }

    // endregion

    private fun onManagedGroupsChanged(groups: List<SocialGroup>?) {
        showManagedAndJoinedGroups(groups)
    }

    private fun onRecommendedGroupsChanged(oois: List<OoiSnippet>?) {
        showRecommendedGroups(oois)
    }

    private fun onAllGroupsChanged(oois: List<OoiSnippet>?) {
        showAllGroups(oois)
    }

    private fun showCreateGroupMenu(toolbar: Toolbar, show: Boolean) {
        if (show) {
            toolbar.inflateMenu(R.menu.create_social_group_menu)
        }
    }

    private fun refreshGroups() {
        viewModel.refresh()
    }

    private fun showAllGroups(oois: List<OoiSnippet>?) {
        // A null list leaves the current section and the refresh spinner unchanged.
        if (oois == null) {
            return
        }

        // At most 25 entries are shown, and the list button appears only above 25. For example, 30
        // groups show 25 entries plus the button, while exactly 25 show no button.
        val groupsGallery = SnippetGalleryFragment.newBuilder()
            .setTitle(getString(R.string.groups_allgroups_title))
            .setAutoHideIfEmpty(true)
            .setShowButton(oois.size > 25)
            .setMaxVisibleCount(25)
            .setDisplay(
                SnippetListFragment.newBuilder()
                    .setMode(1)
                    .setBackgroundColor(R.color.oa_white)
                    .setOrientation(1)
                    .clearActionMenus()
                    .setItemsClickability(true, false)
                    .setSwipeToRefresh(false)
                    .setEnableAds(false)
                    .setMaxVisibleItems(25)
                    .setIds(oois.map { it.id })
            )
            .build()

        // This section always uses replace. Replace also works on an empty container, and it swaps
        // out the previous gallery on each update.
        childFragmentManager.beginTransaction()
            .replace(R.id.all_groups_list_container, groupsGallery, "all_groups_fragment")
            .commit()

        // Any list that arrives here ends the refresh animation, even if the other sections have
        // not reloaded yet.
        swipeRefreshLayout?.isRefreshing = false
    }

    private fun showManagedAndJoinedGroups(groups: List<SocialGroup>?) {
        if (groups == null) {
            return
        }

        val groupsImanage = mutableListOf<SocialGroup>()
        val groupsIjoined = mutableListOf<SocialGroup>()

        // Each group goes into exactly one list. A group managed by the current user, as
        // SocialGroupUtils decides, goes into the managed list; every other group counts as
        // joined.
        groups.forEach { group ->
            if (SocialGroupUtils.isManagedByCurrentUser(group, context)) {
                groupsImanage.add(group)
            } else {
                groupsIjoined.add(group)
            }
        }

        // Display the groups managed by the user in the managed_groups_list_container container.
        val groupsIManageGallery = SnippetGalleryFragment.newBuilder()
            .setTitle(getString(R.string.groups_groupsImanage_title))
            .setAutoHideIfEmpty(true)
            .setShowButton(groupsImanage.size > 3)
            .setMaxVisibleCount(3)
            .setDisplay(
                SnippetListFragment.newBuilder()
                    .setMode(1)
                    .setBackgroundColor(R.color.oa_white)
                    .setOrientation(1)
                    .clearActionMenus()
                    .setItemsClickability(true, false)
                    .setSwipeToRefresh(false)
                    .setEnableAds(false)
                    .setMaxVisibleItems(3)
                    .setIds(groupsImanage.map { it.id })
            )
            .build()

        // The gallery is added the first time and replaced afterwards, so one fragment stays under
        // managed_fragment. For example, 5 managed groups show 3 entries plus the button, while 3
        // show no button.
        if (childFragmentManager.findFragmentByTag("managed_fragment") == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.managed_groups_list_container, groupsIManageGallery, "managed_fragment")
                .commit()
        } else {
            childFragmentManager.beginTransaction()
                .replace(R.id.managed_groups_list_container, groupsIManageGallery, "managed_fragment")
                .commit()
        }

        // Display the user's joined groups in the my_groups_list_container container.
        val myGroupsGallery = SnippetGalleryFragment.newBuilder()
            .setTitle(getString(R.string.groups_groupsIjoined_title))
            .setAutoHideIfEmpty(true)
            .setShowButton(groupsIjoined.size > 3)
            .setMaxVisibleCount(3)
            .setDisplay(
                SnippetListFragment.newBuilder()
                    .setMode(1)
                    .setBackgroundColor(R.color.oa_white)
                    .setOrientation(1)
                    .clearActionMenus()
                    .setItemsClickability(true, false)
                    .setSwipeToRefresh(false)
                    .setEnableAds(false)
                    .setMaxVisibleItems(3)
                    .setIds(groupsIjoined.map { it.id })
            )
            .build()

        // Joined groups use the same add-or-replace step under my_groups_fragment, with the same
        // limit of 3 visible entries.
        if (childFragmentManager.findFragmentByTag("my_groups_fragment") == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.my_groups_list_container, myGroupsGallery, "my_groups_fragment")
                .commit()
        } else {
            childFragmentManager.beginTransaction()
                .replace(R.id.my_groups_list_container, myGroupsGallery, "my_groups_fragment")
                .commit()
        }

        // The spinner is cleared only after both the managed and the joined galleries have been
        // committed.
        swipeRefreshLayout?.isRefreshing = false
    }

    private fun showRecommendedGroups(oois: List<OoiSnippet>?) {
        if (oois == null) {
            return
        }

        // Display the recommended groups in the recommended_groups_list_container container.
        val recommendedGroupsFragment = SnippetGalleryFragment.newBuilder()
            .setTitle(getString(R.string.groups_recommended_title))
            .setAutoHideIfEmpty(true)
            .setShowButton(oois.size > 3) // Allow opening the list view.
            .setMaxVisibleCount(3) // Limit the displayed items to three.
            .setDisplay(
                SnippetListFragment.newBuilder()
                    .setMode(1)
                    .setBackgroundColor(R.color.oa_white)
                    .setOrientation(1)
                    .clearActionMenus()
                    .setItemsClickability(true, false)
                    .setSwipeToRefresh(false)
                    .setEnableAds(false)
                    .setMaxVisibleItems(3)
                    .setIds(oois.map { it.id })
            )
            .build()

        // The recommended section repeats the add-or-replace step, tagged
        // recommended_groups_fragment.
        if (childFragmentManager.findFragmentByTag("recommended_groups_fragment") == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.recommended_groups_list_container, recommendedGroupsFragment, "recommended_groups_fragment")
                .commit()
        } else {
            childFragmentManager.beginTransaction()
                .replace(R.id.recommended_groups_list_container, recommendedGroupsFragment, "recommended_groups_fragment")
                .commit()
        }

        // As in the other sections, the refresh indicator stops once this list has been shown.
        swipeRefreshLayout?.isRefreshing = false
    }

    //region [Impl] OnItemClickListener

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // Receives the list fragment that raised the tap and passes the snippet to Navigator to
        // open it.
        Navigator.openSnippet(fragment, snippet)
    }

    //endregion

    //region [Impl] HeaderActionListener

    override fun onHeaderButtonClicked(fragment: SnippetGalleryFragment) {
        // Opens the tapped gallery's content through Navigator, with the list view type as the
        // only option.
        Navigator.showGalleryList(this, fragment, arrayOf(MapListDestination.ViewType.LIST))
    }

    override fun onLargeButtonClicked(fragment: SnippetGalleryFragment) {
        // Nothing to do here.
    }

    //endregion
}
