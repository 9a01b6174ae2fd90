/*
 * Shows the details page for one offline map: a preview image, title, downloaded size, area, map
 * name and last-modified time, plus buttons to open, download or update, remove from the device
 * and delete from the account. onCreate loads the view model from the fragment arguments. Once the
 * activity exists, the view model's state and snippet live data drive onStateChanged and
 * bindSnippet. Download progress arrives through a local broadcast receiver that is registered
 * only between onResume and onPause; while this map downloads, it shows an indefinite snackbar and
 * disables account deletion. The confirm and rename dialogs report back to onButtonClick, which
 * routes each answer by its dialog tag.
 */
package app.fragments

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Priority
import com.google.android.material.snackbar.Snackbar
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.SaveOfflineService
import app.binding.LayoutHolder
import app.duration.DateTimeText
import app.duration.ResourceTextBuilder
import app.gallery.ImageTransforms
import app.menu.Navigator
import app.gallery2.SnippetListFragment
import app.access.UserAccessGate
import app.offline.DownloadStateListener
import app.shell.MapSnapshotBitmapLoader
import app.support.PurchaseSettings
import app.units.format.AreaFormatter
import app.units.format.DataSizeFormatter
import app.units.format.DateFormatter
import app.units.format.DurationFormatter
import app.units.format.FormatterFactory
import app.viewmodel.OfflineMapViewModel
import app.geo.MapBounds
import app.display.DimensionUtils
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dialog.AlertDialogFragment
import geo2.GeoUtils
import app.extensions.toLatLngBounds

/**
 * Implements the dialog button listener so that the three tagged AlertDialogFragments shown from
 * here deliver their button presses to onButtonClick.
 */
class OfflineMapDetailsFragment : MapContainerFragment(), AlertDialogFragment.ButtonListener {

    /**
     * Assigned first thing in onCreate; every observer, receiver callback and click handler below
     * reads offlineMapId, mapConfig or the actions from it.
     */
    private lateinit var viewModel: OfflineMapViewModel

    /**
     * The view references are filled only in onCreateView, and every use goes through ?., so a
     * callback that runs before the view exists changes nothing.
     */
    private var scrollContainer: ViewGroup? = null
    private var loadingStateView: LoadingStateView? = null

    private var previewImage: ImageView? = null
    private var titleText: TextView? = null
    private var sizeText: TextView? = null
    private var areaText: TextView? = null
    private var nameText: TextView? = null

    private var lastUpdatedText: TextView? = null

    private var openButton: SelectionButton? = null
    private var reloadButton: SelectionButton? = null
    private var removeFromDeviceButton: SelectionButton? = null
    private var deleteFromAccountButton: SelectionButton? = null

    /**
     * Built once in onCreate from a single factory; bindSnippet relies on the data-size and area
     * formatters being ready.
     */
    private lateinit var dateFormatter: DateFormatter
    private lateinit var durationFormatter: DurationFormatter
    private lateinit var dataSizeFormatter: DataSizeFormatter
    private lateinit var areaFormatter: AreaFormatter

    /**
     * Holds the one progress snackbar. showProgressSnackbar uses it to avoid stacking a second
     * one, and the receiver and onResume use it to dismiss it.
     */
    private var snackbar: Snackbar? = null
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it only hears
     * broadcasts while the page is in the foreground.
     */
    private var downloadReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the loaded arguments and live data survive configuration
        // changes.
        viewModel = ViewModelProvider(this).get(OfflineMapViewModel::class.java)

        try {
            // If the arguments cannot be read (IllegalArgumentException), the user gets an error
            // toast and the page is closed through the delegate. The rest of onCreate still runs
            // afterwards.
            viewModel.loadArguments(arguments)
        } catch (ex: IllegalArgumentException) {
            Toast.makeText(requireContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show()
            delegate.close()
        }

        FormatterFactory.create(requireContext()).also {
            dateFormatter = it.createDateFormatter()
            durationFormatter = it.createDurationFormatter()
            dataSizeFormatter = it.createDataSizeFormatter()
            areaFormatter = it.createAreaFormatter()
        }

        // Success, cancel and failure dismiss the snackbar and re-enable account deletion for any
        // map. Only failure and progress check the map id. For example, a progress broadcast for
        // another map leaves this page untouched, but that map's success broadcast still dismisses
        // the snackbar here.
        downloadReceiver = object : DownloadStateListener() {
            override fun onDownloadSuccess(downloadState: DownloadState) {
                snackbar?.dismiss()
                deleteFromAccountButton?.isEnabled = true
            }

            override fun onDownloadCancel(downloadState: DownloadState) {
                snackbar?.dismiss()
                deleteFromAccountButton?.isEnabled = true
            }

            override fun onDownloadFailed(downloadState: DownloadState) {
                snackbar?.dismiss()
                deleteFromAccountButton?.isEnabled = true
                // Only a failure for this map is passed into the view model, so the page's own
                // download state can be updated.
                if (downloadState.offlineMapId == viewModel.offlineMapId) {
                    viewModel.updateDownloadState(downloadState)
                }
            }

            override fun onDownloadProgress(downloadState: DownloadState) {
                if (downloadState.offlineMapId == viewModel.offlineMapId) {
                    showProgressSnackbar()
                    deleteFromAccountButton?.isEnabled = false
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates the layout, wires the toolbar and caches every view that bindSnippet and
        // onStateChanged update later.
        val holder = LayoutHolder.inflate(R.layout.fragment_offline_map_details_module, inflater, container)
        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))

        scrollContainer = holder.findView(R.id.scroll_container)
        loadingStateView = holder.findView(R.id.loading_state)
        // Starts idle so the loading view shows nothing until the first state is observed.
        loadingStateView?.state = LoadingStateView.State.IDLE

        previewImage = holder.findView(R.id.image_map_preview)

        titleText = holder.findView(R.id.text_map_title)
        sizeText = holder.findView(R.id.text_estimated_size)
        areaText = holder.findView(R.id.text_area)
        nameText = holder.findView(R.id.text_map_name)

        lastUpdatedText = holder.findView(R.id.text_last_updated)

        openButton = holder.findView(R.id.button_open)
        reloadButton = holder.findView(R.id.button_reload_data)
        removeFromDeviceButton = holder.findView(R.id.button_remove_from_device)
        deleteFromAccountButton = holder.findView(R.id.button_delete_from_account)

        markInsetsDirty(holder.view)

        return holder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both observers follow lifecycleOwner. A null snippet pair is ignored, so the page keeps
        // its last bound content.
        viewModel.state.observe(lifecycleOwner, ::onStateChanged)
        viewModel.snippet.observe(lifecycleOwner) { pair ->
            pair?.also { (mapSnippet, offlineMapSnippetData) ->
                bindSnippet(mapSnippet, offlineMapSnippetData)
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Broadcasts sent while the page is paused are lost; onResume makes up for this below.
        downloadReceiver?.run {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(this)
        }
    }

    override fun onResume() {
        super.onResume()

        downloadReceiver?.run {
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(this,
                DownloadStateListener.createFilter())
        }

        // When the save service is still running, it is started again with broadcast_progress set.
        // Otherwise the snackbar left over from before the pause is dismissed, because the end of
        // the download may have been broadcast while no receiver was registered.
        if (SaveOfflineService.isRunning()) {
            requireContext().startService(
                Intent(requireContext(), SaveOfflineService::class.java)
                    .putExtra("broadcast_progress", true)
            )
        } else {
            snackbar?.dismiss()
        }
    }

    private fun onStateChanged(state: OfflineMapViewModel.ViewState?) {
        // BUSY hides the content behind the loading view. IDLE and null show the content. DELETED
        // closes the page.
        when (state) {
            OfflineMapViewModel.ViewState.BUSY -> {
                loadingStateView?.state = LoadingStateView.State.BUSY
                scrollContainer?.visibility = View.GONE
            }
            OfflineMapViewModel.ViewState.IDLE, null -> {
                loadingStateView?.state = LoadingStateView.State.IDLE
                scrollContainer?.visibility = View.VISIBLE
            }
            OfflineMapViewModel.ViewState.DELETED -> delegate.close()
        }
    }

    /**
     * Runs on every snippet emission. It re-sets all texts and click listeners, so the handlers
     * always capture the newest snippet objects.
     */
    fun bindSnippet(mapSnippet: OtherSnippet, offlineMapSnippetData: OfflineMapSnippetData) {
        previewImage?.run {
            // The preview is resized to the portrait size from ImageTransforms before loading, so
            // the image slot has fixed dimensions.
            layoutParams.let { layoutParams ->
                val (width, height) = ImageTransforms.getPortraitSize(requireContext())
                layoutParams.width = width
                layoutParams.height = height
                this.layoutParams = layoutParams
            }

            // A preview URI exists only when the snippet carries an offline map. Without one,
            // nothing is loaded into the image.
            val mapPreviewUri = offlineMapSnippetData.offlineMap?.let { offlineMap ->
                MapSnapshotBitmapLoader.uriForOfflineMap(requireContext(), offlineMap)
            }
            if (mapPreviewUri != null) {
                // Loaded through Glide at low priority with a cross-fade, so the preview does not
                // hold up other image requests.
                OAGlide.with(this@OfflineMapDetailsFragment)
                    .load(PluggableBitmapData.builder().uri(mapPreviewUri.toString()).build())
                    .priority(Priority.LOW)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(this)
            }

            setOnClickListener { onPreviewClick(mapSnippet, offlineMapSnippetData, it) }
        }

        setToolbarTitle2(mapSnippet.title)
        titleText?.text = mapSnippet.title
        // Uses downloadedBytes, or 0 when there is no offline map.
        sizeText?.text =
            ResourceTextBuilder.createWithResource(requireContext(), R.string.estimated_size_with_placeholder)
                .withValue(dataSizeFormatter.measureBytes(offlineMapSnippetData.offlineMap?.downloadedBytes ?: 0L).text)
                .text
        // The size line is shown only when a local offline map id exists, meaning the map is on
        // the device.
        sizeText?.isVisible = offlineMapSnippetData.localOfflineMapId != null

        // GeoUtils measures the bounding box rectangle, and the division by 1,000,000 converts
        // square metres to square kilometres. For example, 25,000,000 becomes 25. A missing bbox
        // gives 0.0.
        val area = mapSnippet.bbox?.let {
            GeoUtils.area(MapBounds.boundingBoxToRectangle(it))
        } ?: 0.0
        areaText?.text =
            ResourceTextBuilder.createWithResource(requireContext(), R.string.area_with_placeholder)
                .withValue(areaFormatter.setAreaKilometers(area / 1_000_000).format())
                .text
        // The name falls back in order: the view model's map config title, then the offline map's
        // config name, then "-".
        nameText?.text =
            ResourceTextBuilder.createWithResource(requireContext(), R.string.map_with_placeholder)
                .withValue(viewModel.mapConfig?.title ?: offlineMapSnippetData.offlineMap?.mapConfig?.name ?: "-")
                .text

        // 131093: numeric date with year and time
        val lastUpdated = DateTimeText.parse(requireContext(), offlineMapSnippetData.offlineMap?.meta?.timestamp?.lastModifiedAt, null)
            .formatWithFlags(131093)
        // lastModifiedAt may be null along the chain, and is passed to DateTimeText.parse with a
        // null default.
        lastUpdatedText?.text =
            ResourceTextBuilder.createWithResource(requireContext(), R.string.last_modified_with_placeholder)
                .withValue(lastUpdated)
                .text

        // The label reads "view details" when the map belongs to a point of interest. Either way
        // the click goes to openMap, which prefers the related object.
        openButton?.text = getString(
            if (offlineMapSnippetData.belongsToOoi()) R.string.viewDetails else R.string.map_open
        )
        openButton?.setOnClickListener { onOpenButtonClick(mapSnippet, offlineMapSnippetData, it) }

        // The label reads "update" for maps on the device; the button is visible whenever a map
        // config is known.
        reloadButton?.text = getString(
            if (offlineMapSnippetData.localOfflineMapId != null) R.string.update_map_data else R.string.download
        )
        reloadButton?.isVisible = viewModel.mapConfig != null
        reloadButton?.setOnClickListener { onReloadClick(mapSnippet, offlineMapSnippetData, it) }

        // Only maps stored on the device can be removed from it.
        removeFromDeviceButton?.isVisible = offlineMapSnippetData.localOfflineMapId != null
        removeFromDeviceButton?.setOnClickListener { onRemoveFromDeviceClick(it) }

        // The delete button is always visible. Its enabled state is changed by the download
        // broadcasts and by reloadOfflineMap.
        deleteFromAccountButton?.setOnClickListener { onDeleteFromAccountClick(it) }
    }

    /**
     * Tapping the preview behaves exactly like the open button.
     */
    private fun onPreviewClick(mapSnippet: OtherSnippet, offlineMapSnippetData: OfflineMapSnippetData, view: View) {
        openMap(mapSnippet, offlineMapSnippetData)
    }

    private fun onOpenButtonClick(mapSnippet: OtherSnippet, offlineMapSnippetData: OfflineMapSnippetData, view: View) {
        openMap(mapSnippet, offlineMapSnippetData)
    }

    private fun onReloadClick(mapSnippet: OtherSnippet, offlineMapSnippetData: OfflineMapSnippetData, @Suppress("UNUSED_PARAMETER") view: View) {
        // The access gate calls back with whether offline use is granted, and the download
        // decision is made with that flag.
        UserAccessGate.whenOfflineAllowed(this) { isOfflineGranted ->
            reloadOfflineMap(mapSnippet, offlineMapSnippetData, isOfflineGranted)
        }
    }

    private fun reloadOfflineMap(mapSnippet: OtherSnippet, offlineMapSnippetData: OfflineMapSnippetData, isOfflineGranted: Boolean) {
        // Downloading needs a map config that is available offline, plus one of three things:
        // granted access, a config that allows downloads, or both resource flags set. Because &&
        // binds tighter than ||, the two flags count only together. For example, with access not
        // granted, downloads not allowed, destination enabled and offline disabled, the code skips
        // to the upgrade path below.
        viewModel.mapConfig?.let { mapConfig ->
            if (mapConfig.isAvailableOffline && (isOfflineGranted || mapConfig.isOfflineDownloadAllowed || resources.getBoolean(R.bool.destination_app__enabled) && resources.getBoolean(R.bool.offline__enabled))) {
                // Without a network, a toast is shown 80 dp above the bottom and nothing else
                // changes.
                if (!ConnectivityHelper.isNetworkAvailable(context)) {
                    Toast.makeText(context, R.string.no_internet_connect, Toast.LENGTH_SHORT).apply {
                        setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0,
                            DimensionUtils.dpToPixelSize(
                                requireContext(), 80f
                            )
                        )
                        show()
                    }
                    return
                }

                // Account deletion is disabled and the snackbar shown before the service starts,
                // so the page reflects the download at once.
                deleteFromAccountButton?.isEnabled = false
                showProgressSnackbar()

                // The current copy on the device is removed before the new download begins.
                viewModel.removeFromDevice()

                // The service gets the snippet id. If the offline map has a related object, it
                // gets that object's id; otherwise it gets the union of the map's bounding boxes.
                val bundle = Bundle()
                bundle.putString("offline_map_id", mapSnippet.id)
                val relatedOoiId = offlineMapSnippetData.offlineMap?.relatedObject?.id
                if (relatedOoiId != null) {
                    bundle.putString("ooi_id", relatedOoiId)
                } else {
                    bundle.putParcelable("lat_lng_bounds",
                        MapBounds.unionToLatLngBounds(offlineMapSnippetData.offlineMap!!.boundingBoxes))
                }
                val maxZoomLimit = offlineMapSnippetData.offlineMap?.maxZoom
                // Only a positive max zoom is passed on; null or 0 leaves the key out.
                if (maxZoomLimit != null && maxZoomLimit > 0) {
                    bundle.putInt("max_zoom_limit", maxZoomLimit)
                }

                requireActivity().startService(Intent(activity, SaveOfflineService::class.java).apply {
                    putExtras(bundle)
                })

                startActivity(IntentFactory.createOfflineDialogIntent(context))
                // Returning here keeps the upgrade path below from running after a download has
                // started.
                return
            }
        }
        // Reached when there is no map config or downloading is not permitted. The offline
        // download screen opens only when pro account upgrades are active; otherwise the click
        // does nothing.
        if (PurchaseSettings.isProAccountUpgradesActive(requireContext())) {
            val event = Analytics2.ShowcaseTrackingEvent.OFFLINE_DOWNLOAD
            Analytics2.trackEvent(event)
            Analytics2.logEvent(event)
            Navigator.navigateToOfflineDownload(this)
        }
    }

    private fun onRemoveFromDeviceClick(view: View) {
        // Clicks on a disabled button are ignored.
        if (!view.isEnabled) { return }

        showDialog(
            AlertDialogFragment.newBuilder()
                .title(resources.getString(R.string.remove_confirm_downloadedcontent) )
                .positiveButton(getString(R.string.ok))
                .negativeButton(getString(R.string.cancel))
                .cancelable(true)
                .cancelableOnTouchOutside(true)
                .build(),
            TAG_ALERT_DIALOG_REMOVE_FROM_DEVICE
        )
    }

    private fun onDeleteFromAccountClick(view: View) {
        showDialog(
            AlertDialogFragment.newBuilder()
                .title(resources.getString(R.string.delete_confirm_downloadedcontent))
                .positiveButton(getString(R.string.ok))
                .negativeButton(getString(R.string.cancel))
                .cancelable(true)
                .cancelableOnTouchOutside(true)
                .build(),
            TAG_ALERT_DIALOG_REMOVE_FROM_ACCOUNT
        )
    }

    /** The page's rename item (its toolbar menu) asks for the new name, answered under [TAG_RENAME_MAP]. */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        // Every item other than rename is handed to the superclass.
        if (menuItem.itemId != R.id.item_rename) return super.onMenuItemSelected(menuItem)
        showDialog(SnippetListFragment.renameMapDialog(requireContext()), TAG_RENAME_MAP)
        return true
    }

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // Each dialog is identified by its tag. Only the positive button acts; negative and cancel
        // do nothing.
        when (fragment.tag) {
            TAG_ALERT_DIALOG_REMOVE_FROM_DEVICE -> {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    viewModel.removeFromDevice()
                }
            }
            TAG_ALERT_DIALOG_REMOVE_FROM_ACCOUNT -> {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    viewModel.removeFromAccount()
                }
            }
            TAG_RENAME_MAP -> {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    // A rename with no input text is ignored.
                    fragment.inputText?.let {
                        viewModel.renameMap(it)
                    }
                }
            }
        }
    }

    private fun showProgressSnackbar() {
        // Does nothing without a view, and does not stack a second snackbar while one is shown.
        val view = this.view ?: return

        if (snackbar?.isShown == true) {
            return
        }

        // The snackbar is indefinite, so it stays until the receiver or onResume dismisses it. Its
        // Details action opens the offline dialog.
        snackbar = Snackbar.make(
            view,
            ResourceTextBuilder.createWithResource(requireContext(), R.string.map_save_offline_in_progress).text, Snackbar.LENGTH_INDEFINITE
        ).setAction(R.string.details) {
            startActivity(IntentFactory.createOfflineDialogIntent(requireContext()))
        }.apply {
            // Tints both the message and the action text white.
            ViewLayoutUtils.tintSnackbarText(this, R.color.oa_white, R.color.oa_white)
        }
        snackbar?.show()
    }

    fun openMap(mapSnippet: OtherSnippet, offlineMapSnippetData: OfflineMapSnippetData) {
        // If the map has a related object, that object's details page opens with its id and type.
        // Otherwise the map opens on the snippet's bbox with the config name and style. If the map
        // has neither a config nor a bbox, nothing happens.
        offlineMapSnippetData.offlineMap?.relatedObject?.id?.let {
            delegate.navigateTo(
                OoiDetailsFragment.newInstanceForId(it, offlineMapSnippetData.offlineMap?.relatedObject?.type),
                null
            )
        } ?: offlineMapSnippetData.offlineMap?.mapConfig?.let { config ->
            mapSnippet.bbox?.toLatLngBounds()?.let {
                startActivity(
                    IntentFactory.createShowMapIntent(
                        requireContext(),
                        it,
                        config.name,
                        config.style
                    )
                )
            }
        }
    }

    companion object {
        /**
         * These tags route dialog results in onButtonClick, so each must be unique among the three
         * dialogs.
         */
        private const val TAG_ALERT_DIALOG_REMOVE_FROM_DEVICE = "TAG_ALERT_DIALOG_REMOVE_FROM_DEVICE"
        private const val TAG_ALERT_DIALOG_REMOVE_FROM_ACCOUNT = "TAG_ALERT_DIALOG_REMOVE_FROM_ACCOUNT"
        private const val TAG_RENAME_MAP = "TAG_RENAME_MAP"

        /**
         * Packs the title, toolbar menu id and snippet into the arguments, which loadArguments
         * reads back in onCreate. The cast requires the snippet to be an OoiSnippet; any other
         * OtherSnippet throws ClassCastException.
         */
        fun newInstance(snippet: OtherSnippet, toolbarMenuId: Int): OfflineMapDetailsFragment {
            return OfflineMapDetailsFragment().also {
                val bundle = Bundle()
                bundle.putString("module_title", snippet.title)
                bundle.putInt("module_toolbar_menu_id", toolbarMenuId)
                BundleUtils.put(bundle, "ooi_snippet", snippet as OoiSnippet)
                it.arguments = bundle
            }
        }
    }
}
