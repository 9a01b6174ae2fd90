package app.fragments

import android.content.res.Configuration
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.action2.DialogResultListener
import app.action2.KnowledgePageSliderDialogFragment
import app.adapters.PagingRecyclerViewAdapter
import app.binding.LayoutHolder
import app.display.DimensionUtils
import app.extensions.canExecuteTransaction
import app.filter.FilterItem
import app.filter.FilterPanelFragment
import app.evlanor.MapLocationStatus
import app.evlanor.SpeedDialOptions
import app.gallery2.SnippetListFragment
import app.menu.Navigator
import app.menu.PaddingChange
import app.extensions.toLatLngBounds
import app.map2.MapConfig
import app.mypage.MyPageMenus
import app.models.PagedResult
import bf.MyPageAction
import app.occupancy.DataSource2
import app.sheet.SheetState
import app.viewmodel.MapViewModel
import com.google.android.material.tabs.TabLayout
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.parcelable.stubs.OoiSnippetWrapper
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.map.ClusterSnippetBottomSheet
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapSnippetFragment

/**
 * A titled list of snippets that can be switched between a list view and the map (the
 * [ViewType]s named in the arguments). The list is a child [SnippetListFragment] built from the
 * arguments; in map view the list is hidden and the map below is interactive.
 */
open class MapListDestination : MapContainerFragment(), TabLayout.OnTabSelectedListener,
    SnippetListFragment.DataLoadedListener, SnippetListFragment.OnItemClickListener, FilterModuleFragment.ApplyListener, FilterPanelFragment.Listener,
    KnowledgePageSliderDialogFragment.SliderListener, MapFragment.MapFragmentListener {

    enum class ViewType(val tabName: String) { MAP("navigation_item_map"), LIST("item_list") }

    /** The view type tabs; items are the [ViewType] names. */
    inner class TabSelector {
        fun getSelectedItem(): String? = tabLayout?.let { it.getTabAt(it.selectedTabPosition)?.tag as? String }
        fun isSelected(item: String?): Boolean = item == null || getSelectedItem() == item
        fun select(item: String?, smooth: Boolean) {
            val tabs = tabLayout ?: return
            (0 until tabs.tabCount).map { tabs.getTabAt(it) }.firstOrNull { it?.tag == item }?.select()
            if (!smooth) tabs.jumpDrawablesToCurrentState()
        }
    }

    private var tabLayout: TabLayout? = null
    private var listContainer: View? = null
    private val selectedTab = TabSelector()
    private var itemListShown = false

    /** Whether the list is only previewed rather than opened; no screen previews one. */
    open val isPreviewMode: Boolean get() = false

    open fun getRefreshInterval(): Long = 0L

    open fun getFragmentName(): String = javaClass.simpleName

    open fun getMarkerLimit(): Int = DEFAULT_MARKER_LIMIT

    open fun isSearchFragment(): Boolean = false

    open fun isSearchMode(): Boolean = arguments?.getBoolean(ARG_FULL_TEXT_SEARCH_MODE, false) == true

    open fun isStandaloneMode(): Boolean = !navigationBarViewItem

    /** Whether the page was opened on a fixed filter (a filter link's, a category's); the user's own searches are not. */
    open fun isFilterSearch(): Boolean = arguments?.getParcelable<DataSource2>(ARG_DATA_SOURCE)?.type == DataSource2.DataSourceType.FILTER

    open fun isCompactLayout(): Boolean = resources.configuration.smallestScreenWidthDp < 600 ||
        resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    open fun isSplitScreenEnabled(): Boolean = !isCompactLayout() && getAvailableViews().size > 1

    open fun isBottomSheetLocked(): Boolean = false

    open fun isMapClickable(): Boolean = selectedTab.getSelectedItem().let { it != ViewType.LIST.tabName && it != TAG_SECOND_LIST }

    /** The view types from the arguments, map and list when none are given. */
    open fun getAvailableViews(): Array<ViewType> =
        getViewTypes(arguments, ARG_VIEW_TYPES).toTypedArray().takeIf { it.isNotEmpty() } ?: arrayOf(ViewType.MAP, ViewType.LIST)

    open fun hasMapViewType(): Boolean = ViewType.MAP in getViewTypes(arguments, ARG_VIEW_TYPES)

    fun getTabLayout(): TabLayout? = tabLayout

    /** Whether the list has tabs that section it by months or days, and the section titles of tab [index]; this list has none. */
    open fun hasMonthsDaysTabs(): Boolean = false

    open fun monthsDaysSource(index: Int): PagingRecyclerViewAdapter.SectionTitleProvider<OoiSnippet>? = null

    fun getSelectedTab(): TabSelector = selectedTab

    fun getMapViewModel(): MapViewModel = ViewModelProvider(requireActivity())[MapViewModel::class.java]

    fun getSnippetListFragment(): SnippetListFragment? =
        childFragmentManager.findFragmentByTag(TAG_LIST) as? SnippetListFragment

    fun getDataSource(): DataSource2? =
        getSnippetListFragment()?.arguments?.getParcelable(ARG_DATA_SOURCE) ?: arguments?.getParcelable(ARG_DATA_SOURCE)

    private var selectedFragment: MapSnippetFragment? = null
    private var selectedSnippet: OoiSnippet? = null

    fun getSelectedFragment(): Fragment? = selectedFragment?.takeIf { it.isAdded }

    fun getSelectedSnippet(): OoiSnippet? = selectedSnippet

    /** Makes this fragment the receiver of the list's loaded pages. */
    fun attachSnippetList(fragment: SnippetListFragment) {
        fragment.dataLoadedListener = this
    }

    /** Closes the selected snippet and every child page above the list. */
    fun clearFragmentState() {
        if (childFragmentManager.isStateSaved) return
        childFragmentManager.popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    open fun hideSuggestions() {}

    /** Whether the user may move the map (not while the search view lies over it); the activity's fullscreen is set by setMapFullscreen. */
    fun setMapInteractive(interactive: Boolean) {
        mapController?.setMapEnabled(interactive)
    }

    /** The arrow at the toolbar's start shows while there is something to go back to, and goes back as the back key does. */
    fun updateNavigationIcon() {
        val back = isStandaloneMode() || childFragmentManager.backStackEntryCount > 0
        toolbar?.navigationIcon = if (back) AppCompatResources.getDrawable(requireContext(), R.drawable.ic_arrow_back_24dp) else null
        @Suppress("DEPRECATION")
        toolbar?.setNavigationOnClickListener { activity?.onBackPressed() }
    }

    // Each change of the child back stack (a search's list added, End search, Back) sets the toolbar up again, and the arrow with it.
    override fun refreshToolbarState() {
        super.refreshToolbarState()
        updateNavigationIcon()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The search chip follows the list's data source, which a change of the child back stack may take away ("End search",
        // Back); without its list the page shows the map, so the Map tab is selected and the map's chip and buttons show, and
        // the list's filter panel (added beside the list, not on the back stack) goes with it.
        childFragmentManager.addOnBackStackChangedListener {
            if (getSnippetListFragment() == null) {
                if (view != null) selectedTab.select(ViewType.MAP.tabName, false)
                childFragmentManager.findFragmentByTag(TAG_FILTER_PANEL)?.let { childFragmentManager.beginTransaction().remove(it).commit() }
            }
            if (view != null) updateStartButton(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_map_list, inflater, container)
        toolbar = holder.findView(R.id.toolbar)
        setupToolbar(toolbar)
        // A page made by the menu (e.g. the avalanche reports) has its module title, set in onCreate, instead.
        title = arguments?.getString(ARG_TITLE) ?: title
        setToolbarTitle2(title)
        listContainer = holder.findView(R.id.fragment_container_list)
        // A My Page section (its action in the arguments) titles its tabs as MyPageMenus says; one with a download
        // list has that list's tab beside its own instead of the map, and opens offline on the tab actionVisibility gives.
        val myPageAction = arguments?.getString(ARG_MY_PAGE_ACTION)?.let { MyPageAction.valueOf(it) }
        val menus = MyPageMenus(requireContext())
        val downloadList = myPageAction?.let { menus.buildDownloadList(it) }
        val titles = myPageAction?.let { menus.getTabTitles(it) }
        val firstStart = getSnippetListFragment() == null
        tabLayout = holder.findView<TabLayout>(R.id.tab_layout).also { tabs ->
            val views = getAvailableViews()
            if (downloadList != null) {
                listOf(ViewType.LIST.tabName, TAG_SECOND_LIST).forEachIndexed { i, tag -> tabs.addTab(tabs.newTab().setTag(tag).setText(titles!![i]), false) }
            } else {
                views.forEach { type ->
                    tabs.addTab(tabs.newTab().setTag(type.tabName).setText(titles?.get(if (type == ViewType.MAP) 0 else 1) ?: getString(if (type == ViewType.MAP) R.string.map else R.string.list)), false)
                }
            }
            tabs.visibility = if (tabs.tabCount > 1) View.VISIBLE else View.GONE
            val start = (if (firstStart && myPageAction != null) menus.actionVisibility(requireActivity(), myPageAction) else arguments?.getInt(ARG_LAST_INDEX, 0) ?: 0)
                .coerceIn(0, tabs.tabCount - 1)
            tabs.getTabAt(start)?.select()
            if (downloadList == null) showViewType(views.getOrNull(start) ?: ViewType.LIST)
            // The list's visibility follows the tabs through a listener of its own, so a subclass that
            // overrides onTabSelected (MapSearchFragment) keeps it.
            tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    if (downloadList != null) showListTab(tab.position)
                    else ViewType.values().firstOrNull { it.tabName == tab.tag }?.let { showViewType(it) }
                    // The map's buttons and chips follow the tab (computePadding hides them where the list covers the map).
                    insetsProvider?.update()
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}

                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
            tabs.addOnTabSelectedListener(this)
        }
        // Only a page opened on a data source starts with its list; the search tab's first search adds its list on the
        // child back stack (MapSearchFragment.openOoiList), and "End search" pops it back to the idle page.
        if (savedInstanceState == null && firstStart) {
            arguments?.let { SnippetListFragment.newBuilderFrom(it) }?.takeIf { it.dataSource != null }?.build()?.let { list ->
                attachSnippetList(list)
                val transaction = childFragmentManager.beginTransaction().add(R.id.fragment_container_list, list, TAG_LIST)
                downloadList?.build()?.let { second ->
                    transaction.add(R.id.fragment_container_list, second, TAG_SECOND_LIST).hide(if (tabLayout?.selectedTabPosition == 1) list else second)
                }
                transaction.commit()
            }
        } else {
            getSnippetListFragment()?.let(::attachSnippetList)
        }
        // The map's buttons move when the bars above the map change their height; posted, as the page padding that
        // update sets inside this layout pass would not be laid out.
        holder.findView<View>(R.id.filter_panel_container).addOnLayoutChangeListener { panel, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (top != oldTop || bottom != oldBottom) panel.post { insetsProvider?.update() }
        }
        markInsetsDirty(holder.view)
        return holder.view
    }

    private fun showViewType(type: ViewType) {
        listContainer?.visibility = if (type == ViewType.LIST || isSplitScreenEnabled()) View.VISIBLE else View.GONE
        // With the list hidden, the map below takes the touches.
        arguments?.putInt(ARG_LAST_INDEX, getAvailableViews().indexOf(type).coerceAtLeast(0))
        if (type == ViewType.LIST) markItemListShown()
    }

    /** Shows the list of tab [index] of a My Page section's two lists (its own, its downloads) and hides the other. */
    private fun showListTab(index: Int) {
        val lists = listOf(getSnippetListFragment() ?: return, childFragmentManager.findFragmentByTag(TAG_SECOND_LIST) ?: return)
        arguments?.putInt(ARG_LAST_INDEX, index)
        if (childFragmentManager.isStateSaved) return
        childFragmentManager.beginTransaction().show(lists[index]).hide(lists[1 - index]).commit()
    }

    override fun onTabSelected(tab: TabLayout.Tab) {}

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}

    open fun onVisibilityChanged(visible: Boolean) {
        view?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    open fun onBackStackUpdated(fragment: String?, tag: String?, backstackCount: Int, oldBackstackCount: Int) {
        updateNavigationIcon()
    }

    override fun onStart() {
        super.onStart()
        // Map events reach this page only while it is started, as for the map module pages.
        mapController?.addMapListener(this)
    }

    override fun onStop() {
        super.onStop()
        mapController?.removeMapListener(this)
    }

    override fun onMapEvent(origin: MapFragment, type: MapFragment.MapEvent) {}

    override fun onMapClickConsumed(fragment: MapFragment, latLng: LatLng): Boolean = false

    override fun onSegmentTapped(fragment: MapFragment, segment: Segment, latLng: LatLng) {}

    override fun onLocationChanged(fragment: MapFragment, location: Location) {}

    override fun onSnippetTapped(fragment: MapFragment, ooiSnippet: OoiSnippet, latLng: LatLng): Boolean = false

    /** The info bubble over a tapped item's marker: its title in the map's dark call-out. */
    override fun onSnippetInfoView(fragment: MapFragment, ooiSnippet: OoiSnippet): View? =
        ViewLayoutUtils.createDarkCalloutLayout(requireContext()).apply {
            addView(TextView(context).apply {
                text = ooiSnippet.title
                setTextColor(Color.WHITE)
                val padding = DimensionUtils.dpToPixelSize(context, 12f)
                setPadding(padding, padding / 2, padding, padding / 2)
                // A tap on the bubble asks for the item's details, as a tap on its marker does.
                setOnClickListener { onSnippetDetailsRequested(fragment, ooiSnippet) }
            })
        }

    /** A tap on a point that several items share lists them in the cluster sheet; its rows open their pages (onItemClick). */
    override fun onMapClusterClick(fragment: MapFragment, latLng: LatLng, ooiSnippets: List<OoiSnippet>) =
        showDialog(ClusterSnippetBottomSheet.newInstance(requireContext(), CollectionUtils.asIdList(ooiSnippets)), TAG_CLUSTER_SHEET)

    override fun onMarkerSelected(fragment: MapFragment, id: String, marker: Marker) {}

    /** A tap on an item's marker opens its info bubble. */
    override fun onSnippetInfoClick(fragment: MapFragment, ooiSnippet: OoiSnippet) = withMapInteraction { it.showSnippetPreview(ooiSnippet) }

    override fun onSnippetSelected(fragment: MapFragment, ooiSnippet: OoiSnippet) {}

    override fun onSnippetRangeSelected(fragment: MapFragment, ooiSnippet: OoiSnippet, from: LatLng, to: LatLng) {}

    override fun onMarkerInfoView(fragment: MapFragment, id: String, marker: Marker): View? = null

    override fun onSnippetDeselected(fragment: MapFragment, ooiSnippet: OoiSnippet) {}

    override fun onMarkerTapped(fragment: MapFragment, id: String, marker: Marker) {}

    override fun onSnippetDragged(fragment: MapFragment, ooiSnippet: OoiSnippet, from: LatLng, to: LatLng) {}

    override fun onMarkerDeselected(fragment: MapFragment, id: String, marker: Marker) {}

    override fun onStyleChanged(fragment: MapFragment, state: MapConfig) {}

    override fun onSegmentLongPressed(fragment: MapFragment, segment: Segment, latLng: LatLng) {}

    override fun onLocationStateChanged(fragment: MapFragment, status: MapLocationStatus) {}

    /** The item's details, asked for from its info bubble, open its page as its row in the list does. */
    override fun onSnippetDetailsRequested(fragment: MapFragment, ooiSnippet: OoiSnippet) = Navigator.openSnippet(this, ooiSnippet)

    override fun onMapLongPress(fragment: MapFragment, latLng: LatLng, ooiSnippets: List<OoiSnippet>) {}

    open fun onMapStyleChanged(dark: Boolean) {}

    open fun updateStartButton(visible: Boolean) {}

    open fun updateSearchBarLayout() {}

    open fun onSheetStateChanged(state: SheetState) {}

    open fun onSnippetLoaded(typeFragment: MapSnippetFragment, snippet: OoiSnippet) {
        selectedFragment = typeFragment
        selectedSnippet = snippet
    }

    open fun onSnippetClosed(typeFragment: MapSnippetFragment, snippet: OoiSnippet, animated: Boolean) {
        selectedFragment = null
        selectedSnippet = null
    }

    open fun onTutorialDismissedSnippet(typeFragment: MapSnippetFragment, snippet: OoiSnippet) {}

    /** An item handed over to be shown on the map (Getting there's "Show on map") is marked there, the map moved to it and its bubble opened. */
    override fun consumeIntentData(intentData: Bundle): Boolean {
        if (intentData.getString("intent_action") != "com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION") return super.consumeIntentData(intentData)
        val snippet = intentData.getParcelable<OoiSnippetWrapper>("ooi_snippet")?.value() ?: return true
        withMapInteraction { map ->
            map.applySnippetChanges(map.snippetUpdater.retainSnippetTargets().clearTrails().clearTargets().addSnippetTarget(snippet))
            map.fitToSnippetDefaultZoom(snippet, true) { shown, _ -> shown.showSnippetPreview(snippet) }
        }
        return true
    }

    /** Pops the topmost child page; false when there is none. */
    open fun onBackPressed(): Boolean {
        if (childFragmentManager.backStackEntryCount == 0 || childFragmentManager.isStateSaved) return false
        childFragmentManager.popBackStack()
        return true
    }

    open fun markItemListShown() {
        itemListShown = true
    }

    fun isItemListShown(): Boolean = itemListShown

    /** Whether a page lies over the map: the list on its own tab, or the filter page. */
    fun isMapCovered(): Boolean =
        selectedTab.getSelectedItem() == ViewType.LIST.tabName || childFragmentManager.findFragmentByTag(TAG_FILTER_MODULE) != null

    override fun onItemClick(fragment: SnippetListFragment, item: OoiSnippet) {
        // A row of the cluster sheet closes the sheet, which would else lie over the item's page.
        (fragment.parentFragment as? ClusterSnippetBottomSheet)?.dismiss()
        Navigator.openSnippet(this, item)
    }

    override fun onDataLoaded(fragment: SnippetListFragment, data: PagedResult<OoiSnippet>) {
        // The loaded items show as markers on the map, at most getMarkerLimit() of them.
        val items = data.allElements.take(getMarkerLimit())
        withMapInteraction { it.applySnippetChanges(it.snippetUpdater.retainSnippetTargets().addSnippetTargets(items)) }
        // The panel filters the page's own list; a My Page section's second list (its downloads) reports its loads here too.
        if (fragment == getSnippetListFragment()) showFilterPanel(data)
        if (getSelectedTab().getSelectedItem() == ViewType.MAP.tabName) {
            computeSearchBounds(data)?.let { getMapViewModel().updateMapLayers(0.0, it.toLatLngBounds()) }
        }
    }

    /** The list's data source when filters apply to it (a filter or a repository query), else null. */
    private fun getFilterableDataSource(): DataSource2? = getDataSource()?.takeIf {
        it.type == DataSource2.DataSourceType.FILTER || it.type == DataSource2.DataSourceType.REPOSITORY_QUERY
    }

    /** The filter chips above a filterable list, with their button that opens the filter module. */
    private fun showFilterPanel(data: PagedResult<OoiSnippet>) {
        val source = getFilterableDataSource() ?: return
        var panel = childFragmentManager.findFragmentByTag(TAG_FILTER_PANEL) as? FilterPanelFragment
        if (panel == null) {
            if (!canExecuteTransaction()) return
            panel = FilterPanelFragment.newInstance(false, true, "", false)
            childFragmentManager.beginTransaction().add(R.id.filter_panel_container, panel, TAG_FILTER_PANEL).commit()
        }
        panel.setData(source, data)
    }

    override fun onFilterPanelRequested() {
        val source = getFilterableDataSource() ?: return
        if (!canExecuteTransaction() || childFragmentManager.findFragmentByTag(TAG_FILTER_MODULE) != null) return
        childFragmentManager.beginTransaction()
            .add(R.id.filter_module_container, FilterModuleFragment.createInstance(source, false), TAG_FILTER_MODULE)
            .addToBackStack(TAG_FILTER_MODULE)
            .commit()
    }

    override fun onFilterUpdated(item: FilterItem) {
        val source = getDataSource() ?: return
        reloadList(item.applyAll(source))
    }

    private fun reloadList(dataSource: DataSource2) {
        val list = getSnippetListFragment() ?: return
        val args = list.arguments ?: return
        if (list.isStateSaved) return
        args.putAll(SnippetListFragment.newBuilder().setDataSource(dataSource).buildArguments())
        list.arguments = args
        list.reloadData()
    }

    open fun computeSearchBounds(data: PagedResult<OoiSnippet>): BoundingBox? = getBoundingBox(data)

    /** The box around the loaded items that have a point, or null without any. */
    open fun getBoundingBox(data: PagedResult<OoiSnippet>): BoundingBox? {
        val points = data.allElements.mapNotNull { it.point }
        if (points.isEmpty()) return null
        return BoundingBox.builder().points(points).build()
    }

    /** The activity asks the page for its map settings; the page's own are computePadding's (MapSearchFragment's). */
    override fun createSpeedDialOptions(uiState: PaddingChange): SpeedDialOptions =
        if (view == null) super.createSpeedDialOptions(uiState) else computePadding(uiState)

    /** The map's buttons keep below the bars that lie over the map's top: toolbar or search bar, tabs and filter panel; nothing lies over its bottom. */
    open fun computePadding(change: PaddingChange): SpeedDialOptions {
        val options = super.createSpeedDialOptions(change)
        val bars = view?.findViewById<View>(R.id.filter_panel_container) ?: return options
        return options.toBuilder().setInsetTop(bottomWithin(bars, requireView())).setInsetEnd(0).build()
    }

    /** Shows the list of [dataSource], replacing the current list's source. */
    open fun onFilterApplied(fragment: FilterModuleFragment, dataSource: DataSource2) = reloadList(dataSource)

    /** The applied filter module closes and the list shows its data source. */
    override fun onApply(filterModuleFragment: FilterModuleFragment, dataSource: DataSource2) {
        if (!childFragmentManager.isStateSaved) childFragmentManager.popBackStack(TAG_FILTER_MODULE, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        onFilterApplied(filterModuleFragment, dataSource)
    }

    open fun onDialogDismissed(dialog: KnowledgePageSliderDialogFragment) {}

    override fun onOpenRequested(fragment: KnowledgePageSliderDialogFragment) = DialogResultListener(this).onOpenRequested(fragment)

    override fun onCloseRequested(fragment: KnowledgePageSliderDialogFragment) = onDialogDismissed(fragment)

    open fun setToolbarSubtitle(subTitle: String?) = setToolbarSubtitle2(subTitle)

    companion object {
        const val ARG_TITLE = "title"
        const val ARG_RESTORE_LOCATION = "restore_location"
        const val ARG_LAST_INDEX = "last_index"
        const val ARG_VIEW_TYPES = "navigation_view_items"
        const val ARG_FULL_TEXT_SEARCH_MODE = "full_text_search_mode"
        const val ARG_MY_PAGE_ACTION = "my_page_action"
        private const val ARG_DATA_SOURCE = "ooi_data_source"
        private const val TAG_LIST = "ooi_list_fragment"
        private const val TAG_SECOND_LIST = "ooi_list_second_fragment"
        private const val TAG_FILTER_PANEL = "filter_panel_fragment"
        private const val TAG_FILTER_MODULE = "filter_module_fragment"
        private const val TAG_CLUSTER_SHEET = "cluster_map_snippet_bottom_sheet"
        private const val DEFAULT_MARKER_LIMIT = 250

        @JvmStatic
        fun putViewTypes(bundle: Bundle, key: String, types: Collection<ViewType>) {
            bundle.putStringArrayList(key, ArrayList(types.map { it.name }))
        }

        @JvmStatic
        fun getViewTypes(bundle: Bundle?, key: String): List<ViewType> =
            bundle?.getStringArrayList(key)?.mapNotNull { name -> ViewType.values().firstOrNull { it.name == name } }.orEmpty()

        @JvmStatic
        fun createArgumentsFull(
            title: String?, restoreLocation: Boolean, lastIndex: Int, viewTypes: Array<ViewType>?,
            builder: SnippetListFragment.Builder?, fullTextSearchMode: Boolean, myPageAction: MyPageAction?,
        ): Bundle = (builder?.buildArguments() ?: Bundle()).apply {
            putString(ARG_TITLE, title)
            putBoolean(ARG_RESTORE_LOCATION, restoreLocation)
            putInt(ARG_LAST_INDEX, lastIndex)
            viewTypes?.let { putViewTypes(this, ARG_VIEW_TYPES, it.toList()) }
            putBoolean(ARG_FULL_TEXT_SEARCH_MODE, fullTextSearchMode)
            myPageAction?.let { putString(ARG_MY_PAGE_ACTION, it.name) }
        }

        @JvmStatic
        fun createArguments(title: String?, restoreLocation: Boolean, lastIndex: Int, viewTypes: Array<ViewType>?, builder: SnippetListFragment.Builder?): Bundle =
            createArgumentsFull(title, restoreLocation, lastIndex, viewTypes, builder, false, null)

        @JvmStatic
        fun createWithViewTypes(title: String?, restoreLocation: Boolean, lastIndex: Int, viewTypes: Array<ViewType>?, builder: SnippetListFragment.Builder?) =
            MapListDestination().apply { arguments = createArguments(title, restoreLocation, lastIndex, viewTypes, builder) }

        @JvmStatic
        fun newInstance(title: String?, restoreLocation: Boolean, viewTypes: Array<ViewType>?, builder: SnippetListFragment.Builder?) =
            createWithViewTypes(title, restoreLocation, 0, viewTypes, builder)

        @JvmStatic
        fun create(title: String?, restoreLocation: Boolean, viewTypes: Array<ViewType>?, builder: SnippetListFragment.Builder?) =
            newInstance(title, restoreLocation, viewTypes, builder)

        @JvmStatic
        fun create(title: String?, builder: SnippetListFragment.Builder?) = newInstance(title, false, null, builder)

        @JvmStatic
        fun createForSnippets(title: String?, builder: SnippetListFragment.Builder?) =
            newInstance(title, false, arrayOf(ViewType.LIST), builder)
    }
}

/** How far below the top of [page] the bottom of [view], a view inside it, lies (the page lies over the map, top to top). */
internal fun bottomWithin(view: View, page: View): Int {
    val at = IntArray(2).also { view.getLocationInWindow(it) }[1] + view.height
    return at - IntArray(2).also { page.getLocationInWindow(it) }[1]
}
