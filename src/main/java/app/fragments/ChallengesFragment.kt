/*
 * Drives the challenges screen: it watches a view model's project page and rebuilds its child
 * fragments when the page changes. The children are a horizontal gallery of featured challenges
 * and a vertical snippet list of all challenges. A filter panel is added once the list first
 * reports loaded data. Filter changes from that panel or from a filter module are applied by
 * rewriting the list fragment's arguments and reloading it. Child lookups and commits are skipped
 * whenever canExecuteTransaction fails. The last page hash is kept in saved state, so a recreated
 * fragment whose page hash is unchanged keeps its restored children.
 */
package app.fragments

import android.os.Bundle
import android.transition.Fade
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.access.UserAccessGate
import app.binding.LayoutHolder
import com.zendelix.gozo.R
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.ooi.TranslationPreference
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import app.display.DimensionUtils
import app.filter.FilterPanelFragment
import app.filter.FilterItem
import app.filter.FilterSuggestionItem
import app.units.format.FormatterFactory
import app.gallery.ImageSliderFragment
import app.live.UserProfileLoader
import app.menu.Navigator
import app.models.PagedResult
import app.occupancy.DataSource2 as DataSource
import app.occupancy.FilterQuerySource
import projectpage.ProjectPageAction
import projectpage.ProjectPageListener
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.extensions.canExecuteTransaction
import app.viewmodel.ChallengesViewModel2

/**
 * Acts as the listener for its own child fragments: list data loads and item clicks, image clicks,
 * project page actions, filter panel updates and filter module apply events all come back here.
 */
class ChallengesFragment : MapContainerFragment(),
    SnippetListFragment.DataLoadedListener, SnippetListFragment.OnItemClickListener,
    ImageSliderFragment.OnImageClickListener, ProjectPageListener,
    FilterPanelFragment.Listener, FilterModuleFragment.ApplyListener {

    private lateinit var viewModel: ChallengesViewModel2
    private lateinit var formatter: FormatterFactory

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var moduleToolbar: Toolbar? = null
    private var filterPanelContainer: View? = null

    private var challengePage: ProjectPage? = null
    /**
     * Hash of the page the children were last built from, with 0 when none; setChallengePage
     * compares each new page against it to decide whether to rebuild.
     */
    private var lastLoadedPageHashCode: Int = 0
    private var loadingStateView: LoadingStateView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the same view model instance and its page data survive
        // configuration changes.
        viewModel = ViewModelProvider(this)[ChallengesViewModel2::class.java]
        formatter = FormatterFactory.create(requireContext())

        if (arguments == null) {
            arguments = Bundle()
        }

        // Without saved state this stays 0, so the first page delivered counts as changed unless
        // its own hash happens to be 0.
        lastLoadedPageHashCode = savedInstanceState?.getInt(KEY_LOADED_PROJECT_PAGE_HASH_CODE, 0) ?: 0

        // Tracked only on first creation, not when the fragment is recreated from saved state.
        if (savedInstanceState == null) {
            Analytics2.trackFeature(Analytics2.Feature.ALL_CHALLENGES)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Every emission goes to setChallengePage, including null, which ends in the error state.
        viewModel.projectPage.observe(lifecycleOwner, Observer {
            setChallengePage(it)
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = LayoutHolder.inflate(R.layout.fragment_challenges_recommended_module, inflater, container)

        moduleToolbar = binding.findView(R.id.toolbar)
        setupToolbar(moduleToolbar)
        moduleToolbar?.inflateMenu(R.menu.challenges_menu)
        // Only the my-challenges item is handled by the click listener below; any other item
        // returns false.
        moduleToolbar?.menu?.findItem(R.id.all_challenge_menu)?.isVisible = false

        moduleToolbar?.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.my_challenge_menu) {
                // The login gate reports whether the user is logged in, and onChallengeLoginResult
                // either opens my challenges or shows the login screen.
                UserAccessGate.requireLogin(this) { isLoggedIn -> onChallengeLoginResult(isLoggedIn) }
                return@setOnMenuItemClickListener true
            }

            return@setOnMenuItemClickListener false
        }

        swipeRefreshLayout = binding.findView(R.id.swipe_refresh_layout)
        // The pull distance is given as 180 dp and converted to pixels for the current display.
        swipeRefreshLayout?.setDistanceToTriggerSync(DimensionUtils.dpToPixelSize(requireContext(), 180f))

        swipeRefreshLayout?.setOnRefreshListener {
            // A swipe asks for a forced refresh, while the reload button below uses the plain
            // refresh.
            viewModel.forceRefresh()
        }

        loadingStateView = binding.findView(R.id.loading_state)
        loadingStateView?.setOnReloadClickListener {
            viewModel.refresh()
            // Stays busy until the next page emission reaches setChallengePage, whose commit
            // callbacks switch to idle or to the error state.
            loadingStateView?.setState(LoadingStateView.State.BUSY)
        }

        // The view starts busy because no page has arrived yet.
        loadingStateView?.setState(LoadingStateView.State.BUSY)

        filterPanelContainer = binding.findView(R.id.filter_panel_container)

        markInsetsDirty(binding.view)
        return binding.view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Lets onCreate restore the hash, so an unchanged page after recreation does not rebuild
        // the children.
        outState.putInt(KEY_LOADED_PROJECT_PAGE_HASH_CODE, lastLoadedPageHashCode)
        super.onSaveInstanceState(outState)
    }

    override fun shouldShowToolbar(): Boolean {
        return false
    }

    override fun onProjectPageAction(action: ProjectPageAction) {
        // Actions arriving before any page has been set are dropped.
        challengePage?.let {
            action.execute(this, it)
        }
    }

    private fun onChallengeLoginResult(isLoggedIn: Boolean) {
        if (isLoggedIn) {
            Analytics2.trackMyChallengesOpened()
            delegate.openFragmentWithTransitions(MyChallengesFragment.newInstance(), null)
        } else {
            Navigator.showLogin(this)
        }
    }

    /**
     * Adds the filter panel the first time any list reports data, found again later by its tag;
     * each call then pushes the list's current data source and page result into the panel.
     */
    override fun onDataLoaded(fragment: SnippetListFragment, pagerData: PagedResult<OoiSnippet>) {
        var filterPanelFragment = getFilterPanelFragment()

        if (filterPanelFragment == null) {
            filterPanelFragment = FilterPanelFragment.newInstance(false, true, "", true)

            // When transactions are not allowed, the panel is not added, but setData below is
            // still called on the new, unattached instance.
            if (filterPanelFragment != null && canExecuteTransaction()) {
                filterPanelFragment!!.enterTransition = Fade()
                childFragmentManager
                    .beginTransaction()
                    .add(R.id.filter_panel_container, filterPanelFragment!!, "filter_panel_fragment")
                    .commit()
            }
        }

        // The data source is read back from the reporting fragment's arguments, which is also
        // where onApply and onFilterUpdated write their changes.
        filterPanelFragment?.setData(SnippetListFragment.newBuilderFrom(fragment.arguments).dataSource, pagerData)

        insetsProvider?.update()
        disableMapInteraction()
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // Collects the non-null ids of the page's featured entries. For example, if the featured
        // ids are a and b and snippet b is clicked, the featured click is tracked. Navigation
        // happens in every case.
        challengePage?.run {
            featured?.let {
                val featuredStringIds = mutableListOf<String>()

                it.forEach { idObject ->
                    idObject.id?.run {
                        featuredStringIds.add(this)
                    }
                }

                if (featuredStringIds.contains(snippet.id)) {
                    Analytics2.trackFeaturedChallengeClicked()
                }
            }
        }

        Navigator.openSnippet(fragment, snippet)
    }

    /**
     * Opens the filter module only for lists backed by a FILTER or REPOSITORY_QUERY data source.
     * It is put on the back stack, so Back closes it.
     */
    override fun onFilterPanelRequested() {
        if (!canExecuteTransaction()) {
            return
        }

        getAllChallengesFragment()?.run {
            val dataSource = SnippetListFragment.newBuilderFrom(arguments).getDataSource()

            if (dataSource != null && (dataSource.type == DataSource.DataSourceType.FILTER || dataSource.type == DataSource.DataSourceType.REPOSITORY_QUERY)) {
                val fragment = FilterModuleFragment.createInstance(dataSource, false)

                this@ChallengesFragment.childFragmentManager
                    .beginTransaction()
                    .add(R.id.filter_module_container, fragment, "filter_module_fragment")
                    .addToBackStack("filter_module_fragment")
                    .commit()
            }
        }
    }

    override fun onApply(fragment: FilterModuleFragment?, updatedDataSource: DataSource?) {
        // The module is hidden before any early return, so it closes even when the list or its
        // arguments cannot be found.
        hideFragment(fragment, "filter_module_fragment")

        val allChallenges = getAllChallengesFragment() ?: return
        val allChallengesArguments = allChallenges.arguments ?: return
        val builder = SnippetListFragment.newBuilderFrom(allChallengesArguments) ?: return

        // Direct items are cleared from the panel before the list is reloaded with the updated
        // data source.
        getFilterPanelFragment()?.adapter?.removeDirectItems()
        allChallenges.arguments?.putAll(builder.setDataSource(updatedDataSource).buildArguments())
        allChallenges.reloadData()
        insetsProvider?.update()
    }

    override fun onFilterUpdated(item: FilterItem) {
        val allChallenges = getAllChallengesFragment() ?: return
        val allChallengesArguments = allChallenges.arguments ?: return
        val builder = SnippetListFragment.newBuilderFrom(allChallengesArguments) ?: return
        // Merges the item's changes into the list's current data source. The code below then picks
        // one of three paths.
        val newDataSource = item.applyAll(builder.dataSource)

        // Apply filter changes normally for none area changes.
        if (newDataSource.type != DataSource.DataSourceType.FILTER || newDataSource !is FilterQuerySource
                || !item.isDirect || item !is FilterSuggestionItem) {
            allChallenges.arguments?.putAll(builder.setDataSource(newDataSource).buildArguments())
            allChallenges.reloadData()
            insetsProvider?.update()
            return
        }

        val filterQuery = newDataSource.filterQuery
        val suggestion = item.getSuggestion()

        // Reaching here means a direct suggestion on a filter query source. Only an active
        // suggestion with exactly one parameter named REGIONS goes on to the map path; any other
        // suggestion is applied as is.
        if (filterQuery == null || suggestion == null || !suggestion.isActive || suggestion.parameters.size != 1
                || FilterQuery.ParameterName.REGIONS.rawValue != suggestion.parameters.first().name) {

            allChallenges.arguments?.putAll(builder.setDataSource(newDataSource).buildArguments())
            allChallenges.reloadData()
            insetsProvider?.update()
            return
        }

        // Update filter query with map bounding box and normally apply changes to all challenges fragment.
        withMapInteraction {
            // For a region suggestion, the filter query gets the map's currently visible bounds as
            // its bounding box before the list reloads.
            allChallenges.arguments?.putAll(
                builder
                    .setFilterQuery(filterQuery.newBuilder().boundingBox(it.visibleBounds).build())
                    .buildArguments()
            )
            allChallenges.reloadData()
            insetsProvider?.update()
        }
    }

    /**
     * A null page, or a page whose hash differs from lastLoadedPageHashCode, counts as changed.
     * For example, if the stored hash is 42 and the new page's hash is 42, nothing is removed or
     * replaced, and the commit only resets the loading state.
     */
    fun setChallengePage(page: ProjectPage?) {
        if (!canExecuteTransaction()) {
            return
        }

        val transaction = childFragmentManager.beginTransaction()
        val pageChanged: Boolean = page == null || page.hashCode() != lastLoadedPageHashCode

        lastLoadedPageHashCode = page?.hashCode() ?: 0
        challengePage = page

        if (pageChanged) {
            // Removes every child, including the filter panel and any open filter module;
            // onDataLoaded adds the panel again after the new list loads.
            for (fragment in childFragmentManager.fragments.filterNotNull()) {
                transaction.remove(fragment)
            }
        }

        if (page != null) {
            // The featured gallery is built only when the page has featured entries. It is put in
            // place only when the page changed, so an unchanged page keeps its existing gallery.
            if (!page.getFeatured().isEmpty()) {
                val galleryFragment = SnippetGalleryFragment.newBuilder()
                    .setDisplay(
                        SnippetListFragment.newBuilder()
                            .setMode(12)
                            .setIds(CollectionUtils.asIdList(page.getFeatured()))
                            .setItemSnappingEnabled(true)
                            .setBackgroundColor(R.color.oa_gray_background)
                            .setOrientation(RecyclerView.HORIZONTAL)
                    )
                    .build()

                if (pageChanged) {
                    transaction.replace(
                        R.id.featured_content_header_container,
                        galleryFragment,
                        "featured_challenges_fragment"
                    )
                }
            }

            // runOnCommit callbacks run once the transaction commits, so the loading view leaves
            // the busy state only after the new children are in place.
            transaction.runOnCommit {
                resetLoadingState()
            }
        } else {
            transaction.runOnCommit {
                showErrorState()
            }
        }

        if (pageChanged) {
            var filterQueryX: FilterQueryX? = null

            // The old list can still be found here because the removal above is not yet committed.
            // Its filter query is carried over so the user's filters survive a page change;
            // otherwise a new CHALLENGE query is built.
            childFragmentManager.findFragmentById(R.id.all_challenges_content_container).let {
                if (it is SnippetListFragment) {
                    it.arguments?.let { arguments ->
                        filterQueryX = (SnippetListFragment.newBuilderFrom(arguments).dataSource as? FilterQuerySource)?.filterQuery
                    }

                }
            }

            val innerFilterQueryX =
                filterQueryX ?: FilterQueryX.builder().type(SearchType.CHALLENGE).build()

            val userPreference = UserProfileLoader.getInstance(requireActivity().application)
                .value?.accountSettings?.translationPreference
            // With HIDE_UNTRANSLATED, the query asks for content fully translated into the app's
            // system language code string. Any other preference, including null or a missing
            // profile, sets an empty string.
            val finalFilterQuery =
                when (userPreference) {
                    TranslationPreference.HIDE_UNTRANSLATED -> innerFilterQueryX.newBuilder()
                        .fullyTranslatedLanguage(getString(R.string.app__system_language_code))
                        .build()
                    else -> innerFilterQueryX.newBuilder()
                        .fullyTranslatedLanguage("")
                        .build()
                }

            transaction.replace(
                R.id.all_challenges_content_container,
                SnippetListFragment.newBuilder()
                    .setFilterQuery(finalFilterQuery)
                    .setMode(1)
                    .setSwipeToRefresh(false)
                    .setNestedScrollingEnabled2(false)
                    .setItemsClickability(true, false)
                    .setEnableAds(false)
                    .setOrientation(RecyclerView.VERTICAL)
                    .build(),
                "all_challenges_fragment"
            )
        }

        // commitNow runs synchronously, so the new children and the commit callbacks are done by
        // the time this method returns.
        if (canExecuteTransaction()) {
            transaction.commitNow()
        }
    }

    /**
     * Looks up the list by tag and returns null when transactions are not allowed, so every caller
     * treats that the same as a missing list.
     */
    fun getAllChallengesFragment(): SnippetListFragment? {
        return if (canExecuteTransaction()) {
            childFragmentManager.findFragmentByTag("all_challenges_fragment") as? SnippetListFragment
        } else {
            null
        }
    }

    private fun getFilterPanelFragment(): FilterPanelFragment? {
        return if (canExecuteTransaction()) {
            childFragmentManager.findFragmentByTag("filter_panel_fragment") as? FilterPanelFragment
        } else {
            null
        }
    }

    /**
     * Used after a successful page commit; it also stops any pull-to-refresh spinner.
     */
    private fun resetLoadingState() {
        loadingStateView?.setState(LoadingStateView.State.IDLE)
        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * Used only when the page is null; the reload button then returns the view to busy.
     */
    private fun showErrorState() {
        loadingStateView?.setState(LoadingStateView.State.ERRONEOUS_ICON)
    }

    override fun onImageClick(fragment: ImageSliderFragment, images: List<Image>, image: Image) {
        ImageSliderFragment.showImageViewer(this, fragment, images, image)
    }

    companion object {

        private const val KEY_LOADED_PROJECT_PAGE_HASH_CODE = "state_last_loaded-project_page_hash_code"

        @JvmStatic
        fun newInstance(): ChallengesFragment {
            val bundle = Bundle()
            // The bundle holds the all-challenges title string resource under "module_title_id".
            bundle.putInt("module_title_id", R.string.challenges_allChallenges)

            val challengesFragment = ChallengesFragment()
            challengesFragment.arguments = bundle

            return challengesFragment
        }
    }

}
