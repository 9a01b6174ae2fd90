/*
 * Keeps a map screen's overlays (a horizontal snippet sheet, elevation profile, filter bar, status
 * banner and spot-height banner) in step with map gestures and a fragment-scoped view model. Map
 * callbacks update the view model. Its selection, map-state and camera LiveData are observed in
 * onActivityCreated and turned back into snippet-updater changes or camera moves through
 * withMapInteraction. The snippet sheet is a child MapSnippetFragment added hidden in
 * onViewCreated and shown with a back-stack entry. snippetShown tracks whether it is shown, feeds
 * the UI spec and navigation-bar decision, and is carried across recreation through the
 * saved-state bundle. Subclasses opt into keeping the camera in an activity-scoped view model by
 * overriding shouldPersistCamera.
 */
package app.fragments

import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.parcelable.stubs.OoiSnippetWrapper
import com.zendelix.showcase.pelvanix.PelvaNixDialogs
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.framework.views.RecommendedFilterBarView
import com.zendelix.showcase.map.ClusterSnippetBottomSheet
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapSnippetFragment
import com.zendelix.showcase.map.MapSpotHeightsBannerView
import com.zendelix.showcase.map.MapStatusBannerView
import com.zendelix.showcase.trackrecorder.TrackRecorderPreferences
import app.access.UserAccessGate.whenProUser
import app.access.UserAccessGate.whenUserLoaded
import pelvanix.ui.PelvaNixFragment
import dialog.AlertDialogFragment
import app.gallery.ImageViewerFragment
import app.avalanche.GettingThereFragment
import helpers.BackStackHelper
import app.ui.fragments.VibrationHelper
import app.action2.KnowledgePageSliderDialogFragment
import app.action2.DialogResultListener
import app.gallery2.SnippetListFragment
import app.map2.MapConfig
import app.maplayers.MapLayersFragment
import app.evlanor.MapLocationStatus
import mapui.UiSpec
import app.menu.Navigator
import app.viewmodel.UiState
import app.support.PurchaseSettings
import util.isAlive
import app.extensions.isOtherOfType
import app.extensions.observeWithDelay
import app.extensions.toApiLocation
import app.extensions.toBoundingBox
import app.viewmodel.CameraPositionViewModel
import viewmodel.MapModuleViewModel
import app.viewmodel.UserViewModel2
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch

open class MapModuleFragment : MapContainerFragment(),
    MapSnippetFragment.Listener,
    MapFragment.MapFragmentListener,
    SnippetListFragment.OnItemClickListener,
    AlertDialogFragment.ButtonListener,
    MapStatusBannerView.Listener,
    KnowledgePageSliderDialogFragment.SliderListener
{

    // Scoped to this fragment, so selection and map state are dropped with it, while
    // sharedViewModel is scoped to the activity and keeps stored camera positions across fragment
    // instances.
    val mapModuleViewModel: MapModuleViewModel by viewModels()
    val sharedViewModel: CameraPositionViewModel by activityViewModels()

    // Stays null when the layout has no map_snippets_fragment_container; every sheet operation
    // below is null-safe and then does nothing.
    private var snippetFragment: MapSnippetFragment? = null
    // Set in onSnippetShown and cleared in onSnippetDismissed. It is restored in onCreate from the
    // "map_snippet_shown" key that onSaveInstanceState writes.
    var snippetShown = false
        private set
    var snippetContainer: View? = null
        private set
    var elevationProfileView: OoiElevationProfileView? = null
        private set
    var recommendationsFilterBar: RecommendedFilterBarView? = null
        private set
    var featureStatusView: MapStatusBannerView? = null
        private set
    var spotHeightView: MapSpotHeightsBannerView? = null
        private set
    // Records that onSnippetInfoView hid a visible status banner, so hideSpotHeights shows the
    // banner again only in that case and not when it was already hidden for other reasons.
    private var statusBannerHidden = false
    // Held so onDestroyView removes exactly the listener that onViewCreated added; a recreated
    // view reuses it instead of building a second one.
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null

    // Key for storing and reading the camera position in sharedViewModel, so each subclass gets
    // its own slot by default.
    open val simpleClassName: String
        get() = javaClass.simpleName
    val selectedSnippet: OoiSnippet?
        get() = snippetFragment?.selectedSnippet
    // Passed to the snippet updater as its version on every selection update; -1 unless a subclass
    // overrides it.
    open val selectedIndex: Int
        get() = -1
    // Delay handed to observeWithDelay for selection-state updates; map-state updates use a fixed
    // 1000 ms instead.
    open val updateDelayMillis: Long
        get() = 250L

    companion object {}

    override fun onSegmentTapped(fragment: MapFragment, segment: Segment, point: LatLng) {
    }

    override fun onSegmentLongPressed(fragment: MapFragment, segment: Segment, point: LatLng) {
    }

    override fun onMarkerInfoView(fragment: MapFragment, markerKey: String, marker: Marker): View? {
        return null
    }

    override fun onMarkerTapped(fragment: MapFragment, markerKey: String, marker: Marker) {
    }

    override fun onMarkerSelected(fragment: MapFragment, markerKey: String, marker: Marker) {
    }

    override fun onMarkerDeselected(fragment: MapFragment, markerKey: String, marker: Marker) {
    }

    override fun onStyleChanged(fragment: MapFragment, selectedMap: MapConfig) {
        // Goes through applyMapStyle so the style hook is skipped while the fragment is detached,
        // has saved state or has no view.
        applyMapStyle(selectedMap.usesHybridStyle(requireContext()))
    }

    override fun onMapClickConsumed(fragment: MapFragment, point: LatLng): Boolean {
        // Returning true reports the click as handled, after the route planner has had its chance
        // to act on the point.
        openRoutePlanner(point)
        return true
    }

    override fun onLocationStateChanged(fragment: MapFragment, trackingMode: MapLocationStatus) {
    }

    override fun onLocationChanged(fragment: MapFragment, location: Location) {
        // The pro flag comes from the user access check; fromUserLocation = true marks this move
        // as following the device location, unlike the move in openRoutePlanner.
        whenProUser(this) { isProUser ->
            mapModuleViewModel.moveCamera(location.toApiLocation(), fromUserLocation = true, isProUser = isProUser)
        }
    }

    override fun onMapEvent(fragment: MapFragment, action: MapFragment.MapEvent) {
        // Map events can arrive while the fragment is going away; touching views then is skipped.
        if (!isAlive) {
            return
        }

        if (action == MapFragment.MapEvent.FULLSCREEN_ENABLED) {
            // On entering fullscreen, the profile is hidden only while a MapLayersFragment dialog
            // is present. Alpha 0 marks a view as hidden by this code, so the disable branch knows
            // what to bring back.
            if (elevationProfileView?.visibility == View.VISIBLE &&
                hasDialog(MapLayersFragment::class.java.name)) {
                elevationProfileView?.alpha = 0f
                elevationProfileView?.visibility = View.GONE
            }

            // The banner stays visible in fullscreen while the track recorder reports navigation.
            if (featureStatusView?.visibility == View.VISIBLE &&
                !fragment.isNavigating()) {
                featureStatusView?.alpha = 0f
                featureStatusView?.visibility = View.GONE
            }
        } else if (action == MapFragment.MapEvent.FULLSCREEN_DISABLED) {
            // Only views whose alpha is 0, those hidden by the branch above or by onResume, are
            // restored. A banner hidden by the user observer keeps its alpha and stays GONE.
            if (elevationProfileView?.alpha == 0f) {
                elevationProfileView?.alpha = 1f
                elevationProfileView?.visibility = View.VISIBLE
            }

            if (featureStatusView?.alpha == 0f) {
                featureStatusView?.alpha = 1f
                featureStatusView?.visibility = View.VISIBLE
            }

            updateContainerViewPadding()
        }

        // A disabled banner is ignored by showStatusBanner, so while navigating it can no longer
        // be shown or hidden from there.
        featureStatusView?.isEnabled = !fragment.isNavigating()
    }

    override fun onSnippetInfoClick(fragment: MapFragment, snippet: OoiSnippet) {
        handleGeoJsonMarkerClick(fragment, snippet)
    }

    override fun onSnippetSelected(fragment: MapFragment, snippet: OoiSnippet) {
    }

    override fun onSnippetDetailsRequested(fragment: MapFragment, snippet: OoiSnippet) {
    }

    override fun onSnippetDeselected(fragment: MapFragment, snippet: OoiSnippet?) {
        // Clears the spot-height banner, the sheet's selection and the view model's map selection
        // together, so none of them keeps pointing at the deselected snippet.
        hideSpotHeights()
        snippetFragment?.clearSelectionByTap()
        mapModuleViewModel.clearSelectionFromMap()
    }

    override fun onSnippetTapped(fragment: MapFragment, snippet: OoiSnippet, from: LatLng): Boolean {
        return true
    }

    override fun onSnippetDragged(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {
        // Rebinds the spot-height banner to the drag target so the heights follow the dragged
        // point.
        spotHeightView?.bind(fragment, to.toApiLocation())
    }

    override fun onSnippetRangeSelected(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {
        // Plans from the end point of the range.
        openRoutePlanner(to)
    }

    override fun onMapClusterClick(fragment: MapFragment, point: LatLng, snippets: List<OoiSnippet>) {
        // The snippet fragment presents the clustered snippets; nothing happens here when there is
        // no sheet.
        snippetFragment?.clusterSheet(snippets)
    }

    override fun onMapLongPress(fragment: MapFragment, point: LatLng, snippets: List<OoiSnippet>) {
    }

    override fun consumeIntentData(intentData: Bundle): Boolean {
        // Handles two intent actions and returns true for both, even when their extras are
        // missing, so the superclass only sees other actions.
        val action = intentData.getString("intent_action")

        if ("com.zendelix.showcase.SHOW_MAP_INTENT_ACTION" == action) {
            val baseMapIdentifier = intentData.getString("base_map_identifier")
            val baseMapVariantIdentifier = BaseMapStyle.Name.from(intentData.getString("base_map_variant_identifier"))
            val boundingBox = intentData.getParcelable<LatLngBounds>("lat_lng_bounds")

            // Both the base map identifier and the bounds are required. The base map is switched
            // in the fit callback, only after the camera has fitted the bounds; -1.0 is passed
            // as-is to fitBoundsWithCallback.
            if (baseMapIdentifier != null && boundingBox != null) {
                withMapInteraction { mapInteraction ->
                    mapInteraction.fitBoundsWithCallback(boundingBox.toBoundingBox(), true, -1.0) { interaction, _ ->
                        interaction.setBaseMap(baseMapIdentifier, baseMapVariantIdentifier)
                    }
                }
            }

            return true
        }

        if ("com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION" == action) {
            // Closes any open cluster sheet, then clears trails and targets while keeping snippet
            // targets, before the new snippet is selected.
            snippetFragment?.dismissDialog("cluster_map_snippet_bottom_sheet")

            withMapInteraction { mapInteraction ->
                mapInteraction.applySnippetChanges(mapInteraction.getSnippetUpdater().retainSnippetTargets().clearTrails().clearTargets())
            }

            val snippetPayload = intentData.getParcelable<OoiSnippetWrapper>("ooi_snippet")
            if (snippetPayload != null) {
                val snippet = snippetPayload.value()
                // Falls back to selecting through the view model when the sheet cannot show the
                // snippet, for example when there is no sheet.
                if (snippet != null && !showMapSnippet(snippet, true)) {
                    mapModuleViewModel.selectSnippet(snippet)
                }
            }

            return true
        }

        return super.consumeIntentData(intentData)
    }

    // region Delegate
    override fun onSnippetChanged(fragment: MapSnippetFragment, snippet: OoiSnippet) {
        // When the sheet moves to a snippet other than the view model's selection, the stale map
        // selection is dropped so the map does not highlight the previous snippet.
        if (snippet != mapModuleViewModel.selectedSnippet) {
            mapModuleViewModel.clearSelectionFromMap()
        }
    }

    override fun onSnippetShown(fragment: MapSnippetFragment, snippet: OoiSnippet) {
        if (!isAlive) {
            return
        }
        // Segment-point snippets are never shown. The back-stack entry under
        // "map_snippet_fragment" lets Back close the sheet, and the insets update lets the map
        // padding follow the sheet.
        if (shouldShowSnippet(snippet)) {
            snippetShown = true
            childFragmentManager.beginTransaction()
                .show(fragment)
                .addToBackStack("map_snippet_fragment")
                .commit()
            insetsProvider?.update()
        }
    }

    override fun onSnippetDismissed(fragment: MapSnippetFragment, snippet: OoiSnippet, closedByTap: Boolean) {
        snippetShown = false
        mapModuleViewModel.clearSelectionFromMap()

        // A tap close hides the sheet at once through hideFragmentImmediately; other dismissals
        // only hide the spot heights and leave the fragment transaction alone.
        if (closedByTap) {
            hideFragmentImmediately(fragment, "map_snippet_fragment", true)
        } else {
            hideSpotHeights()
        }
        insetsProvider?.update()
    }
    // endregion

    // region Item Click
    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // Items from the cluster bottom sheet are recognised by the parent's tag. The sheet is
        // closed first, then the item is selected on the map, with a fallback to the view model.
        if ("cluster_map_snippet_bottom_sheet" == fragment.parentFragment?.tag) {
            (fragment.parentFragment as? ClusterSnippetBottomSheet)?.dismiss()
            if (!showMapSnippet(snippet, true)) {
                mapModuleViewModel.selectSnippet(snippet)
            }
        } else {
            // List items carrying an owner id open that user's profile instead of the snippet
            // details.
            val pelvaNixOwnerId =
                ((snippet as? OtherSnippet)?.data as? PelvaNixSnippetData)?.pelvaNix?.message?.buddy?.id
            if (pelvaNixOwnerId != null) {
                delegate.openFragmentWithTransitions(
                    UserProfileFragment.newInstanceForUserId(requireContext(), pelvaNixOwnerId), null)
                return
            }

            Navigator.showSnippetDetails(fragment, snippet)
        }
    }
    // endregion

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // Only the getting-there dialog is handled. Its button index is passed on after the dialog
        // is dismissed.
        if (fragment.tag == "map_module_getting_there_dialog") {
            dismissDialog("map_module_getting_there_dialog")
            handleGettingThereChoice(which)
        }
    }

    override fun onOpenRequested(fragment: KnowledgePageSliderDialogFragment) {
        // A new DialogResultListener is built on each call; it holds no state between calls here.
        DialogResultListener(this).onOpenRequested(fragment)
    }

    override fun onCloseRequested(fragment: KnowledgePageSliderDialogFragment) {
        DialogResultListener(this).onCloseRequested(fragment)
    }

    // region OnClickListener
    override fun onStatusBannerAction(currentFeatureStatusType: MapStatusBannerView.StatusType?) {
        // Only the SHOW_BUDDY_BEACON_STATUS action opens a screen; a null type and every other
        // type do nothing.
        if (currentFeatureStatusType != null) {
            when (currentFeatureStatusType) {
                MapStatusBannerView.StatusType.SHOW_BUDDY_BEACON_STATUS -> {
                    delegate.openFragmentWithTransitions(PelvaNixFragment.create(null), null)
                }
                else -> {}
            }
        }
    }
    // endregion

    open fun onDialogsClosed() {
        // Counterpart of onResume, which disables map interaction while a dialog is showing.
        setMapInteractionEnabled(true)
    }

    override fun getUiSpec(uiState: UiState<*, *>): UiSpec {
        // Example: with the sheet shown, the bottom offset equals the sheet's peek height and
        // action buttons are hidden. In landscape outside multi-window with the profile drawer
        // expanded, the toolbar and bottom bar are hidden as well.
        val elevationProfileFullscreen = isElevationProfileFullscreen()
        return super.getUiSpec(uiState).newBuilder()
            .mapMode(true)
            .bottomOffset(if (snippetShown) MapSnippetFragment.getPeekHeight(context) else 0)
            .showActionButtons(!snippetShown)
            .showToolbar(!elevationProfileFullscreen)
            .showMapControls(true)
            .topOffset(0)
            .bottomBarVisibility(if (elevationProfileFullscreen) View.GONE else View.VISIBLE)
            .build()
    }

    open fun shouldShowNavigationBar(): Boolean {
        // Phones hide the navigation bar while the sheet is shown; tablets keep it.
        return isNavigationBarViewItem() && (!snippetShown || ViewLayoutUtils.isTablet(requireActivity()))
    }

    // region View Callbacks
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null bundle gives null, and == true maps that to false.
        snippetShown = savedInstanceState?.getBoolean("map_snippet_shown", false) == true
    }

    // Runs after onViewCreated, so snippetFragment and the banner views are already set when the
    // observers below are wired.
    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each emission rebuilds map decorations from scratch. Targets and trails are cleared, the
        // sheet's selected snippet target is removed and the version is set before the new state
        // is added. A null state therefore only clears.
        mapModuleViewModel.selectionState.observeWithDelay(lifecycleOwner, updateDelayMillis) { selectionState ->
            withMapInteraction { mapInteraction ->
                val builder = mapInteraction.getSnippetUpdater().clearTargets().clearTrails()
                    .removeSnippetTarget(selectedSnippet?.id)
                    .setVersion(selectedIndex)

                // Empty maps are skipped through takeIf, and so are null states.
                selectionState?.snippetTargets?.takeIf { it.isNotEmpty() }?.forEach { (snippet, targets) ->
                    builder.addSnippetTarget(snippet, targets)
                }

                selectionState?.segmentTrails?.takeIf { it.isNotEmpty() }?.forEach { (segment, trails) ->
                    builder.addSegmentTarget(segment, trails)
                }

                selectionState?.detailedRoutes?.takeIf { it.isNotEmpty() }?.forEach { (ooi, routes) ->
                    builder.addDetailedTour(ooi, routes)
                }

                mapInteraction.applySnippetChanges(builder)
            }
        }

        // The map-state observer is wired only when a sheet exists, because its sole work is
        // feeding that sheet.
        if (snippetFragment != null) {
            mapModuleViewModel.mapState.observeWithDelay(lifecycleOwner, 1000L) { mapState ->
                onSnippetsChanged(mapState?.snippets)
            }
        }

        // A bounding box takes priority and is fitted at zoom 13.0; only without one is the camera
        // centred on the location.
        mapModuleViewModel.cameraTarget.observe(lifecycleOwner) { cameraTarget ->
            cameraTarget?.let { target ->
                withMapInteraction { mapInteraction ->
                    if (target.boundingBox != null) {
                        mapInteraction.fitBoundsWithZoom(target.boundingBox, true, 13.0)
                    } else if (target.apiLocation != null) {
                        mapInteraction.centerOnLocation(target.apiLocation)
                    }
                }
            }
        }

        // With both feature flags off, the banner is removed from its parent and nulled, which
        // makes every later banner call a no-op.
        if (!resources.getBoolean(R.bool.buddy_beacon__enabled) &&
            !resources.getBoolean(R.bool.audioguide__enabled)) {
            (featureStatusView?.parent as? ViewGroup)?.removeView(featureStatusView)
            featureStatusView = null
        } else {
            UserViewModel2.getUserFromFragment(this).observe(lifecycleOwner) { user ->
                if (user?.membership?.isProUser != true && !resources.getBoolean(R.bool.audioguide__enabled)) {
                    // Force hide banner
                    featureStatusView?.isEnabled = false
                    featureStatusView?.visibility = View.GONE
                    return@observe
                }
                featureStatusView?.setListener(this)
                featureStatusView?.isEnabled = true
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The camera is saved here as well as in onDestroyView, which skips saving during
        // configuration changes.
        outState.putBoolean("map_snippet_shown", snippetShown)
        saveCameraPosition()
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Map callbacks are received only between onStart and onStop.
        mapController?.addMapListener(this)
    }

    override fun onStop() {
        super.onStop()
        mapController?.removeMapListener(this)
    }

    override fun onDestroyView() {
        // onSaveInstanceState already calls saveCameraPosition on configuration changes, so saving
        // here is limited to other teardowns.
        if (!requireActivity().isChangingConfigurations) {
            saveCameraPosition()
        }

        backStackListener?.let { childFragmentManager.removeOnBackStackChangedListener(it) }

        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Map gestures are blocked while any dialog is showing; onDialogsClosed turns them back
        // on.
        if (hasShowingDialog()) {
            setMapInteractionEnabled(false)
        }

        // With the map layers dialog present, the profile and banner are hidden with alpha 0, so a
        // later FULLSCREEN_DISABLED event restores them.
        if (hasDialog(MapLayersFragment::class.java.name)) {
            elevationProfileView?.let {
                if (it.visibility == View.VISIBLE) {
                    it.alpha = 0f
                    it.visibility = View.GONE
                }
            }
            featureStatusView?.let {
                if (it.visibility == View.VISIBLE) {
                    it.alpha = 0f
                    it.visibility = View.GONE
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A stored position is looked up only when the subclass persists the camera.
        val position = if (shouldPersistCamera())
            sharedViewModel.getCameraPosition(simpleClassName)
        else
            null

        if (position != null) {
            // Restore the persisted camera once the fragment is resumed
            lifecycleScope.launch {
                // The camera is animated only once resumed, and onRestoreState(true) runs after
                // the animation callback. Without a stored position, onRestoreState(false) runs at
                // once.
                lifecycle.withResumed {
                    withMapInteraction { mapInteraction ->
                        mapInteraction.animateCameraToWithCallback(position) { _, _ ->
                            onRestoreState(true, savedInstanceState)
                        }
                    }
                }
            }
        } else {
            onRestoreState(false, savedInstanceState)
        }

        val container = view.findViewById<View>(R.id.map_snippets_fragment_container)
        if (container != null) {
            snippetContainer = container
            // After recreation, the existing child is found by tag. Otherwise a new one is added
            // hidden with commitNow, so it exists before onActivityCreated checks snippetFragment.
            snippetFragment = childFragmentManager.findFragmentByTag("map_snippet_fragment") as? MapSnippetFragment
            if (snippetFragment == null && isAlive) {
                val listArgsBuilder = SnippetListFragment.newBuilder()
                    .setMode(1)
                    .setOrientation(RecyclerView.HORIZONTAL)
                val newSnippetFragment = MapSnippetFragment.newInstance(listArgsBuilder)
                snippetFragment = newSnippetFragment
                if (newSnippetFragment != null) {
                    childFragmentManager.beginTransaction()
                        .replace(container.id, newSnippetFragment, "map_snippet_fragment")
                        .hide(newSnippetFragment)
                        .commitNow()
                }
            }
            // The back-stack listener is reused across view recreations and removed in
            // onDestroyView.
            val listener = backStackListener ?: BackStackHelper(this).listenerFor("map_snippet_fragment")
            backStackListener = listener
            childFragmentManager.addOnBackStackChangedListener(listener)
        }

        elevationProfileView = view.findViewById<OoiElevationProfileView>(R.id.elevation_profile_view)
        recommendationsFilterBar = view.findViewById<RecommendedFilterBarView>(R.id.recommendations_filter_bar)
        featureStatusView = view.findViewById<MapStatusBannerView>(R.id.feature_status_view)
        spotHeightView = view.findViewById<MapSpotHeightsBannerView>(R.id.map_spot_height_view)

        withMapInteraction { mapInteraction ->
            applyMapStyle(mapInteraction.mapStyleModel?.usesHybridStyle(requireContext()) == true)
        }
    }
    // endregion

    private fun onSnippetsChanged(snippets: List<OoiSnippet>?) {
        // Updates are dropped, not queued, while the fragment is not resumed or the sheet's state
        // is saved.
        if (!isResumed) {
            return
        }

        val sf = snippetFragment ?: return
        if (sf.isStateSaved) {
            return
        }

        val filteredOoiSnippets = snippets?.filter { snippet ->
            shouldShowSnippet(snippet)
        }

        val snippet = mapModuleViewModel.selectedSnippet
        // Existence is checked by id against the view model's own snippet list, not against the
        // emitted list.
        val vmSnippetExists = if (snippet != null) {
            mapModuleViewModel.snippets.any { vmSnippet ->
                vmSnippet.id == snippet.id
            }
        } else {
            false
        }

        // Example: a view model selection with id 7 that is missing from the view model's list
        // leaves the sheet showing only that one snippet, and it is selected if the sheet shows
        // another.
        if (snippet != null && !vmSnippetExists) {
            // Selected snippet is no longer part of the map state, keep showing it alone
            snippetFragment?.setData(listOf(snippet))

            if (snippet != selectedSnippet) {
                showMapSnippet(snippet)
            }
        } else {
            // Otherwise the sheet gets the filtered list. A differing view model selection is
            // shown. With no view model selection, the sheet closes when its current snippet
            // dropped out of a non-null filtered list.
            snippetFragment?.setData(filteredOoiSnippets)
            if (snippet != null && snippet != selectedSnippet) {
                showMapSnippet(snippet)
            } else if (snippet == null && selectedSnippet != null && filteredOoiSnippets != null && !filteredOoiSnippets.contains(selectedSnippet)) {
                hideSnippetSheet()
            }
        }
    }

    open fun shouldPersistCamera(): Boolean {
        return false
    }

    fun saveCameraPosition() {
        if (shouldPersistCamera()) {
            // The position is read right after requestMapResult returns, so one is stored only if
            // the callback has already run by then. Otherwise nothing is saved.
            val reference = AtomicReference<CameraPosition?>()
            mapController?.requestMapResult { mapInteraction -> reference.set(mapInteraction.cameraPosition) }
            reference.get()?.let { position ->
                sharedViewModel.putCameraPosition(simpleClassName, position)
            }
        }
    }

    fun shouldShowSnippet(snippet: OoiSnippet): Boolean {
        // Snippets that are not OtherSnippet, such as plain image or document snippets, yield null
        // here, which differs from SEGMENT_POINT, so they are shown.
        return when {
            // Filter out segment point snippets
            snippet.type == OoiType.OTHER || snippet.type == OoiType.IMAGE || snippet.type == OoiType.DOCUMENT ->
                (snippet as? OtherSnippet)?.data?.type != OtherSnippetData.Type.SEGMENT_POINT

            else -> true
        }
    }

    open fun onRestoreState(restored: Boolean, savedInstanceState: Bundle?) {}

    fun openRoutePlanner(point: LatLng) {
        // Does nothing when the route-planner flag is off. Otherwise it vibrates, closes the sheet
        // and moves the camera without marking the move as from the user location.
        if (resources.getBoolean(R.bool.route_planner__enabled)) {
            VibrationHelper.vibrateLong(context)

            hideSnippetSheet()
            whenProUser(this) { isProUser ->
                mapModuleViewModel.moveCamera(point.toApiLocation(), isProUser = isProUser)
            }
        }
    }

    fun showMapSnippet(snippet: OoiSnippet, zoomToBounds: Boolean = false): Boolean {
        // Returns false when there is no sheet, which callers use to fall back to view model
        // selection.
        return snippetFragment?.selectSnippet(snippet, zoomToBounds) ?: false
    }

    fun handleGeoJsonMarkerClick(fragment: MapFragment, snippet: OoiSnippet, zoomToBounds: Boolean = true) {
        // Image snippets open the image viewer with just that snippet and never reach the sheet.
        if (snippet.type == OoiType.IMAGE) {
            delegate.openFragmentWithTransitions(ImageViewerFragment.newInstance(CollectionUtils.wrap(snippet as ImageSnippet)), null)
            return
        }

        val currentSnippetFragment = snippetFragment
        // Unlike showMapSnippet callers, nothing is selected when there is no sheet at all.
        if (currentSnippetFragment != null && !currentSnippetFragment.selectSnippetInternal(snippet, zoomToBounds)) {
            // The snippet fragment could not show this snippet, let the view model select it
            mapModuleViewModel.selectSnippet(snippet)
        }
    }

    override fun onSnippetInfoView(fragment: MapFragment, snippet: OoiSnippet): View? {
        // Returns no callout when the route planner is off or the type is in the list below.
        // Otherwise it shows spot heights, hides the banner and builds a dark callout.
        if (!resources.getBoolean(R.bool.route_planner__enabled)) {
            return null
        }

        when {
            snippet.type == OoiType.REGION || snippet.type == OoiType.AVALANCHE_REPORT || snippet.type == OoiType.CONDITION ||
                    (snippet as? OtherSnippet)?.data?.type == OtherSnippetData.Type.CROSSING ||
                    snippet.type == OoiType.MOUNTAIN_LIFT || snippet.type == OoiType.SKI_RUN
                    || snippet.type == OoiType.CROSS_COUNTRY_SKI_RUN || snippet.type == OoiType.WINTER_HIKING_TRACK
                    || snippet.type == OoiType.SNOW_SHOEING_TRACK || snippet.type == OoiType.SLEDGING_TRACK -> {
                return null
            }
        }

        spotHeightView?.visibility = View.VISIBLE
        spotHeightView?.bind(fragment, snippet.point)

        // The flag is set only when the banner was visible, so hideSpotHeights restores only what
        // was hidden here.
        if (featureStatusView?.visibility == View.VISIBLE) {
            statusBannerHidden = true
            showStatusBanner(false)
        }

        val context = this.requireContext()
        val darkCallOutLayout = ViewLayoutUtils.createDarkCalloutLayout(context)

        val pelvaNixSnippet = snippet.isOtherOfType(OtherSnippetData.Type.BUDDY_BEACON)
        // "Start here" is offered for all types except ski resorts and beacon snippets. Navigation
        // is posted to the main looper so it runs after the sheet and selection are cleared.
        if (snippet.type != OoiType.SKIRESORT && !pelvaNixSnippet) {
            val startHereTextView = ViewLayoutUtils.createTextViewFromRes(
                context, R.string.start_here)
            startHereTextView.setOnClickListener {
                hideSnippetSheet()
                if (mapController?.hasMapSelection() == true) {
                    clearMapSelection()
                }

                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Navigator.navigateToPoint(delegate, snippet.point, null)
                }
            }
            darkCallOutLayout.addView(startHereTextView)
            darkCallOutLayout.addView(ViewLayoutUtils.createDividerView(context))
        }

        val isPelvaNixEnabled = resources.getBoolean(R.bool.buddy_beacon__enabled)
        // Reads the current LiveData value; a user not yet loaded counts as non-pro.
        val isProUser = UserViewModel2.getUserFromFragment(this).value?.membership?.isProUser == true
        val isProAccountUpgradesActive =
            PurchaseSettings.isProAccountUpgradesActive(requireContext())
        val isOwnLocation =
            snippet.isOtherOfType(OtherSnippetData.Type.LOCATION) &&
                    ((snippet as? OtherSnippet)?.data as? LocationSnippetData)?.isOwnPosition ?: false

        // Example: own location with the flag on and a pro user gets "send my beacon". The same
        // case without pro gets neither this entry nor "next", since "next" excludes own location.
        if (isPelvaNixEnabled && (isProUser || isProAccountUpgradesActive) &&
            (isOwnLocation || pelvaNixSnippet)) {
            val sendBeaconTextView = ViewLayoutUtils.createTextViewFromRes(
                context, R.string.pelvanix_send_my_beacon)
            sendBeaconTextView.setOnClickListener {
                // Own-location snippets carry no buddy id, so the share list is empty for them.
                val buddyId = ((snippet as? OtherSnippet)?.data as? PelvaNixSnippetData)?.pelvaNix?.message?.buddy?.id
                PelvaNixDialogs.shareWithBuddies(this, listOfNotNull(buddyId))
            }
            darkCallOutLayout.addView(sendBeaconTextView)
            darkCallOutLayout.addView(ViewLayoutUtils.createDividerView(context))
        } else if (!isOwnLocation) {
            val nextTextView = ViewLayoutUtils.createTextViewFromRes(context, R.string.tourplanner_next)
            nextTextView.setOnClickListener {
                // Uses the sheet's selected snippet, not the callout's snippet, and does nothing
                // when the sheet has no selection.
                selectedSnippet?.let { selected ->
                    hideSnippetSheet()
                    if (mapController?.hasMapSelection() == true) {
                        clearMapSelection()
                    }

                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Navigator.navigateToMapPoint(fragment, null, selected.point)
                    }
                }
            }
            darkCallOutLayout.addView(nextTextView)
        }

        // The create-POI entry exists only for OTHER snippets and the own location, and it is
        // placed after its own divider.
        if (snippet.type == OoiType.OTHER || isOwnLocation) {
            // Add create POI entry
            darkCallOutLayout.addView(ViewLayoutUtils.createDividerView(context))
            val createPoiView = ViewLayoutUtils.createTextViewFromRes(context, R.string.poi_create)
            createPoiView.setOnClickListener {
                // Signed-in users get the POI editor. Others get the login screen.
                whenUserLoaded(this) { loggedIn ->
                    if (loggedIn) {
                        hideSnippetSheet()
                        delegate.openFragmentWithTransitions(EditPoiFragment.create(point = snippet.point), null)
                    } else {
                        Navigator.openLogin(this)
                    }
                }
            }
            darkCallOutLayout.addView(createPoiView)
        }

        return darkCallOutLayout
    }

    open fun onMapStyleChanged(isDarkMap: Boolean) {}

    fun applyMapStyle(isDarkMap: Boolean) {
        // The subclass hook runs only while attached, before state is saved and with a context and
        // view present; calls outside that window are dropped, not deferred.
        if (!isDetached && !isStateSaved && context != null && view != null) {
            onMapStyleChanged(isDarkMap)
        }
    }

    private fun handleGettingThereChoice(which: Int?) {
        // Needs a selected snippet. onButtonClick always passes a non-null index, so that path
        // always routes, while null opens the approach dialog instead.
        selectedSnippet?.let { snippet ->
            hideSnippetSheet()
            if (which != null) {
                GettingThereFragment.startRoutingToSnippet(this@MapModuleFragment, snippet, which)
            } else {
                GettingThereFragment.showApproachDialog(this@MapModuleFragment, "map_module_getting_there_dialog")
            }
        }
    }

    fun hideSnippetSheet() {
        // Clears the sheet's selection, passing true to clearSelection.
        snippetFragment?.clearSelection(true)
    }

    fun hideSpotHeights() {
        spotHeightView?.visibility = View.GONE

        // The banner is re-shown only if onSnippetInfoView hid it, and the flag is reset so this
        // happens once.
        if (statusBannerHidden) {
            statusBannerHidden = false
            showStatusBanner(true)
        }
    }

    override fun showStatusBanner(show: Boolean) {
        // A null or disabled banner is left untouched; showing returns early so it never falls
        // through to the hide check.
        if (featureStatusView?.isEnabled == true) {
            if (show && featureStatusView?.visibility != View.VISIBLE) {
                featureStatusView?.visibility = View.VISIBLE
                return
            }
            if (!show && featureStatusView?.visibility != View.GONE) {
                featureStatusView?.visibility = View.GONE
            }
        }
    }

    // Reads the track recorder preference afresh on each call.
    private fun MapFragment.isNavigating() = TrackRecorderPreferences(requireContext()).isNavigating

    fun setMapInteractionEnabled(enable: Boolean) {
        mapController?.setMapEnabled(enable)
    }

    fun isElevationProfileFullscreen(): Boolean {
        val profileView = elevationProfileView
        // Fullscreen needs all three: the drawer expanded, landscape and no multi-window. Any
        // missing one gives false, as does a missing profile view.
        if (profileView != null && profileView.isDrawerExpanded &&
            ViewLayoutUtils.isLandscape(requireContext()) &&
            !ViewLayoutUtils.isMultiWindow(requireActivity())) {
            return true
        }
        return false
    }

    override fun isNavigationBarViewItem(): Boolean {
        // A missing arguments bundle or key counts as false.
        return arguments?.getBoolean("module_is_navigation_bar_view_item", false) ?: false
    }
}
