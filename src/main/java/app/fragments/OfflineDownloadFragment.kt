/*
 * Lists offline maps or offline content, depending on the type given to create, and shows a
 * progress snackbar while a download of that type runs. create builds type-specific list arguments
 * and stores the type; onCreate reads the type back and builds a download broadcast receiver. The
 * receiver is registered in onResume and unregistered in onPause, so it listens only while the
 * screen is resumed. Progress broadcasts of the matching type open the snackbar, and any failure,
 * cancellation or success dismisses it.
 */
package app.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.OfflineTypes
import com.zendelix.showcase.offline.SaveOfflineService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.duration.ResourceTextBuilder
import app.gallery2.SnippetListFragment
import app.list.EmptyViewConfiguration
import app.menu.Navigator
import app.offline.DownloadStateListener
import app.models.PagedResult

class OfflineDownloadFragment :
    MapListDestination(),
    SnippetListFragment.OnItemClickListener,
    SnippetListFragment.ClickPolicy {
    /**
     * Kept so that repeated progress events reuse a visible snackbar instead of stacking new ones.
     */
    private var snackbar: Snackbar? = null
    private var offlineType: OfflineTypes.Type? = null
    /**
     * Null until onCreate, so registration before then does nothing.
     */
    private var downloadReceiver: BroadcastReceiver? = null

    companion object Factory {
        @JvmStatic
        fun create(context: Context, type: OfflineTypes.Type): OfflineDownloadFragment {
            // The two types differ in title, action menus, filter flags and empty-view image and
            // text. Both disable swipe-to-refresh and offer only the list view.
            val bundle = when (type) {
                OfflineTypes.Type.MAP ->
                    MapListDestination.createArguments(
                        context.getString(R.string.offline_maps),
                        false,
                        0,
                        arrayOf(MapListDestination.ViewType.LIST),
                        SnippetListFragment.newBuilder()
                            .clearActionMenus()
                            .setSwipeToRefresh(false)
                            .setFilteredSource(false, true, 2500)
                            .setEmptyViewConfiguration(
                                EmptyViewConfiguration.builder()
                                    .setImageResId(R.drawable.ic_map_download_24dp)
                                    .setText(context.getString(R.string.message_no_offline_maps_yet))
                                    .build()
                            )
                    )

                OfflineTypes.Type.OOI ->
                    MapListDestination.createArguments(
                        context.getString(R.string.offline_content),
                        false,
                        0,
                        arrayOf(MapListDestination.ViewType.LIST),
                        SnippetListFragment.newBuilder()
                            .setActionMenus(R.menu.delete_menu)
                            .setSwipeToRefresh(false)
                            .setFilteredSource(true, false, 2500)
                            .setEmptyViewConfiguration(
                                EmptyViewConfiguration.builder()
                                    .setImageResId(R.drawable.ic_download_24dp)
                                    .setText(context.getString(R.string.tours_no_content))
                                    .build()
                            )
                    )
            }

            return OfflineDownloadFragment().apply {
                // Stored as a Serializable so onCreate can recover the type.
                arguments = bundle.apply { this.putSerializable("offline_type", type) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing value, or one that is not an OfflineTypes.Type, leaves offlineType null, and
        // getBoundingBox then returns null.
        offlineType = arguments?.getSerializable("offline_type")?.takeIf { it is OfflineTypes.Type } as? OfflineTypes.Type
        downloadReceiver = object : DownloadStateListener() {
            override fun onDownloadFailed(downloadState: DownloadState) {
                // Failure, cancellation and success dismiss the snackbar whatever the download
                // type.
                snackbar?.dismiss()
            }

            override fun onDownloadCancel(downloadState: DownloadState) {
                snackbar?.dismiss()
            }

            override fun onDownloadSuccess(downloadState: DownloadState) {
                snackbar?.dismiss()
            }

            override fun onDownloadProgress(downloadState: DownloadState) {
                // Only react to downloads of the type shown by this fragment
                if (downloadState.type == offlineType) {
                    showSaveProgress()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        downloadReceiver?.run {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(this)
        }
    }

    override fun onResume() {
        super.onResume()
        downloadReceiver?.run {
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(this, DownloadStateListener.createFilter())
        }

        // When the service is running, it is sent an intent with broadcast_progress set to true.
        // When nothing runs, any snackbar left over from before the pause is dismissed.
        if (SaveOfflineService.isRunning()) {
            requireContext().startService(
                Intent(requireContext(), SaveOfflineService::class.java)
                    .putExtra("broadcast_progress", true)
            )
        } else {
            snackbar?.dismiss()
        }
    }

    override fun allowLongClick(fragment: SnippetListFragment, item: OoiSnippet): Boolean {
        // Only an OtherSnippet whose data is OfflineMapSnippetData with a non-null
        // localOfflineMapId allows a long click; every other item returns false.
        return (item as? OtherSnippet)?.run {
            (data as? OfflineMapSnippetData)?.localOfflineMapId != null
        } ?: false
    }

    override fun onItemClick(fragment: SnippetListFragment, item: OoiSnippet) {
        Navigator.openOoi(fragment, item)
    }

    override fun allowClick(fragment: SnippetListFragment, item: OoiSnippet): Boolean = true

    /**
     * Only the OOI list uses the base bounding box; the map list and an unknown type get null.
     */
    override fun getBoundingBox(pagerData: PagedResult<OoiSnippet>): BoundingBox? {
        return if (offlineType == OfflineTypes.Type.OOI) {
            super.getBoundingBox(pagerData)
        } else {
            null
        }
    }

    /**
     * Returns without effect once the view is gone or while a snackbar is already shown. The
     * snackbar is indefinite, so it stays until the receiver or onResume dismisses it, and its
     * action opens the downloads screen.
     */
    private fun showSaveProgress() {
        val rootView = view ?: return

        if (snackbar?.isShown == true) return

        snackbar = Snackbar.make(
            rootView,
            ResourceTextBuilder.createWithResource(requireContext(), R.string.map_save_offline_in_progress).text,
            Snackbar.LENGTH_INDEFINITE
        )
            .setAction(R.string.details) {
                openDownloads(it)
            }

        // Tints both snackbar text colours white before showing it.
        snackbar?.let { ViewLayoutUtils.tintSnackbarText(it, R.color.oa_white, R.color.oa_white) }
        snackbar?.show()
    }

    private fun openDownloads(view: View) {
        startActivity(IntentFactory.createDownloadsIntent(requireContext()))
    }
}
