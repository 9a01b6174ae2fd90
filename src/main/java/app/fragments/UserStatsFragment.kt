/*
 * Shows the user's track statistics as a dashboard of quick stats, graphs and filters next to a
 * map of the matching points of interest. onCreate gets the two view models, onCreateView binds
 * the views, and onActivityCreated observes three view model streams: time range suggestions, the
 * stats answer and the graph answer. Filter, period and category callbacks from child fragments go
 * back into UserStatsViewModel and set the loading view to busy; the next stats answer redraws the
 * panel, quick stats and map. A navigation controller built on mapListSwitch switches between the
 * stats and map views unless split screen shows both.
 */
package app.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.transition.Fade
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.action2.ActionRequest
import app.binding.LayoutHolder
import app.categorypicker.CategoryPickerFragment
import app.display.ConnectivityUtils
import app.filter.FilterItem
import app.filter.FilterPanelFragment
import app.filter.FilterSuggestionItem
import app.filter.TimeRangeFilterFragment
import app.list.ConnectAccountsBanner
import app.list.EmptyViewConfiguration
import app.live.CategoryFilterType
import app.map.BoundsCalculator
import app.menu.ActionModel
import app.menu.Navigator
import app.menu.PaddingChange
import app.evlanor.SpeedDialOptions
import app.mypage2.GraphAdapter
import app.mypage2.QuickStatsAdapter
import app.viewmodel.SnippetsViewModel
import app.viewmodel.UserStatsViewModel
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.api.filter.TrackStatsFilterQuery
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.community.UserStatsAnswer
import com.zendelix.sdk.objects.community.UserStatsGraphAnswer
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.framework.views.CardTextView
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapSnippetFragment
import kotlin.jvm.JvmStatic
import app.extensions.canExecuteTransaction
import androidx.core.view.children

/**
 * Hosts the filter panel, time range and category picker child fragments and receives their
 * callbacks, plus help key clicks from the graph adapter.
 */
class UserStatsFragment : AppBarMapFragment(), FilterPanelFragment.Listener, CategoryPickerFragment.SelectionCallback,
        TimeRangeFilterFragment.TimeRangeListener, GraphAdapter.OnHelpKeyClickListener {

    /**
     * Assigned in onCreate. Reading it earlier throws UninitializedPropertyAccessException, so the
     * observers are only registered from onActivityCreated.
     */
    private lateinit var viewModel: UserStatsViewModel
    private lateinit var snippetsViewModel: SnippetsViewModel

    /**
     * This and the following view fields are set in onCreateView and read with safe calls, so
     * callbacks that arrive without a view do nothing.
     */
    private var appBarLayout: AppBarLayout? = null
    private var mapListSwitch: CardTextView? = null

    private var filterPanelContainer: View? = null
    private var filterTimeRangeContainer: View? = null

    private var emptyViewContainer: ViewGroup? = null
    private var emptyViewContainerConnect: ViewGroup? = null

    private var loadingState: LoadingStateView? = null

    private var statsView: View? = null

    private var quickStatsLayout: LinearLayout? = null
    private var quickStatsRecycler: RecyclerView? = null
    private var graphsRecycler: RecyclerView? = null

    /**
     * Found or created when time range suggestions arrive. While it is null, onFilterUpdated and
     * showFilterPanel skip their time range steps.
     */
    private var timeRangeFragment: TimeRangeFilterFragment? = null

    /**
     * Holds the current snippets stream so its observers can be removed before a new stream
     * replaces it. A star projection is enough because only removeObservers is called on it.
     */
    private var snippetsData: LiveData<*>? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Stays busy until a stats answer leads to showQuickStats, showEmptyState or the filtered
        // no-results branch, all of which set it to idle.
        loadingState?.state = LoadingStateView.State.BUSY

        // A null suggestion list is ignored.
        viewModel.timeRangeFilters.observe(lifecycleOwner, Observer { suggestions: List<FilterSuggestionItem>? ->
            if (suggestions == null) {
                return@Observer
            }

            // Looking the fragment up by container id reuses a restored instance after recreation
            // instead of adding a second one.
            timeRangeFragment = filterTimeRangeContainer?.let { childFragmentManager.findFragmentById(it.id) } as TimeRangeFilterFragment?
            if (timeRangeFragment == null) {
                // Suggestions are passed only when the fragment is created. Later emissions do not
                // reach an existing fragment.
                timeRangeFragment = TimeRangeFilterFragment.newInstance(suggestions)
                childFragmentManager.beginTransaction()
                        .add(R.id.filter_time_range_container, timeRangeFragment!!, "filter_time_range_fragment")
                        .commit()
            }
        })

        // showFilterPanel runs for every emission, including null, so the panel fragment exists
        // before the branches below.
        viewModel.statsAnswer.observe(lifecycleOwner, Observer { scoreboardAnswer: UserStatsAnswer? ->
            showFilterPanel(scoreboardAnswer)

            // Display POI's on map
            if (scoreboardAnswer?.ids != null && scoreboardAnswer.ids!!.isNotEmpty()) {
                // The previous snippets observer is removed and a new one registered on each stats
                // emission with ids; bounds are only computed for a non-empty snippet list,
                // otherwise null is passed.
                snippetsData?.removeObservers(lifecycleOwner)
                // loadSnippets is called on every emission with ids, and each call produces a new
                // stream to observe.
                val snippetsLiveData = snippetsViewModel.loadSnippets(scoreboardAnswer.ids)
                snippetsData = snippetsLiveData
                snippetsLiveData.observe(lifecycleOwner, Observer { snippets: List<OoiSnippet> ->
                    mapModuleViewModel.setPois(snippets, if (snippets.isNotEmpty()) BoundsCalculator.boundsOfSnippets(snippets) else null)
                })
                // The answer has ids, so the no-results view is hidden before the quick stats are
                // shown.
                emptyViewContainer?.visibility = View.GONE
                showQuickStats(scoreboardAnswer)
            } else {
                // Without ids, the old snippet stream must not push stale points of interest after
                // the map is reset.
                snippetsData?.removeObservers(lifecycleOwner)
                mapModuleViewModel.reset()

                //show the empty state view if no filter is set ( default )
                val defaultFilterQuery = TrackStatsFilterQuery.builder().build()
                // The parameters are compared with those of a freshly built default query.
                if (viewModel.getFilterQuery().parameters == defaultFilterQuery.parameters) {
                    // With the default filter, no ids means the user has no tracks at all, so the
                    // record prompt and connect banner are shown.
                    showEmptyState()
                } else {
                    // Display empty state
                    emptyViewContainer?.visibility = View.VISIBLE
                    hideQuickStats()
                    loadingState?.state = LoadingStateView.State.IDLE
                }
            }
        })

        // A null graph answer hides the graph list but leaves the quick stats as they are.
        viewModel.graphAnswer.observe(lifecycleOwner, Observer { answer: UserStatsGraphAnswer? ->
            if (answer != null) {
                // Display graphs
                showGraphs(answer)
            } else {
                graphsRecycler?.visibility = View.GONE
            }
        })

        // The argument is read only on first creation. After recreation the view model keeps the
        // flag, so a pending share request survives a configuration change.
        val arguments = arguments
        if (savedInstanceState == null) {
            viewModel.isShareModuleRequested = arguments != null && arguments.getBoolean(ARG_OPEN_SHARE_MODULE)
        }

        if (viewModel.isShareModuleRequested) {
            // The share dialog opens after a one-second delay; the flag is cleared only if the
            // dialog was actually shown, so a fragment that is not added or is state-saved leaves
            // the request pending.
            handler.postDelayed({
                if (isAdded && !isStateSaved) {
                    share()
                    viewModel.isShareModuleRequested = false
                }
            }, 1000)
        }
    }

    /**
     * Both view models are scoped to this fragment, so they outlive view recreation and keep
     * filter state across configuration changes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(UserStatsViewModel::class.java)
        snippetsViewModel = ViewModelProvider(this).get(SnippetsViewModel::class.java)
    }

    /**
     * Inflates the dashboard, binds every view field and adds the initial no-results view to the
     * empty container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binder = LayoutHolder.inflate(R.layout.fragment_user_stats_dashboard, inflater, container)

        appBarLayout = binder.findView(R.id.app_bar_start)

        val toolbar: Toolbar? = appBarLayout?.findViewById(R.id.toolbar)
        // The share item inflated here is handled in onMenuItemSelected.
        toolbar?.inflateMenu(R.menu.share)
        setupToolbar(toolbar)

        mapListSwitch = binder.findView(R.id.map_list_switch)
        mapListSwitch?.textView?.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        // Matches onSnippetShown: while a snippet is shown outside split screen, the switch stays
        // hidden.
        if (snippetShown && !isSplitScreenEnabled()) {
            mapListSwitch?.visibility = View.GONE
        }

        filterPanelContainer = binder.findView(R.id.filter_panel_container)
        filterTimeRangeContainer = binder.findView(R.id.filter_time_range_container)
        statsView = binder.findView(R.id.stats_view)
        quickStatsLayout = binder.findView(R.id.layout_quickstats)
        quickStatsRecycler = binder.findView(R.id.recycler_view_quickstats)
        graphsRecycler = binder.findView(R.id.recycler_view_graphs)

        emptyViewContainer = binder.findView(R.id.empty_view_container)
        emptyViewContainerConnect = binder.findView(R.id.empty_view_container_connect)

        // This view (no results, with a hint to adapt the search) is the default content of the
        // empty container until showEmptyState replaces it.
        EmptyViewConfiguration.createView(this,
                EmptyViewConfiguration.builder()
                        .setText(getString(R.string.filter_noResults))
                        .setHint(getString(R.string.filter_noResults_adaptSearchWorld))
                        .setImageResId(R.drawable.search_empty)
                        .build(), emptyViewContainer)
                .let { emptyViewContainer?.addView(it) }

        loadingState = binder.findView(R.id.loading_state)

        // The listener's third argument is passed on as the animate flag for the stats view.
        setNavigationListener { _, _, toList -> updateStatsVisibility(toList) }

        markInsetsDirty(binder.view)
        return binder.view
    }

    /**
     * Shows the no-tracks state. It hides quick stats, graphs, filters and the switch, puts a
     * record prompt in the empty container and a connect-accounts banner in its second container,
     * then sets loading to idle.
     */
    fun showEmptyState() {
        hideQuickStats()
        // Removes the no-results view added in onCreateView, so the container holds only the
        // record prompt.
        emptyViewContainer?.removeAllViews()
        emptyViewContainer?.visibility = View.VISIBLE
        emptyViewContainerConnect?.visibility = View.VISIBLE
        filterTimeRangeContainer?.visibility = View.GONE
        filterPanelContainer?.visibility = View.GONE
        mapListSwitch?.visibility = View.GONE

        EmptyViewConfiguration.createView(this,
                EmptyViewConfiguration.builder()
                        .setImageResId(R.drawable.ic_statistics_white_64dp)
                        .setBackgroundResId(R.drawable.ic_circle_gray_c7)
                        .setText(context?.getString(R.string.list_empty_title))
                        .setHint(context?.getString(R.string.community_mypage_trackstats_empty_description))
                        .setButtonText(context?.getString(R.string.tourplanner_start_dialog_title))
                        .setAction(ActionModel.TRACK_RECORDER)
                        .build(), emptyViewContainer)
                .let { emptyViewContainer?.addView(it) }

        val bannerTitle: String = requireContext().getString(R.string.community_connectaccounts)
        val buttonText: String = requireContext().getString(R.string.connectedAccounts_connect)

        val banner: ConnectAccountsBanner = ConnectAccountsBanner(
                R.drawable.connect_accounts_banner, bannerTitle, buttonText)
        banner.setOnActionListener(object : ConnectAccountsBanner.BannerListener {
            override fun onAction() {
                // The banner action closes the current module before navigating to the connected
                // accounts screen.
                delegate.close()
                delegate.navigate(ConnectedAccountsFragment.newInstance(), null)
            }

        })

        // The connect container is cleared first, so repeated calls show a single banner.
        emptyViewContainerConnect?.let { connectContainer ->
            connectContainer.removeAllViews()
            connectContainer.addView(banner.createView(this, connectContainer))
        }

        loadingState?.state = LoadingStateView.State.IDLE
    }

    /**
     * Uses mapListSwitch with a non-null assertion, so this must not run before onCreateView has
     * bound the switch.
     */
    override fun createNavigationController(): NavigationController {
        // The tag "item_stats" must match getDefaultNavigationItemTag and the check in
        // updateStatsVisibility.
        val stats = NavigationItem(R.string.statistics, R.drawable.ic_statistics_white_24dp, "item_stats")
        val map = NavigationItem(R.string.map, R.drawable.ic_map_white_24dp, "navigation_item_map")
        return CardNavigationController(mapListSwitch!!, stats, map)
    }

    override fun getDefaultNavigationItemTag(): String {
        return "item_stats"
    }

    /**
     * Starts from the base class options and overrides only the icon and the menu resource.
     */
    override fun createSpeedDialOptions(uiState: PaddingChange): SpeedDialOptions {
        val speedDialOptionsBuilder = super.createSpeedDialOptions(uiState).toBuilder()
        speedDialOptionsBuilder.setIconRes(8)
        speedDialOptionsBuilder.setMenuResId(R.menu.user_stats_map_menu)
        return speedDialOptionsBuilder.build()
    }

    //------ Events ---------------------------------------------------------------------------------------------------

    override fun onCategorySelectionChanged(selectedCategories: List<CategoryTree>) {
        // The picker reports category trees, while the view model takes a set of their ids.
        val categories = CollectionUtils.asIdSet(selectedCategories)
        viewModel.setSelectedCategories(categories)
    }

    /**
     * Only suggestion items are handled; other items return before the loading view is set to
     * busy.
     */
    override fun onFilterUpdated(filterItem: FilterItem?) {
        if (filterItem !is FilterSuggestionItem) {
            return
        }

        loadingState?.state = LoadingStateView.State.BUSY

        val suggestion = filterItem.suggestion

        //"timeSelector" or "period" -> select the time range filter instead of applying the suggestion
        if (suggestion.parameters.first().name == "timeSelector" || suggestion.parameters.first().name == "period") {
            (timeRangeFragment)?.selectDefaultChip()
            return
        }
        viewModel.applyFilterSuggestion(suggestion)
    }

    /**
     * Returns early when a transaction cannot run, for example after the state was saved.
     */
    override fun onFilterPanelRequested() {
        if (!this.canExecuteTransaction()) return

        //Show the category picker as a sub module
        val filterModuleFragment = CategoryPickerFragment.createBuilder()
                .setModuleTitle(resources.getString(R.string.categories))
                .setPreselectedItems(viewModel.getFilterQuery().categories)
                .setShowAssumeButton(true)
                .setUseResetInstead(true)
                .setShowAllInElements(true)
                .setTreeSource(CategoryFilterType.CategoryTypesCompanion.TRACK_TREE)
                .setDisableCrossSubSelection(false)
                .build()

        val transaction = childFragmentManager.beginTransaction()
        // Adding to the back stack lets Back close the picker.
        transaction.add(R.id.fragment_container_sub_module_start, filterModuleFragment, "category_picker_module_fragment")
                .addToBackStack("category_picker_module_fragment")
                .commit()
    }

    /**
     * Called by the graph adapter, whose listener is set to this fragment in showGraphs.
     */
    override fun onHelpKeyClicked(helpKey: String) {
        Navigator.navigate(this, ActionRequest.Config(helpKey))
    }

    override fun onMapEvent(fragment: MapFragment, action: MapFragment.MapEvent) {
        super.onMapEvent(fragment, action)

        // In split screen the switch is never hidden by map events.
        if (isSplitScreenEnabled()) {
            return
        }

        when (action) {
            MapFragment.MapEvent.FULLSCREEN_ENABLED -> mapListSwitch?.visibility = View.GONE
            MapFragment.MapEvent.FULLSCREEN_DISABLED -> mapListSwitch?.visibility = View.VISIBLE
            else -> {}
        }
    }

    override fun onSnippetShown(fragment: MapSnippetFragment, snippet: OoiSnippet) {
        super.onSnippetShown(fragment, snippet)
        if (!isSplitScreenEnabled()) {
            mapListSwitch?.visibility = View.GONE
        }
    }

    override fun onSnippetDismissed(fragment: MapSnippetFragment, snippet: OoiSnippet, closedByTap: Boolean) {
        super.onSnippetDismissed(fragment, snippet, closedByTap)
        if (!isSplitScreenEnabled()) {
            mapListSwitch?.visibility = View.VISIBLE
        }
    }

    /**
     * The loading view stays busy until the next stats answer is shown.
     */
    override fun onParameterChanged(key: String, paramName: String?, paramValue: String?) {
        loadingState?.state = LoadingStateView.State.BUSY

        viewModel.setParameter(key, paramName, paramValue)
    }

    override fun onPeriodChanged(key: String, from: Long?, to: Long?) {
        loadingState?.state = LoadingStateView.State.BUSY

        viewModel.setDateRange(key, from, to)
    }

    /**
     * Outside split screen, the stats tab shows the stats view, locks the map, lets the app bar
     * scroll and hides any snippet sheet. The map tab hides the stats view and unlocks the map. In
     * split screen both are shown, the map stays interactive and the app bar is pinned.
     */
    private fun updateStatsVisibility(shouldAnimate: Boolean) {
        if (!isSplitScreenEnabled()) {
            if (navigationController.isSelectedTag("item_stats")) {
                animateStatsView(true, shouldAnimate)
                setMapInteractionEnabled(false)
                setScrollFlagsEnabled(true)
                if (snippetShown) {
                    hideSnippetSheet()
                }
            } else {
                animateStatsView(false, shouldAnimate)
                setMapInteractionEnabled(true)
                setScrollFlagsEnabled(false)
            }
        } else {
            animateStatsView(true, shouldAnimate)
            setMapInteractionEnabled(true)
            setScrollFlagsEnabled(false)
        }
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.share) {
            return share()
        }

        return super.onMenuItemSelected(menuItem)
    }

    /**
     * Returns true in both branches so the menu treats the click as handled. Offline, it shows a
     * toast instead of opening the dialog.
     */
    fun share(): Boolean {
        if (!ConnectivityUtils.isOnline(requireContext())) {
            Toast.makeText(context, R.string.alert_sharing_online, Toast.LENGTH_SHORT).show()
            return true //used as event in menu chooser
        }

        val shareImageDialog = ShareTrackStatsImageDialog.newInstance(viewModel.getFilterQuery())
        showDialog(shareImageDialog, "share_image_dialog_fragment")
        return true //used as event in menu chooser
    }

    private fun setScrollFlagsEnabled(isEnabled: Boolean) {
        // Enabled gives scroll, enterAlways and snap; disabled gives 0, which keeps the app bar
        // fixed.
        val scrollFlags = if (isEnabled) AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP else 0

        // set scroll flags to prevent scrolling the appbar - referring all direct children.
        appBarLayout?.children?.forEach { child -> ViewLayoutUtils.setScrollFlags(child, scrollFlags) }
    }

    /**
     * Skipped when a transaction cannot run. With fade, alpha is reset to 0 and any running
     * animation is cancelled, so each call fades in again from transparent.
     */
    fun animateStatsView(visible: Boolean, fade: Boolean) {
        if (!this.canExecuteTransaction()) return

        if (visible) {
            statsView?.visibility = View.VISIBLE
            if (fade) {
                statsView?.alpha = 0f
                statsView?.animate()?.cancel()
                statsView?.animate()?.alpha(1f)?.start()
            } else {
                statsView?.alpha = 1f
            }
        } else {
            statsView?.visibility = View.GONE
        }
    }

    fun showFilterPanel(scoreboardAnswer: UserStatsAnswer?) {
        // Reuses an existing panel fragment found by container id; a new one is committed only if
        // none is attached.
        var filterPanelFragment: FilterPanelFragment? =
                filterPanelContainer?.let { childFragmentManager.findFragmentById(it.id) } as FilterPanelFragment?
        if (filterPanelFragment == null) {
            filterPanelFragment = FilterPanelFragment.newInstance(false, false, "", true)
            if (filterPanelFragment != null && this.canExecuteTransaction()) {
                filterPanelFragment.enterTransition = Fade()
                childFragmentManager.beginTransaction()
                        .replace(R.id.filter_panel_container, filterPanelFragment, "filter_panel_fragment")
                        .commit()
            }
        }

        // A null answer leaves the panel's current filters unchanged but still updates insets.
        if (scoreboardAnswer != null) {
            emptyViewContainer?.visibility = View.GONE
            emptyViewContainerConnect?.visibility = View.GONE

            timeRangeFragment?.applyStatsAnswer(scoreboardAnswer)
            filterTimeRangeContainer?.visibility = View.VISIBLE

            //"timeSelector" and "period" suggestions are left out of the filter panel
            val filterSuggestions = scoreboardAnswer.filterSuggestions
                    .filterNot { suggestion ->
                        suggestion.parameters.any { parameter -> "timeSelector" == parameter.name || "period" == parameter.name }
                    }
                    .map { FilterSuggestionItem(it) }
                    .sortedWith(ActiveSuggestionComparator())

            filterPanelFragment?.setFilters(filterSuggestions)
        }
        insetsProvider?.update()
    }

    /**
     * A new adapter and layout manager are set on each answer, replacing the previous graphs.
     */
    fun showGraphs(answer: UserStatsGraphAnswer) {
        graphsRecycler?.layoutManager = LinearLayoutManager(context)

        val adapter = GraphAdapter(answer.graphGroups)
        adapter.setListener(this)
        graphsRecycler?.adapter = adapter
        graphsRecycler?.visibility = View.VISIBLE
    }

    fun showQuickStats(scoreboardAnswer: UserStatsAnswer) {
        // Quick stats are laid out in a grid of two columns.
        quickStatsRecycler?.layoutManager = GridLayoutManager(context, 2)

        quickStatsRecycler?.adapter = QuickStatsAdapter(requireContext(), scoreboardAnswer.stats)

        quickStatsLayout?.visibility = View.VISIBLE
        loadingState?.state = LoadingStateView.State.IDLE
    }

    /**
     * The graphs are hidden together with the quick stats.
     */
    fun hideQuickStats() {
        quickStatsLayout?.visibility = View.GONE
        graphsRecycler?.visibility = View.GONE
    }

    /**
     * Sorts items with an active suggestion first.
     */
    internal class ActiveSuggestionComparator : Comparator<Any> {

        /**
         * @see Comparator.compare
         */
        override fun compare(suggestionItem: Any, otherItem: Any): Int {
            // The arguments are swapped so that true sorts before false. For an active A and an
            // inactive B, compare(A, B) is compareValues(false, true), which is -1, so A comes
            // first.
            return compareValues((otherItem as FilterSuggestionItem).suggestion.isActive, (suggestionItem as FilterSuggestionItem).suggestion.isActive)
        }
    }

    companion object {
        private const val ARG_OPEN_SHARE_MODULE = "open_share_module"

        @JvmStatic
        @JvmOverloads
        fun create(openShareModule: Boolean? = false): UserStatsFragment {
            return UserStatsFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.community_mypage_trackstats)
                    if (openShareModule != null) {
                        putBoolean(ARG_OPEN_SHARE_MODULE, openShareModule)
                    }
                }
            }
        }
    }
}
