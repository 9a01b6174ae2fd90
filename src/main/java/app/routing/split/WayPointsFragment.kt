/*
 * Shows a tour's way points as a reorderable list with editing buttons, and moves the map camera
 * as the fragment is shown or hidden. An IdFormatter view model loads the tour in
 * onActivityCreated. Its LiveData feeds onChanged, which stores the tour, sets which buttons are
 * visible and refills the WayPointAdapter. User edits (drag, delete, reverse, reset, same way
 * back, close loop) go straight to the view model, and the list is refilled only from onChanged.
 * GPX import runs a confirm dialog, then a document picker, then onActivityResult; only files
 * whose name ends in .gpx reach the view model.
 */
package app.routing.split

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.map.MapBoxFragment
import app.binding.LayoutHolder
import app.display.DimensionUtils
import app.map.BoundsCalculator
import app.units.format.FormatterFactory
import dialog.AlertDialogFragment
import app.extensions.canExecuteTransaction
import java.util.Locale

class WayPointsFragment : MapContainerFragment(), Observer<Tour?>, AlertDialogFragment.ButtonListener {

  /**
   * Latest non-null tour from onChanged, or null before the first emission. Button visibility, the
   * import confirmation and map fitting all read it.
   */
  private var tour: Tour? = null

  @BaseFragment.Delegation
  private var listener: WayPointsListener? = null

  /**
   * Set in onCreate, before onCreateView and onActivityCreated use it; its owner depends on
   * ARG_USE_SHARED_VIEW_MODEL_OWNER.
   */
  private lateinit var viewModel: IdFormatter
  private lateinit var formatterFactory: FormatterFactory
  private lateinit var segmentsAdapter: WayPointAdapter

  /**
   * Map centre and zoom saved by fitTourBounds just before it fits the tour, so updateMapCamera
   * can restore them when the fragment is hidden. Stays null until the fragment has first become
   * visible in single-pane layout.
   */
  private var mapCameraState: Pair<LatLng, Double>? = null

  // views

  private var scrollContainer: NestedScrollView? = null
  private var recyclerView: RecyclerView? = null

  private var importGpxButton: StandardButton? = null
  private var reverseTrackButton: StandardButton? = null
  private var resetTrackButton: StandardButton? = null
  private var sameWayBackButton: StandardButton? = null
  private var closeLoopButton: StandardButton? = null

  private var mapDummyView: View? = null

  private var routingOptionsButton: SelectionButton? = null

  /**
   * Callback.
   */
  interface WayPointsListener {
    /**
     * The map has been clicked
     *
     * @param fragment [WayPointsFragment]
     */
    fun onMapDummyClicked(fragment: WayPointsFragment)

    /**
     * A segment has been clicked
     *
     * @param fragment [WayPointsFragment]
     * @param index Index of the clicked segment
     * @param snippet [OoiSnippet] of the clicked point
     */
    fun onSegmentSnippetClicked(fragment: WayPointsFragment, index: Int, snippet: OoiSnippet?)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // ooiId is null when newInstance got no tourId.
    val ooiId = arguments?.getString(ARG_OOI_ID)
    // Tries three sources in turn. First the type stored in the arguments; if that yields null,
    // the type of the repository found for ooiId; if that also fails or ooiId is null, PLANS.
    val repositoryType = Repository.Type.fromIdentifier(arguments?.getString(ARG_REPOSITORY_TYPE))
        ?: ooiId?.let { ToursRepository.concreteRepositoryById(requireContext(), ooiId)?.type }
        ?: Repository.Type.PLANS
    viewModel.loadTour(ooiId, repositoryType)
        .observe(getLifecycleOwner(), this)
  }

  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only a successful result of the picker started by pickGpxFile, carrying data, is handled.
    // Other request codes or a cancelled pick change nothing.
    if (requestCode == REQUEST_IMPORT_GPX_TRACK && resultCode == Activity.RESULT_OK && data != null) {
      val uri = data.getData()
      if (uri != null) {
        // If the query returns null, the result is dropped silently with no toast.
        context?.contentResolver?.query(uri, null, null, null, null)?.use { cursor ->
          // Read the file's name
          val hasRow = cursor.moveToFirst()
          val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
          // An empty cursor or a missing DISPLAY_NAME column gives a null name, which ends in the
          // error toast below.
          val name = if (hasRow && nameIndex >= 0) cursor.getString(nameIndex) else null
          // Takes the text after the last dot in lower case, so "Morning.Ride.GPX" gives "gpx". A
          // name with no dot, such as "track", gives "track" and is rejected.
          val extension = name?.split(".")?.lastOrNull()?.lowercase(Locale.ROOT)

          if (extension == "gpx") {
            // Trigger importing the GPX.
            viewModel.importGpx(uri)
          } else {
            Toast.makeText(
              requireContext(),
              R.string.error_file_not_loaded,
              Toast.LENGTH_LONG
            )
                .show()
          }
        }
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Use the activity as ViewModel owner if requested, otherwise the parent fragment or this fragment.
    val useSharedViewModelOwner = arguments?.getBoolean(ARG_USE_SHARED_VIEW_MODEL_OWNER, false)
        ?: false
    // Sharing the activity's store lets other fragments in the same activity reach this view model
    // instance. Without a parent fragment, the fragment itself owns it.
    val viewModelStoreOwner: ViewModelStoreOwner =
      if (useSharedViewModelOwner) requireActivity() else parentFragment ?: this
    viewModel = ViewModelProvider(viewModelStoreOwner).get(IdFormatter::class.java)

    formatterFactory = FormatterFactory.create(requireContext())

    // Created here, not in onCreateView, so the adapter survives view recreation while the
    // fragment lives.
    segmentsAdapter = WayPointAdapter()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val holder = LayoutHolder.inflate(R.layout.fragment_tour_planner_way_points, inflater, container)

    val isTwoPaneLayout = ViewLayoutUtils.isTwoPaneLayout(requireActivity())

    scrollContainer = holder.findView<NestedScrollView>(R.id.scroll_container)
    (scrollContainer?.layoutParams as? FrameLayout.LayoutParams)?.apply {
      // In two-pane layout the list sits directly below the action bar. Otherwise a further 22dp
      // is added.
      this.topMargin = if (isTwoPaneLayout)
        DimensionUtils.getActionBarSize(requireContext())
      else
        // Leave additional room below the action bar
        DimensionUtils.getActionBarSize(requireContext()) + DimensionUtils.dpToPixelSize(requireContext(), 22f)
      scrollContainer?.layoutParams = this
    }

    importGpxButton = holder.findView(R.id.button_import_gpx_track)
    reverseTrackButton = holder.findView(R.id.button_reverse_track)
    resetTrackButton = holder.findView<StandardButton>(R.id.button_reset_track)
    sameWayBackButton = holder.findView<StandardButton>(R.id.button_same_way_back)
    closeLoopButton = holder.findView<StandardButton>(R.id.button_close_loop)

    routingOptionsButton = holder.findView<SelectionButton>(R.id.button_routing_options)
    routingOptionsButton?.setSubText(getString(R.string.routeplanner_routingoptions_subtitle))

    // Set listeners

    importGpxButton?.setOnClickListener { importGpxTrack() }
    reverseTrackButton?.setOnClickListener { viewModel.reverseTrack() }
    resetTrackButton?.setOnClickListener { viewModel.resetTrack() }
    sameWayBackButton?.setOnClickListener { viewModel.sameWayBack() }
    closeLoopButton?.setOnClickListener { viewModel.closeLoop() }
    routingOptionsButton?.apply {
      setStartImage(R.drawable.ic_options)
      setEndImage(R.drawable.ic_arrowhead_right_24dp, null)
      setOnClickListener {
        // isTwoPaneLayout is captured when the view is created, so the choice between popup menu
        // and navigation follows that moment's layout.
        if (isTwoPaneLayout) {
          routingOptionsButton?.let { button ->
            TourPlannerOptionsMenu(requireContext(), button).popupMenu.show()
          }
        } else {
          getDelegate().navigate(RoutePlannerOptionsFragment.newInstance(), null)
        }
      }
    }

    mapDummyView = holder.findView<View>(R.id.way_point_list_map_dummy)
    mapDummyView?.setOnClickListener { listener?.onMapDummyClicked(this) }
    // In two-pane layout the list does not reserve space for the map placeholder.
    if (isTwoPaneLayout) {
      mapDummyView?.visibility = View.GONE
    }

    // Set the content view to be at least the height of the window minus the action-bar and status-bar heights.
    val recyclerViewContainer = holder.findView<View>(R.id.recycler_view_container)
    val displayMetrics = context?.resources?.displayMetrics
    val windowHeight = displayMetrics?.heightPixels
    val windowWidth = displayMetrics?.widthPixels
    val density = displayMetrics?.density
    if (windowHeight != null && windowWidth != null && density != null) {
      // Worked example: window 2000px, action bar 150px, status bar 60px gives minHeight 1790px.
      val minHeight = windowHeight - DimensionUtils.getActionBarSize(requireContext()) -
          DimensionUtils.getStatusBarHeight(requireContext())
      recyclerViewContainer?.minimumHeight = minHeight

      // In portrait orientation, shrink the map placeholder by a fixed height in dp.
      val pinHeight = 505
      // Only in portrait outside multi-window mode. With density 2.0, 505 × 2.0 = 1010px, so the
      // placeholder becomes 1790 − 1010 = 780px tall in the example above.
      if (windowHeight > windowWidth && !requireActivity().isInMultiWindowMode) {
        mapDummyView?.layoutParams?.apply {
          this.height = minHeight - (pinHeight * density).toInt()
        }
      }
    }

    // Initialize recycler view

    recyclerView = holder.findView<RecyclerView>(R.id.recycler_view)
    // The list lies inside scrollContainer, so turning off its own nested scrolling lets the outer
    // container do the scrolling.
    recyclerView?.isNestedScrollingEnabled = false
    recyclerView?.adapter = this@WayPointsFragment.segmentsAdapter
    // A drag reports adapter positions from and to; the view model reorders, and the new order
    // returns through onChanged.
    segmentsAdapter.setDragEnabled(recyclerView, true) { from, to ->
      viewModel.moveSegment(from, to)
    }
    segmentsAdapter.setOnItemClick { position, item ->
      listener?.onSegmentSnippetClicked(this@WayPointsFragment, position, item)
    }
    // A removal with a null snippet is ignored; otherwise the segment is deleted by its id, not by
    // position.
    segmentsAdapter.setOnItemRemoved { position, snippet ->
      snippet?.let {
        viewModel.deleteSegment(snippet.id)
      }
    }

    markInsetsDirty(holder.view)

    return holder.view
  }

  override fun onChanged(data: Tour?) {
    // Null emissions are skipped, so the last shown tour and list stay in place.
    if (data != null) {
      tour = data

      updateButtonVisibility()
      // The list is filled from the view model's currentSegments(), not from data directly.
      segmentsAdapter.setItems(viewModel.currentSegments())
    }
  }

  override fun onButtonClick(
    fragment: AlertDialogFragment,
    which: Int
  ) {
    // Only the positive button of the import confirmation opens the picker; other dialogs or
    // buttons are ignored.
    if (fragment.tag == DIALOG_CONFIRM && which == DialogInterface.BUTTON_POSITIVE) {
      pickGpxFile()
    }
  }

  override fun onHiddenChanged(hidden: Boolean) {
    super.onHiddenChanged(hidden)
    // Resets the scroll position so the list starts at the top when shown again.
    if (hidden) {
      scrollContainer?.scrollTo(0, 0)
    }

    // Showing fits the map to the tour; hiding restores the saved camera.
    updateMapCamera(!hidden)
  }

  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    super.setUserVisibleHint(isVisibleToUser)
    // Same handling as onHiddenChanged, for visibility driven by the user-visible hint.
    if (!isVisibleToUser) {
      scrollContainer?.scrollTo(0, 0)
    }

    updateMapCamera(isVisibleToUser)
  }

  /**
   * Shows or hides the buttons depending on the given `tour`.
   */
  private fun updateButtonVisibility() {
    // Show the button for closing the loop only if the tour's path is not yet closed.
    val closeLoopVisibility =
      if (tour?.path?.segments?.firstOrNull()
              ?.point == tour?.path?.segments?.lastOrNull()?.point
      )
        // Also GONE when there are no segments, since both ends are then null and compare equal.
        View.GONE else View.VISIBLE

    // Counts segments; a missing tour or path counts as 0.
    val segments = tour?.path?.segments?.size ?: 0
    when {
      segments == 0 || segments == 1 -> {
        // Only the start point exists or no points at all.
        closeLoopButton?.visibility = View.GONE
        sameWayBackButton?.visibility = View.GONE
        resetTrackButton?.visibility = View.GONE
        reverseTrackButton?.visibility = View.GONE
        importGpxButton?.visibility = View.VISIBLE
        routingOptionsButton?.visibility = View.VISIBLE
      }
      // With two segments the close-loop button stays hidden, but same way back shows when the
      // ends differ.
      segments == 2 -> {
        closeLoopButton?.visibility = View.GONE
        sameWayBackButton?.visibility = closeLoopVisibility
        resetTrackButton?.visibility = View.VISIBLE
        reverseTrackButton?.visibility = View.VISIBLE
        importGpxButton?.visibility = View.VISIBLE
        routingOptionsButton?.visibility = View.VISIBLE
      }
      else -> {
        // With three or more segments, both loop buttons show only when the first and last points
        // differ.
        closeLoopButton?.visibility = closeLoopVisibility
        sameWayBackButton?.visibility = closeLoopVisibility
        resetTrackButton?.visibility = View.VISIBLE
        reverseTrackButton?.visibility = View.VISIBLE
        importGpxButton?.visibility = View.VISIBLE
        routingOptionsButton?.visibility = View.VISIBLE
      }
    }
  }

  private fun importGpxTrack() {
    // If the tour already has segments, ask for confirmation first.
    if (tour?.path?.segments?.size ?: 0 > 0) {
      val dialog = AlertDialogFragment.newBuilder()
          .setMessage(context?.getString(R.string.routeplanner_importgpx_confirm))
          .setPositiveButton(context?.getString(R.string.button_yes))
              .setNegativeButton(context?.getString(R.string.button_no))
              .build()
      // The tag DIALOG_CONFIRM is what onButtonClick matches on to continue the import.
      showDialog(dialog, DIALOG_CONFIRM)
    } else {
      pickGpxFile()
    }
  }

  private fun pickGpxFile() {
    // The picker accepts several generic MIME types; the .gpx name check in onActivityResult does
    // the final filtering.
    val intent = IntentFactory.createDocumentPickerIntent(
        this,
        arrayOf(
        "application/octet-stream",
        "application/force-download",
        "application/gpx+xml",
        "application/xml",
        "text/xml")
    )
    // The result arrives in onActivityResult under REQUEST_IMPORT_GPX_TRACK.
    startActivityForResult(intent, REQUEST_IMPORT_GPX_TRACK)
  }

  private fun updateMapCamera(isVisibleToUser: Boolean) {
    if (!canExecuteTransaction()) return

    // In two-pane layout the camera is left alone in both directions.
    if (ViewLayoutUtils.isTwoPaneLayout(requireActivity())) {
      return
    }

    if (isVisibleToUser) {
      withMapInteraction { mapInteraction -> fitTourBounds(mapInteraction) }
    } else {
      // If nothing was saved, hiding leaves the camera where it is.
      mapCameraState?.let { state ->
        withMapInteraction { mapInteraction -> restoreCameraPosition(state, mapInteraction) }
      }
    }
  }

  private fun fitTourBounds(mapInteraction: MapBoxFragment.MapInteraction) {
    // Saved before the tour is fitted, so each visible phase overwrites the state restored by the
    // next hide. The state is saved even when the tour or its bounds are null.
    mapCameraState = Pair(mapInteraction.center, mapInteraction.zoom)
    tour?.let { tour ->
      val bounds = BoundsCalculator.boundsOfSnippet(tour)
      if (bounds != null) {
        // Padding is three 8dp values and one 450dp value, converted to pixels.
        mapInteraction.fitBoundsDefaultZoom(
            bounds,
            true,
            intArrayOf(
                DimensionUtils.dpToPixelSize(requireContext(), 8f),
                DimensionUtils.dpToPixelSize(requireContext(), 8f),
                DimensionUtils.dpToPixelSize(requireContext(), 8f),
                DimensionUtils.dpToPixelSize(requireContext(), 450f)
            ),
            null
        )
      }
    }
  }

  private fun restoreCameraPosition(
    state: Pair<LatLng, Double>,
    mapInteraction: MapBoxFragment.MapInteraction
  ) {
    // Rebuilds the camera from the saved centre and zoom only; other camera properties are not
    // part of the saved state.
    mapInteraction.animateCameraTo(CameraPosition.Builder().target(state.first).zoom(state.second).build())
  }

  /**
   * A viewholder for a single segment with an end point.
   */
  class SegmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * All four views are looked up once when the holder is created, so the item layout must
     * contain each of these ids.
     */
    val indexText: TextView = itemView.findViewById(R.id.text_segment_index)
    val segmentText: TextView = itemView.findViewById(R.id.text_segment)
    val dragHandle: View = itemView.findViewById(R.id.drag_handle)
    val deleteItem: View = itemView.findViewById(R.id.delete_item)
  }

  companion object {

    /**
     * Fragment tag for the GPX import confirmation, checked in onButtonClick.
     */
    private const val DIALOG_CONFIRM = "confirm_dialog"

    private const val ARG_OOI_ID = "ooi_id"
    private const val ARG_REPOSITORY_TYPE = "arg_repository_type"
    private const val ARG_USE_SHARED_VIEW_MODEL_OWNER = "use_shared_view_model_owner"

    /**
     * Request code used by pickGpxFile and matched in onActivityResult.
     */
    private const val REQUEST_IMPORT_GPX_TRACK = 1

    /**
     * Creates a new instance of WayPointsFragment.
     *
     * @param tourId The id of the tour, may be null
     * @param repositoryType The repository type of the tour
     * @param useSharedViewModelOwner Whether the activity is used as ViewModel owner
     */
    @JvmStatic
    fun newInstance(
      tourId: String?,
      repositoryType: Repository.Type,
      useSharedViewModelOwner: Boolean
    ): WayPointsFragment {
      val args = Bundle()
      // A null tourId leaves ARG_OOI_ID unset, so onActivityCreated loads with a null id and skips
      // the repository lookup by id.
      if (tourId != null) {
        args.putString(ARG_OOI_ID, tourId)
      }
      // The type is always stored, so onActivityCreated falls back only if
      // Repository.Type.fromIdentifier gives null for it.
      args.putString(ARG_REPOSITORY_TYPE, repositoryType.identifier)
      args.putBoolean(ARG_USE_SHARED_VIEW_MODEL_OWNER, useSharedViewModelOwner)
      return WayPointsFragment().apply {
        arguments = args
      }
    }

  }

}
