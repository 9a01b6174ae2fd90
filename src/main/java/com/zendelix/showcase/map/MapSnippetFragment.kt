/*
 * Shows a horizontal snippet list under a map and keeps a single selected snippet in step between
 * that list and the map. Data arrives through setData, which either refreshes the existing child
 * list in place when the ids are unchanged or builds a new SnippetListFragment child. The child's
 * callbacks then move selectedSnippet and forward events to the delegated listeners. Each map
 * change goes through Listener.withMapInteraction, and the companion helpers re-check that their
 * snippet is still selectedSnippet, so late loads and map callbacks are dropped. pendingPosition
 * holds the camera captured on first selection, which clearSelection may animate back to.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.gozo.R
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.RecyclerConfig
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.map.MapBoxFragment.MapInteraction
import app.gallery2.SnippetListFragment
import app.gallery2.SnippetListFragment.DataLoadedListener
import app.gallery2.SnippetListFragment.OnCurrentItemChangedListener
import app.gallery2.SnippetListFragment.OnItemClickListener
import transitions.ImageUrls.SharedElementProvider
import app.models.PagedResult
import app.ui.fragments.SnippetFactory
import app.viewmodel.PelvaNixViewModel
import app.display.ScreenSize
import app.display.DimensionUtils.dpToPixelSize
import app.display.DimensionUtils.dpToPixels
import app.binding.LayoutHolder
import mapping.needsDetailedLoad
import app.extensions.canExecuteTransaction
import app.extensions.isOtherOfType
import kotlin.math.roundToInt

/**
 * Hosts a horizontal snippet list and keeps the snippet selection on the map in sync
 * through the [MapSnippetFragment.Listener].
 *
 * @see MapBoxFragment
 */
class MapSnippetFragment : BaseFragment(), OnCurrentItemChangedListener,
    OnItemClickListener, DataLoadedListener, SharedElementProvider {

    /**
     * Contract with the host that owns the map; this fragment keeps no map reference and asks for
     * a MapInteraction each time through withMapInteraction.
     */
    interface Listener {

        /**
         * Get the map of this fragment for update.
         */
        fun withMapInteraction(listener: ResultListener<MapInteraction>)

        /**
         * Called when another snippet becomes the selected one.
         */
        fun onSnippetChanged(fragment: MapSnippetFragment, snippet: OoiSnippet)

        /**
         * Optional callback, called when a snippet gets selected while no snippet was selected before.
         */
        fun onSnippetShown(fragment: MapSnippetFragment, snippet: OoiSnippet) {
        }

        /**
         * Optional callback, called with the previously selected snippet when the selection is cleared.
         *
         * @param closedByTap whether the selection was cleared by a tap
         */
        fun onSnippetDismissed(
            fragment: MapSnippetFragment,
            snippet: OoiSnippet,
            closedByTap: Boolean
        ) {
        }
    }

    /**
     * Receives item clicks that onItemClick does not consume for selection mode.
     */
    @BaseFragment.Delegation
    private var fragmentListener: OnItemClickListener? = null

    /**
     * Gets every onDataLoaded call forwarded before this fragment reacts to the page.
     */
    @BaseFragment.Delegation
    private var pagerListener: DataLoadedListener? = null

    /**
     * Every use is a null-safe call, so with no listener both map updates and selection callbacks
     * are skipped.
     */
    @BaseFragment.Delegation
    private var mapListener: MapSnippetFragment.Listener? = null

    /**
     * Assigned in onCreate; drives snippet observation and the detailed and PelvaNix loads in
     * loadSnippetDetails.
     */
    private var viewModel: PelvaNixViewModel? = null

    /**
     * Null until the first setData call that passes its guards, because oldIds is then null and
     * never equals the new id list.
     */
    private var contentFragment: SnippetListFragment? = null

    /**
     * The reference every stale-result guard compares ids against; only this fragment writes it.
     */
    var selectedSnippet: OoiSnippet? = null
        private set

    /**
     * Map center and zoom captured when a selection starts from none; read and cleared once by
     * clearSelection.
     */
    private var pendingPosition: Pair<LatLng, Double>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the snippet is restored; pendingPosition is not saved, so after recreation clearing
        // a selection does not move the camera.
        this.selectedSnippet = if (savedInstanceState != null) {
            BundleUtils.getOoiSnippet(savedInstanceState, VISIBLE_SNIPPET)
        } else {
            null
        }

        // Scoped to this fragment's ViewModelStore.
        this.viewModel = ViewModelProvider(this).get(PelvaNixViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return LayoutHolder.inflate(R.layout.fragment_map_snippet, inflater, container).view
    }

    /**
     * Keeps the child list's visibility matching this fragment's, and hiding also drops the
     * selection as a non-tap clear.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        val fragment = contentFragment
        // When canExecuteTransaction reports false, neither the visibility change nor the clearing
        // happens.
        if (fragment != null && canExecuteTransaction()) {
            if (hidden) {
                childFragmentManager.beginTransaction().hide(fragment).commit()

                clearSelection(false)
            } else {
                childFragmentManager.beginTransaction().show(fragment).commit()
            }
        }
    }

    /**
     * Forwards the page first, then, for a non-empty page, scrolls to the selection and hands the
     * whole accumulated list (allElements) to the map's snippet updater; an empty page leaves the
     * map untouched.
     */
    override fun onDataLoaded(fragment: SnippetListFragment, pagerData: PagedResult<OoiSnippet>) {
        pagerListener?.onDataLoaded(fragment, pagerData)
        val list = pagerData.allElements
        if (list.isNotEmpty()) {
            refreshSelectedSnippet(list)
            mapListener?.withMapInteraction { showSnippetList(list, it) }
        }
    }

    /**
     * Hidden at creation means no selection is kept; otherwise a restored selection reloads its
     * details with no previous id and without zooming.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (isHidden) {
            clearSelection(false)
        } else {
            // Reaches loadSnippetDetails only after the selection was restored in onCreate.
            if (selectedSnippet != null) {
                // restore state
                loadSnippetDetails(null, false)
            }
        }
    }

    /**
     * The key is written only while a selection exists.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (selectedSnippet != null) {
            BundleUtils.put(outState, VISIBLE_SNIPPET, selectedSnippet)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        // Clears only when the fragment is being removed, not on an ordinary stop.
        if (isRemoving) {
            clearSelection(false)
        }
    }

    /**
     * Ignores calls with no context, a null list or when transactions can't run. Otherwise it
     * takes one of two paths: if the ids match the current items it updates in place, else it
     * rebuilds the child list.
     */
    fun setData(data: List<OoiSnippet>?) {
        if (context == null || !canExecuteTransaction() || data == null) {
            return
        }

        // Compared as ordered lists: old [a, b] with new [a, b] updates in place, while new [b, a]
        // or [a] rebuilds.
        val oldIds = contentFragment?.items?.map { it.id }

        val newIds = data.map { it.id }

        if (oldIds == newIds) {
            val fragment = contentFragment
            fragment?.setItems(data)

            // Fresh instance of the selected snippet from the new data, matched by id.
            val currentSnippet = data.firstOrNull { it.id == selectedSnippet?.id }


            // Details reload when the fresh instance now needs a detailed load that the old one
            // did not, or when it is a buddy beacon, which is reloaded on every refresh; a null
            // selection yields false.
            val needsUpdateDetails = currentSnippet != null &&
                    ((currentSnippet.needsDetailedLoad() && selectedSnippet?.needsDetailedLoad() != true)
                            ||
                            currentSnippet.isOtherOfType(OtherSnippetData.Type.BUDDY_BEACON))

            // A selection missing from the new data is kept rather than cleared.
            selectedSnippet = currentSnippet ?: selectedSnippet

            val snippet = selectedSnippet
            // Without a reload the map only gets the preview of the current selection.
            if (needsUpdateDetails) {
                if (snippet != null) {
                    loadSnippetDetails(null, false)
                }
            } else if (snippet != null) {
                mapListener?.withMapInteraction {
                    showSnippet(snippet, it)
                }
            }

            return
        }

        // Uses the laid-out view width, falling back to the screen width before the first layout.
        val width = view?.takeIf { it.width != 0 }?.let {
            it.width
        } ?: ScreenSize.from(requireContext()).width

        // minPadding is the upper bound for padding: at 1080 px wide and density 3, 1080 − 1125 is
        // negative, so it becomes 135 px (45 dp) and 1080 / 4.5 = 240 is cut to 135.
        val marginRightAndLeft = dpToPixels(requireContext(), 375f)
        val minPadding =
            kotlin.math.max(width - marginRightAndLeft, dpToPixels(requireContext(), 45f))

        // A single item gets no trailing padding, so it fills the width.
        var padding = if (data.size > 1) {
            width.toFloat() / 4.5f
        } else {
            0f
        }

        if (padding > minPadding) {
            padding = minPadding
        }

        val mode = if (ViewLayoutUtils.isLandscape(requireContext())) {
            1
        } else {
            2
        }

        // Starts from this fragment's own arguments, which newInstance filled from the caller's
        // builder, then overrides the layout settings.
        val builder = SnippetListFragment.newBuilderFrom(arguments)
            .setMode(mode)
            .setRecyclerViewPaddingSides(0, 0, padding.roundToInt(), 0)
            .setBackgroundColor(R.color.oa_gray_background)
            .setItemBackgroundColor(R.color.oa_white)
            .setDividerConfiguration(
                RecyclerConfig.newBuilder()
                    .setSpacing(8)
                    .setBottomPadding(8)
                    .setTopPadding(0)
                    .setShowDivider(true)
                    .setFullWidth(true)
                    .build()
            )


        // One OTHER-type snippet anywhere in the data removes the action menus for the whole list.
        if (data.isNotEmpty()) {
            val containsOtherSnippet = data.any { it.type == OoiType.OTHER }
            if (containsOtherSnippet) {
                builder.clearActionMenus()
            }
        }
        builder.setShowAudioGuide(true)

        // A new child is built on every id change, and replace() below drops the previous one.
        contentFragment = builder.build()

        // commit() is asynchronous, so enabling the highlight waits until the new child reaches
        // CREATED.
        contentFragment?.lifecycleScope?.launchWhenCreated {
            contentFragment?.setHighlightEnabled(true)
        }

        contentFragment?.let {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, it)
                .commit()
        }

        contentFragment?.setItems(data)
        // Scrolls only when the selection is equal to one of the new items.
        refreshSelectedSnippet(data)
    }

    /**
     * Returns an empty list while no child list exists.
     */
    override fun getSharedElements(vararg extras: Any?): List<androidx.core.util.Pair<View, String>> {
        return contentFragment?.getSharedElements(*extras) ?: ArrayList()
    }

    /**
     * Runs when the list settles on an item. Previous A and next B notify onSnippetChanged,
     * highlight B and load B's details with A's id so A's detailed target is removed, then zoom.
     * Previous null (or equal to the next item) just loads details without zooming or notifying;
     * onSnippetShown is not called here.
     */
    override fun onCurrentItemChanged(
        fragment: SnippetListFragment,
        snippet: OoiSnippet,
        index: Int
    ) {
        val previousSnippet = selectedSnippet
        val nextSnippet = snippet
        val snippetChanged = previousSnippet != null && previousSnippet != nextSnippet

        val changedFrom = if (snippetChanged) {
            previousSnippet
        } else {
            null
        }

        selectedSnippet = nextSnippet

        if (snippetChanged) {
            mapListener?.onSnippetChanged(this@MapSnippetFragment, snippet)
            val fragment = contentFragment
            fragment?.setHighlightedItem(snippet, false)
        }

        loadSnippetDetails(changedFrom?.id, snippetChanged)
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // In selection mode, tapping an unselected item selects it instead of opening it; other
        // taps are forwarded.
        if (fragment.isSelectionMode() && !fragment.isSnippetSelected(snippet)) {
            fragment.toggleSnippetSelection(snippet)
            return
        }
        fragmentListener?.onItemClick(fragment, snippet)
    }

    /**
     * Entry point for dismissing by a tap, which never restores the saved camera position.
     */
    public fun clearSelectionByTap() {
        clearSelection(true)
    }

    /**
     * Does nothing without a context or after the state is saved, so the selection then survives.
     * Otherwise it clears the selection and stops observing it. It then resets the map, removes
     * the previous snippet's detailed target and path, and notifies onSnippetDismissed only if
     * something was selected.
     */
    fun clearSelection(byTap: Boolean) {
        if (context == null || isStateSaved) {
            return
        }

        val previousId = selectedSnippet?.id
        val previousSnippet = selectedSnippet
        selectedSnippet = null

        // Null counterpart of the observeSnippet(selected) call in loadSnippetDetails.
        viewModel?.observeSnippet(safeViewLifecycleOwner, null)

        val position = pendingPosition
        // Consumed even on a tap clear, so a later non-tap clear cannot fly back to an outdated
        // position.
        pendingPosition = null
        val cameraPosition = if (!byTap && position != null) {
            CameraPosition.Builder().target(position.first).zoom(position.second)
                .build()
        } else {
            null
        }

        mapListener?.withMapInteraction { applyMapState(previousId, cameraPosition, it) }
        if (previousSnippet != null) {
            mapListener?.onSnippetDismissed(this@MapSnippetFragment, previousSnippet, byTap)
        }
    }

    /**
     * Opens the cluster bottom sheet with the ids of the given snippets under a fixed tag.
     */
    fun clusterSheet(snippets: List<OoiSnippet>) {
        showDialog(
            ClusterSnippetBottomSheet.newInstance(
                requireContext(),
                CollectionUtils.asIdList(snippets)
            ), CLUSTER_BOTTOM_SHEET_TAG
        )
    }

    fun selectSnippet(snippet: OoiSnippet, zoomToBounds: Boolean): Boolean {
        return selectSnippetInternal(snippet, zoomToBounds)
    }

    /**
     * Returns false, changing nothing, when the snippet's id is not among the list items. Segment
     * points are exempt and are selected even when absent from the list.
     */
    fun selectSnippetInternal(snippet: OoiSnippet, zoomToBounds: Boolean): Boolean {
        val alwaysShow = snippet.isOtherOfType(OtherSnippetData.Type.SEGMENT_POINT)
        val contentSnippet = contentFragment?.items
            ?.find { it.id == snippet.id }

        if (!alwaysShow && contentSnippet == null) {
            return false
        }

        // First selection saves the camera and calls onSnippetShown; any later one calls
        // onSnippetChanged, even for the same snippet.
        val needsListAwareAnimations = selectedSnippet == null
        val previousId = selectedSnippet?.id

        // Must be set before updateSelection, because loadSnippetDetails reads the field.
        selectedSnippet = snippet
        updateSelection(previousId, zoomToBounds)

        if (needsListAwareAnimations) {
            mapListener?.withMapInteraction { saveMapPosition(this@MapSnippetFragment, it) }
            mapListener?.onSnippetShown(this@MapSnippetFragment, snippet)
            contentFragment?.setHighlightedItem(snippet, false)
        } else {
            mapListener?.onSnippetChanged(this@MapSnippetFragment, snippet)
            contentFragment?.setHighlightedItem(snippet, false)
        }


        return true
    }

    /**
     * Scrolls the list to the selection with item snapping switched off around the scroll, then
     * loads its details.
     */
    private fun updateSelection(idOfPrevious: String?, zoomToBounds: Boolean) {
        val selectedSnippet = selectedSnippet

        selectedSnippet?.also {
            contentFragment?.setItemSnapping(false)
            contentFragment?.scrollToItem(it)
            contentFragment?.setItemSnapping(true)
        }

        loadSnippetDetails(idOfPrevious, zoomToBounds)
    }


    /**
     * Returns at once with no selection. Detailed snippets are loaded and drawn when the result
     * arrives. Buddy beacons are shown at once and then redrawn on each PelvaNix update, and
     * everything else is shown directly. Observers use safeViewLifecycleOwner, so they stop with
     * the view.
     */
    private fun loadSnippetDetails(idOfPrevious: String?, zoomToBounds: Boolean) {
        val selected = selectedSnippet ?: return
        viewModel?.observeSnippet(safeViewLifecycleOwner, selected)

        if (selected.needsDetailedLoad()) {

            // The helper drops the result if another snippet was selected meanwhile.
            viewModel?.loadOoi(selected.id, selected.type)?.observe(safeViewLifecycleOwner) {
                onDetailedSnippetLoaded(this, selected, zoomToBounds, idOfPrevious, it)
            }
        } else if (selected.isOtherOfType(OtherSnippetData.Type.BUDDY_BEACON)) {
            // first, show selected snippet
            showDetails(selected, zoomToBounds)

            // Both safe casts yield null for other data, in which case no PelvaNix observation
            // starts.
            val selectedScout = (selected as? OtherSnippet)?.data

            val buddySnippet = selectedScout as? PelvaNixSnippetData


            val id = buddySnippet?.pelvaNix?.id
            val buddyId = buddySnippet?.pelvaNix?.message?.buddy?.id


            // Observation starts only when both the PelvaNix id and its buddy id are present.
            if (id != null && buddyId != null && buddySnippet != null) {
                viewModel?.observePelvaNix(id, buddyId)
                    ?.observe(safeViewLifecycleOwner) {
                        onPelvaNixLoaded(
                            this,
                            zoomToBounds,
                            selected,
                            idOfPrevious,
                            buddySnippet,
                            it
                        )
                    }
            }

        } else {
            showDetails(selected, zoomToBounds)
        }
    }

    /**
     * Routes through refreshSnippet, which skips the work if the selection moved on before the map
     * was available.
     */
    private fun showDetails(selected: OoiSnippet, zoomToBounds: Boolean) {
        mapListener?.withMapInteraction {
            refreshSnippet(selected, this, zoomToBounds, it)
        }
    }

    /**
     * Matches by equality, not by id, so a changed instance with the same id gets no scroll.
     */
    private fun refreshSelectedSnippet(data: List<OoiSnippet>) {
        val snippet = selectedSnippet
        if (snippet != null && data.contains(snippet)) {
            contentFragment?.setItemSnapping(false)
            contentFragment?.scrollToItem(snippet)
            contentFragment?.setItemSnapping(true)
        }
    }

    companion object {

        /**
         * Bundle key for the selected snippet across recreation.
         */
        private const val VISIBLE_SNIPPET = "visible_snippet"
        private const val CLUSTER_BOTTOM_SHEET_TAG = "cluster_map_snippet_bottom_sheet"


        /**
         * Returns 0 without a context, otherwise 95 dp in landscape and 130 dp in portrait; at
         * density 2 that is 190 px or 260 px.
         */
        @JvmStatic
        fun getPeekHeight(context: Context?): Int {
            if (context == null) {
                return 0
            }

            val isLandscape =
                context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

            return if (isLandscape) {
                dpToPixelSize(context, 95f)
            } else {
                dpToPixelSize(context, 130f)
            }
        }

        /**
         * Creates a fragment with the arguments of the given snippet list builder.
         */
        @JvmStatic
        fun newInstance(
            builder: SnippetListFragment.Builder
        ): MapSnippetFragment {
            val bottomSheetFragment = MapSnippetFragment()
            // setData later rebuilds its list builder from these arguments via newBuilderFrom.
            bottomSheetFragment.arguments = builder.buildArguments()
            return bottomSheetFragment

        }

        /**
         * Resets the map, removes the previous snippet's detailed target and path, then animates
         * to the saved camera when one was passed.
         */
        private fun applyMapState(
            previousId: String?,
            cameraPosition: CameraPosition?,
            mapInteraction: MapBoxFragment.MapInteraction
        ) {

            mapInteraction.reset()

            if (previousId != null) {
                val snippetUpdater = mapInteraction.snippetUpdater.removeDetailedTarget(previousId).removeSnippetPath(previousId)
                mapInteraction.applySnippetChanges(snippetUpdater)
            }
            if (cameraPosition != null) {
                mapInteraction.animateCameraTo(cameraPosition)
            }
        }

        private fun showSnippetList(
            snippetList: List<OoiSnippet>,
            mapInteraction: MapBoxFragment.MapInteraction
        ) {

            // Passes the whole list to the map's snippet updater as targets in one
            // applySnippetChanges call.
            val snippetUpdater =
                mapInteraction.snippetUpdater.retainSnippetTargets().addSnippetTargets(snippetList)

            mapInteraction.applySnippetChanges(snippetUpdater)
        }

        private fun showSnippet(
            snippet: OoiSnippet,
            it: MapBoxFragment.MapInteraction
        ) {
            it.showSnippetPreview(snippet)
        }

        private fun saveMapPosition(
            content: MapSnippetFragment,
            it: MapBoxFragment.MapInteraction
        ) {
            // Written on the fragment so clearSelection can restore this view later.
            content.pendingPosition = Pair(it.center, it.zoom)
        }

        /**
         * Stale guard first. With zoom, the map fits the snippet and the preview and highlight
         * follow in the fit callback; without it they happen at once.
         */
        private fun refreshSnippet(
            selected: OoiSnippet,
            content: MapSnippetFragment,
            zoomToBounds: Boolean,
            it: MapBoxFragment.MapInteraction
        ) {
            if (selected.id != content.selectedSnippet?.id) {
                return
            }

            if (zoomToBounds) {
                it.fitToSnippetDefaultZoom(selected, true) { map, dragged ->
                    showSnippetAndSync(
                        selected, content, map, dragged
                    )
                }
            } else {
                it.showSnippetPreview(selected)
                content.contentFragment?.setHighlightedItem(selected, false)
            }
        }

        /**
         * A null detail falls back to the plain snippet view. Otherwise, if the snippet is still
         * selected, it swaps the previous detailed target for the new one. It then zooms or
         * previews like refreshSnippet.
         */
        private fun onDetailedSnippetLoaded(
            content: MapSnippetFragment,
            selected: OoiSnippet,
            zoomToBounds: Boolean,
            idOfPrevious: String?,
            detailed: OoiDetailed?
        ) {
            if (detailed == null) {
                content.showDetails(selected, zoomToBounds)
                return
            }

            content.mapListener?.withMapInteraction {
                val detailedSnippet = content.selectedSnippet ?: return@withMapInteraction
                if (selected.id != detailedSnippet.id) {
                    return@withMapInteraction
                }

                val snippetUpdater = it.snippetUpdater
                if (idOfPrevious != null) {
                    snippetUpdater.removeDetailedTarget(idOfPrevious).removeSnippetPath(idOfPrevious)
                }

                it.applySnippetChanges(snippetUpdater.addDetailedTarget(detailed))

                if (zoomToBounds) {
                    it.fitToDetailedDefaultZoom(detailed, true) { map, dragged ->
                        showSnippetOnMap(
                            detailedSnippet, content, map, dragged
                        )
                    }
                } else {
                    it.showSnippetPreview(detailedSnippet)
                    content.contentFragment?.setHighlightedItem(detailedSnippet, false)
                }
            }
        }

        /**
         * Ignores dragged; shows the preview and highlights the list item.
         */
        private fun showSnippetOnMap(
            detailedSnippet: OoiSnippet,
            content: MapSnippetFragment,
            map: MapInteraction,
            dragged: Boolean
        ) {
            map.showSnippetPreview(detailedSnippet)
            content.contentFragment?.setHighlightedItem(detailedSnippet, false)
        }

        /**
         * A null message shows the current selection plainly; otherwise the map gets a snippet
         * rebuilt from the updated message.
         */
        private fun onPelvaNixLoaded(
            content: MapSnippetFragment,
            zoomToBounds: Boolean,
            selected: OoiSnippet,
            idOfPrevious: String?,
            buddySnippet: PelvaNixSnippetData,
            updatedPelvaNix: PelvaNixMessage?
        ) {
            if (updatedPelvaNix == null) {
                content.mapListener?.withMapInteraction {
                    showSelectedSnippet(content, zoomToBounds, it)
                }

            } else {
                content.mapListener?.withMapInteraction {
                    showPelvaNixSnippet(
                        content,
                        selected,
                        idOfPrevious,
                        buddySnippet,
                        updatedPelvaNix,
                        zoomToBounds,
                        it
                    )
                }
            }
        }

        /**
         * Uses the current selection, not the loaded one; the map interaction argument is not
         * used.
         */
        private fun showSelectedSnippet(
            content: MapSnippetFragment,
            zoomToBounds: Boolean,
            it: MapInteraction
        ) {
            val selectedSnippet = content.selectedSnippet
            if (selectedSnippet == null) {
                return
            }
            content.showDetails(selectedSnippet, zoomToBounds)
        }

        /**
         * Rebuilds the buddy snippet from its PelvaNix with the updated message and adds it with
         * its path after dropping the previous target. The cast holds because buddySnippet could
         * only be extracted from an OtherSnippet.
         */
        private fun showPelvaNixSnippet(
            content: MapSnippetFragment,
            selected: OoiSnippet,
            idOfPrevious: String?,
            buddySnippet: PelvaNixSnippetData,
            updatedPelvaNix: PelvaNixMessage,
            zoomToBounds: Boolean,
            mapInteraction: MapInteraction
        ) {
            val detailedSnippet = content.selectedSnippet

            if (detailedSnippet == null) {
                return
            }
            if ((selected as OtherSnippet).id != detailedSnippet.id) {
                return
            }

            val snippetUpdater = mapInteraction.snippetUpdater
            if (idOfPrevious != null) {
                snippetUpdater.removeDetailedTarget(idOfPrevious).removeSnippetPath(idOfPrevious)
            }
            val updatedSnippet =
                SnippetFactory.pelvaNixSnippet(
                    buddySnippet.pelvaNix.newBuilder()
                        .message(updatedPelvaNix)
                        .build()
                )
            mapInteraction.applySnippetChanges(
                snippetUpdater.addSnippetTarget(updatedSnippet).addSnippetPath(updatedSnippet)
            )

            content.showDetails(detailedSnippet, zoomToBounds)

        }

        /**
         * Ignores dragged; shows the preview and keeps the list highlight on the same snippet.
         */
        private fun showSnippetAndSync(
            snippet: OoiSnippet,
            content: MapSnippetFragment,
            map: MapInteraction,
            dragged: Boolean
        ) {
            map.showSnippetPreview(snippet)
            content.contentFragment?.setHighlightedItem(snippet, false)
        }
    }
}
