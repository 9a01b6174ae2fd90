/*
 * Shows the offline mode screen. It has two switches saved in OfflineSettings, a button that
 * starts a new offline map download, and two child galleries that list offline maps and offline
 * content. Each change to the offline mode switch, and each tap on the download button, first
 * waits for the map interaction and the UserAccessGate callback. Only then does it save the
 * setting, open the download, or go to the save-offline upgrade screen. While the fragment is
 * resumed, a local broadcast receiver turns download-state broadcasts into an indefinite progress
 * snackbar and dismisses it when the download ends.
 */
package app.fragments

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible

import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.snackbar.Snackbar
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.OfflineTypes
import com.zendelix.showcase.offline.SaveOfflineService

import app.access.UserAccessGate
import app.action2.ActionRequest
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.duration.ResourceTextBuilder
import app.extensions.canExecuteTransaction
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.list.EmptyViewConfiguration
import app.menu.Navigator
import app.binding.LayoutHolder
import app.offline.DownloadStateListener
import app.offline.OfflineSettings
import app.support.PurchaseSettings
import app.ui.fragments.Logger2

/**
 * onHeaderButtonClicked tells the two child galleries apart only by the tags they get when they
 * are added in onCreateView.
 */
class OfflineModeFragment : MapContainerFragment(), SnippetGalleryFragment.HeaderActionListener, SnippetListFragment.OnItemClickListener {
    // offline content
    private var rectangleSwitch: MaterialSwitch? = null
    /**
     * These view references are nullable because they are set in onCreateView, and every use goes
     * through safe calls.
     */
    private var offlineModeSwitch: MaterialSwitch? = null
    private var rectangleHint: TextView? = null

    // settings
    private lateinit var offlineSettings: OfflineSettings

    // Download map button
    private var newOfflineMapButton: Button? = null

    /**
     * Holds the current progress snackbar. It stays null until the first progress broadcast
     * arrives and is kept so that later broadcasts can reuse it instead of stacking new ones.
     */
    private var snackbar: Snackbar? = null
    /**
     * This is created in onCreate, so it is always initialized before onResume registers it and
     * onPause unregisters it.
     */
    private lateinit var broadcastReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        offlineSettings = OfflineSettings(requireContext())

        // The receiver is registered only between onResume and onPause, so broadcasts sent while
        // the fragment is paused are missed. onResume makes up for this by asking the service to
        // send its progress again.
        broadcastReceiver = object : DownloadStateListener() {

            override fun onDownloadSuccess(downloadState: DownloadState) {
                snackbar?.dismiss()
            }

            // A progress broadcast shows the in-progress snackbar, while success, failure and
            // cancellation each dismiss it.
            override fun onDownloadProgress(downloadState: DownloadState) {
                // Update the snackbar with a progress
                showSaveOfflineSnackbar()
            }

            override fun onDownloadFailed(downloadState: DownloadState) {
                snackbar?.dismiss()
            }

            override fun onDownloadCancel(downloadState: DownloadState) {
                snackbar?.dismiss()
            }
        }

        // Tracks the feature only on first creation, not when the fragment is recreated from saved
        // state.
        if (savedInstanceState == null) {
            Analytics2.track(Analytics2.Feature2.OFFLINE_MODE)
        }
    }

    /**
     * Inflates the layout and sets each switch from the saved settings before attaching its
     * listener, so the initial values are not written back. It then wires the listeners and adds
     * the child galleries only once.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = LayoutHolder.inflate(R.layout.fragment_offline_mode_module, inflater, container).also { viewHolder ->
        val toolbar = viewHolder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // When the destination-app flag is off, a pro badge image is added to the toolbar.
        if (!resources.getBoolean(R.bool.destination_app__enabled)) {
            toolbar?.let { tb ->
                val upgradeImage = ImageView(tb.context)
                upgradeImage.setImageResource(R.drawable.ic_pro_app_bar_24dp)
                tb.addView(upgradeImage)
            }
        }

        rectangleHint = viewHolder.findView(R.id.offline_map_rectangle_hint)

        offlineModeSwitch = viewHolder.findView(R.id.offline_mode_active)
        // Setting isChecked here comes before the listener is attached further down, so the stored
        // value is not saved again and no access check is triggered.
        offlineModeSwitch?.isChecked = offlineSettings.isOfflineModeEnabled()

        rectangleSwitch = viewHolder.findView(R.id.offline_mode_rectangle_active)

        // The rectangle switch is visible only while offline mode is on.
        rectangleSwitch?.let { rs ->
            rs.isVisible = offlineModeSwitch?.isChecked == true
        }

        rectangleSwitch?.isChecked = offlineSettings.isOfflineMapRectangleEnabled()
        rectangleSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
            onOfflineSettingChanged(buttonView, isChecked)
        }

        // The hint needs both switches on. For example, rectangle on with offline mode off keeps
        // it hidden.
        rectangleHint?.let { hint ->
            val show = rectangleSwitch?.isChecked == true && offlineModeSwitch?.isChecked == true
            hint.isVisible = show
        }

        // An anonymous object is used instead of a lambda so that `this` is the listener itself.
        // The revert path below can then detach it and attach the same instance again.
        offlineModeSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                rectangleSwitch?.let { sw ->
                    sw.isVisible = isChecked
                }

                rectangleHint?.let { hint ->
                    val show = rectangleSwitch?.isChecked == true && isChecked
                    hint.isVisible = show
                }

                val listener = this
                // Visibility updates at once, but saving waits for the access check. The value is
                // saved when offline access is allowed, when the map has a style, or when both
                // resource flags are true. For example, with no access, no style, destination app
                // on and offline off, nothing is saved. If upgrades are active, the user is sent
                // to SAVE_OFFLINE and the switch goes back to off.
                withMapInteraction { mapInteraction ->
                    UserAccessGate.whenOfflineAllowed(this@OfflineModeFragment) { offlineAllowed ->
                        val destinationApp = resources.getBoolean(R.bool.destination_app__enabled)
                        val enableOffline = resources.getBoolean(R.bool.offline__enabled)
                        if (offlineAllowed || mapInteraction.hasMapStyle()
                            || (destinationApp && enableOffline)) {
                            offlineSettings.setOfflineModeEnabled(isChecked)
                        } else if (PurchaseSettings.isProAccountUpgradesActive(requireContext())) {
                            Navigator.navigate(this@OfflineModeFragment, ActionRequest.Config(Navigator.Destination.SAVE_OFFLINE))

                            // Revert the switch without triggering this listener again
                            offlineModeSwitch?.setOnCheckedChangeListener(null)
                            offlineModeSwitch?.isChecked = false
                            offlineModeSwitch?.setOnCheckedChangeListener(listener)
                        } else {
                            // In this branch the value is only logged and not saved, and the
                            // switch stays where the user left it.
                            Logger2.log(
                                listener.javaClass.name,
                                "Users should not have the UI option to download items, please check this!"
                            )
                        }
                    }
                }
            }
        })

        newOfflineMapButton = viewHolder.findView(R.id.button_new_offline_map)
        // The button stays hidden until the access check in onMapInteractionReady decides whether
        // to show it.
        newOfflineMapButton?.isVisible = false

        withMapInteraction { mapInteraction -> onMapInteractionReady(mapInteraction) }

        newOfflineMapButton?.setOnClickListener(this::onNewOfflineMapClick)

        // The container-empty check stops duplicate galleries when the child fragments are
        // restored on recreation. canExecuteTransaction keeps the commit from running when a
        // transaction is not allowed.
        if (this.canExecuteTransaction() && childFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            // The two lists share their setup: no action menus, no swipe refresh, no nested
            // scrolling, and at most three visible items. They differ only in the flags passed to
            // setFilteredSource and in their empty-view text.
            val offlineMaps = SnippetListFragment.newBuilder()
                .clearActionMenus()
                .setSwipeToRefresh(false)
                .setNestedScrollingEnabled2(false)
                .setFilteredSource(false, true, 2500)
                .setMaxVisibleItems(3)
                .setEmptyViewConfiguration(
                    EmptyViewConfiguration.builder()
                        .setImageResId(R.drawable.tours_empty)
                        .setText(getString(R.string.message_no_offline_maps_yet))
                        .build()
                )

            val offlineMapsFragment = SnippetGalleryFragment.newBuilder()
                .setTitle(getString(R.string.offline_maps))
                .setIconResId(R.drawable.ic_map)
                .setShowCountAsSubtitle(true)
                .setLargePadding(true)
                .setShowButton(true)
                .setDisplay(offlineMaps)
                .build()

            val offlineContent = SnippetListFragment.newBuilder()
                .clearActionMenus()
                .setSwipeToRefresh(false)
                .setNestedScrollingEnabled2(false)
                .setFilteredSource(true, false, 2500)
                .setMaxVisibleItems(3)
                .setEmptyViewConfiguration(
                    EmptyViewConfiguration.builder()
                        .setImageResId(R.drawable.tours_empty)
                        .setText(getString(R.string.tours_no_content))
                        .build()
                )

            val offlineContentFragment = SnippetGalleryFragment.newBuilder()
                .setTitle(getString(R.string.offline_content))
                .setIconResId(R.drawable.ic_offline)
                .setShowCountAsSubtitle(true)
                .setLargePadding(true)
                .setShowButton(true)
                .setDisplay(offlineContent)
                .build()

            // Both galleries go into the same container. The tags given here are the ones
            // onHeaderButtonClicked matches.
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, offlineMapsFragment, "offline_maps_fragment")
                .add(R.id.fragment_container, offlineContentFragment, "offline_content_fragment")
                .commit()
        }

        markInsetsDirty(viewHolder.findView<View>(R.id.fragment_container))
    }.view

    override fun onPause() {
        super.onPause()
        // This pairs with the registration in onResume, so the receiver never outlives the resumed
        // state.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        // Registering before the service restart below makes sure the progress broadcast it
        // triggers can be received.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(broadcastReceiver, DownloadStateListener.createFilter())

        // If there's an ongoing map save request, update the downloading progress
        if (SaveOfflineService.isRunning()) {
            // Restarting the running service with broadcast_progress set asks it for a progress
            // broadcast, which the receiver turns into the snackbar. When no save is running, any
            // leftover snackbar is dismissed instead.
            requireContext().startService(
                Intent(requireContext(), SaveOfflineService::class.java)
                    .putExtra("broadcast_progress", true)
            )
        } else {
            snackbar?.dismiss()
        }
    }

    private fun onOfflineSettingChanged(button: CompoundButton, isChecked: Boolean) {
        // The hint follows only this switch here, because the rectangle switch is visible only
        // while offline mode is on.
        offlineSettings.setOfflineMapRectangleEnabled(isChecked)
        rectangleHint?.isVisible = isChecked
    }

    private fun onMapInteractionReady(mapInteraction: MapBoxFragment.MapInteraction) {
        UserAccessGate.whenOfflineAllowed(this) { offlineAllowed ->
            updateNewMapButtonVisibility(offlineAllowed)
        }
    }

    private fun updateNewMapButtonVisibility(offlineAllowed: Boolean) {
        // The button is visible when any one of three things holds. For example, with offline
        // access denied but upgrades active, it still shows, and a tap leads into the upgrade
        // branch of openOfflineMapDownload.
        newOfflineMapButton?.isVisible = offlineAllowed || PurchaseSettings.isProAccountUpgradesActive(requireContext()) || (resources.getBoolean(R.bool.destination_app__enabled) && resources.getBoolean(R.bool.offline__enabled))
    }

    /**
     * A tap runs through withMapInteraction, then the access callback, and then
     * openOfflineMapDownload.
     */
    private fun onNewOfflineMapClick(view: View?): Unit = withMapInteraction { mapInteraction -> onMapInteractionForNewMap(mapInteraction) }

    private fun onMapInteractionForNewMap(mapInteraction: MapBoxFragment.MapInteraction) {
        UserAccessGate.whenOfflineAllowed(this) { offlineAllowed ->
            openOfflineMapDownload(mapInteraction, offlineAllowed)
        }
    }

    /**
     * Opens the offline map download for the current map, or the save-offline upgrade screen
     * when offline access is not available.
     *
     * @param mapInteraction the [MapBoxFragment.MapInteraction] of the used map
     * @param offlineAllowed whether offline access is allowed for the user
     */
    private fun openOfflineMapDownload(mapInteraction: MapBoxFragment.MapInteraction, offlineAllowed: Boolean) {
        val destinationApp = resources.getBoolean(R.bool.destination_app__enabled)
        val enableOffline = resources.getBoolean(R.bool.offline__enabled)
        // No offline access and no map available: offer the upgrade flow if upgrades are active
        if (!offlineAllowed && !mapInteraction.hasMapStyle() && (!destinationApp || !enableOffline)) {
            if (PurchaseSettings.isProAccountUpgradesActive(requireContext())) {
                Navigator.navigate(this, ActionRequest.Config(Navigator.Destination.SAVE_OFFLINE))
            } else {
                Logger2.log(
                    OfflineModeFragment::class.java.name,
                    "Users should not have the UI option to download items, please check this!"
                )
            }
        } else {
            // A download starts only if the map style is remote or present. Otherwise a toast says
            // aerial download is not available. handleNavigationBack runs before the download
            // activity starts.
            if (mapInteraction.isMapStyleRemote || mapInteraction.hasMapStyle()) {
                handleNavigationBack()
                startActivity(IntentFactory.createDownloadNewMapIntent(requireContext()))
            } else {
                Toast.makeText(
                    requireContext(),
                    requireContext().getString(R.string.map_download_aerial_not_available),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onHeaderButtonClicked(fragment: SnippetGalleryFragment) {
        // Tags other than the two added in onCreateView are ignored.
        when (fragment.tag) {

            "offline_maps_fragment" -> {
                delegate.openFragmentWithTransitions(
                    OfflineDownloadFragment.create(requireContext(), OfflineTypes.Type.MAP),
                    null
                )
            }

            "offline_content_fragment" -> {
                delegate.openFragmentWithTransitions(
                    OfflineDownloadFragment.create(requireContext(), OfflineTypes.Type.OOI),
                    null
                )
            }
        }
    }

    override fun onLargeButtonClicked(fragment: SnippetGalleryFragment) {
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // Item taps are handed to Navigator together with the list fragment that reported them.
        Navigator.openSnippet(fragment, snippet)
    }

    private fun showSaveOfflineSnackbar() {
        // After onDestroyView there is no view to anchor the snackbar, so a late progress
        // broadcast does nothing.
        val view = view ?: return

        // Creates a new snackbar only when none is shown or queued, so repeated progress broadcasts
        // do not stack snackbars.
        if (snackbar == null || snackbar?.isShownOrQueued() != true) {
            // LENGTH_INDEFINITE keeps the snackbar up until a success, failure or cancel
            // broadcast, or onResume, dismisses it.
            snackbar = Snackbar.make(
                view,
                ResourceTextBuilder.createWithResource(
                    requireContext(),
                    R.string.map_save_offline_in_progress
                ).text,
                Snackbar.LENGTH_INDEFINITE
            )
                .setAction(R.string.details, this::onSnackbarDetailsClick)

            snackbar?.let { sb ->
                ViewLayoutUtils.tintSnackbarText(sb, R.color.oa_white, R.color.oa_white)

                sb.show()
            }
        }
    }

    private fun onSnackbarDetailsClick(view: View) {
        // The Details action opens the offline dialog activity instead of acting on the snackbar.
        startActivity(IntentFactory.createOfflineDialogIntent(requireContext()))
    }

    companion object Factory {

        @JvmStatic
        fun newInstance(): OfflineModeFragment {
            val bundle = Bundle()
            // The module_title_id argument carries the title resource for this screen.
            bundle.putInt("module_title_id", R.string.offline_mode)
            return OfflineModeFragment().apply {
                this.arguments = bundle
            }
        }
    }
}
