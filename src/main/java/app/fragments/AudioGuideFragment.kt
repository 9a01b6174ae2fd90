/*
 * Shows the audio guide screen, with a switch that turns the guide on or off and a list of nearby
 * audio guide items. onCreate gets the view model and the AudioGuideManager, and onCreateView
 * inflates the layout and sets the switch from stored preferences. Toggling the switch sends start
 * or stop intents to AudioGuideService, but starting first requires location permission and
 * enabled location settings. The fragment binds to the service from onStart to onStop and
 * registers itself as a listener, and onActiveChanged copies the active state back into the
 * switch. A tapped nearby item goes to the player if it is active; otherwise it waits in
 * detailedItem until the next active-state change.
 */
package app.fragments

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.materialswitch.MaterialSwitch
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.Analytics2
import audioplayer.AudioGuidePlayer
import com.zendelix.showcase.content.audioguide.player.AudioGuideManager
import com.zendelix.showcase.content.audioguide.player.AudioGuideService
import com.zendelix.showcase.framework.MapContainerFragment
import kotlin.jvm.JvmStatic
import com.google.android.exoplayer2.MediaItem
import app.ui.fragments.LocationSettingsHelper
import app.audioguide.NearbyAudioGuidesFragment
import app.gallery2.SnippetListFragment
import app.binding.LayoutHolder
import app.list.EmptyViewConfiguration
import app.viewmodel.AudioGuideIdsViewModel
import app.fennolio.AudioGuidePreferences
import app.geo.ProjectRegionChecker
import app.location.LocationUtils
import app.extensions.toApiLocation
import app.shell.AppLogger
import app.menu.Navigator
import dialog.AlertDialogFragment
import app.permissions.PermissionUtils
import androidx.core.content.ContextCompat as ContextHelper

class AudioGuideFragment : MapContainerFragment(),
    CompoundButton.OnCheckedChangeListener,
    AudioGuideManager.AudioGuideManagerListener,
    NearbyAudioGuidesFragment.Listener,
    SnippetListFragment.OnItemClickListener,
    AlertDialogFragment.ButtonListener {

    companion object {
        @JvmStatic
        fun newInstance(): AudioGuideFragment {
            return AudioGuideFragment()
        }
    }

    /**
     * Set in onCreate, which runs before onActivityCreated starts observing it.
     */
    private lateinit var viewModel: AudioGuideIdsViewModel

    private var audioGuideService: AudioGuideService? = null
    private var audioGuideSwitch: MaterialSwitch? = null
    private var currentTitle: TextView? = null

    private var player: AudioGuideManager? = null
    /**
     * Holds a tapped item while the player is inactive; onActiveChanged passes it to
     * insertAudioGuide and then clears it, so it is inserted only once.
     */
    private var detailedItem: OoiDetailed? = null

    private var audioGuideContent: ConstraintLayout? = null
    private var playerView: AudioGuidePlayer? = null


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each emission replaces the child list fragment, so new ids always rebuild the list
        // instead of updating it.
        viewModel.audioGuideIds.observe(lifecycleOwner) { ids ->
            showNearbyList(ids)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(AudioGuideIdsViewModel::class.java)
        player    = AudioGuideManager.getInstance(requireContext())

        // A saved state exists only when the fragment is recreated, so the feature is tracked once
        // per fresh open and not again after rotation.
        if (savedInstanceState == null) {
            Analytics2.trackFeature(Analytics2.Feature2.AUDIO_GUIDE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        Analytics2.trackScreen(null, this)

        val holder = LayoutHolder.create(R.layout.fragment_audio_guide, inflater, container)

        holder.findView<Toolbar>(R.id.toolbar)
            .also { toolbar ->
                setupToolbar(toolbar)
                toolbar.title = getString(R.string.audio_guide)
            }

        // The checked state is set before the listener is attached on the next line, so restoring
        // it here does not run setServiceEnabled.
        audioGuideSwitch = holder.findView<MaterialSwitch>(R.id.offline_mode_active)?.also {
            it.isChecked = AudioGuidePreferences(requireContext()).isAudioGuideActive()
        }
        audioGuideSwitch?.setOnCheckedChangeListener(this)

        currentTitle = holder.findView(R.id.current_playing_title)

        audioGuideContent = holder.findView(R.id.audio_guide_content)

        // The player view is created only if the layout contains the content container.
        audioGuideContent?.let {
            playerView = AudioGuidePlayer(
                requireContext(),
                it,
                AudioGuidePlayer.Mode.REMOTE_ONLY
            )
        }

        markInsetsDirty(holder.findView(R.id.fragment_container))

        return holder.view
    }

    override fun onCheckedChanged(
        buttonView: CompoundButton?, isChecked: Boolean
    ) {
        // User toggles and programmatic isChecked changes both arrive here; setServiceEnabled
        // returns early when the state already matches.
        setServiceEnabled(isChecked)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // checkLocationEnabled is only evaluated if the permission result succeeds; if either
        // check fails, the switch goes back to off.
        val enableService = PermissionUtils.handleLocationPermissionResult(
            requireContext(), requestCode, arrayOf(*permissions), grantResults    )
                && LocationSettingsHelper.checkLocationEnabled(this)
        if (enableService) {
            startService()
        } else {
            audioGuideSwitch?.isChecked = false
        }
    }

    override fun onStart() {
        super.onStart()
        // Binding here and unbinding in onStop keeps the listener registration tied to the visible
        // lifetime.
        bindToService()
    }

    override fun onStop() {
        unbindFromService()
        super.onStop()
    }

    private fun bindToService() {
        // BIND_AUTO_CREATE creates the service if needed, so the listener can be attached before
        // the user starts the guide.
        activity?.bindService(Intent(activity, AudioGuideService::class.java),
                              serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun unbindFromService() {
        // With no activity, neither the unbind nor the listener removal happens.
        if (activity != null) {
            activity?.unbindService(serviceConnection)
            audioGuideService?.removeListener(this)
            audioGuideService = null
        }
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The binder is cast directly to LocalBinder to get the service instance.
            audioGuideService = (service as AudioGuideService.LocalBinder).getService()
            audioGuideService?.addListener(this@AudioGuideFragment)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            audioGuideService?.removeListener(this@AudioGuideFragment)
            audioGuideService = null
        }
    }

    private fun showNearbyList(ids: List<String>?) {
        // With an empty result, the hint depends on the last known location and the project region
        val lastKnownLocation =
            if (ids != null && ids.isEmpty()) {
                LocationUtils.getLastKnownLocation(context)
            } else {
                null
            }
        // Only an empty, non-null result with a known location outside the project region picks the
        // region message; null ids or no location fall back to the generic empty hint.
        val messageResId =
            if (lastKnownLocation != null && ProjectRegionChecker.isOutsideRegion(
                    context,
                    lastKnownLocation.toApiLocation()
                )
            ) {
                R.string.alert_not_in_project_region
            } else {
                R.string.audio_guide_nearby_empty_message
            }

        val emptyViewConfiguration =
            EmptyViewConfiguration.builder()
                .setImageResId(R.drawable.lists_empty)
                .setText(requireContext().getString(R.string.nothing_found_title))
                .setHint(requireContext().getString(messageResId))
                .build()
        val nearbyFragment = NearbyAudioGuidesFragment.Builder()
            .setDataSourceIds(ids)
            .setEmptyViewConfiguration(emptyViewConfiguration)

            .build()

        nearbyFragment.setListener(this)
        // The replace with a fixed tag swaps out the previous list instead of stacking a new one
        // for each emission.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_container, nearbyFragment, "item_snippets_nearby_fragment")
            .commit()
    }

    private fun setServiceEnabled(enabled: Boolean) {
        if (activity == null) return

        // For example, if the service is playing and enabled is true, nothing is sent. A null
        // service compares null with enabled, which is false, so the method continues.
        if (audioGuideService?.isAudioGuidePlaying == enabled) return

        if (!enabled) {
            AppLogger.log("service stopped by user")
            val stopIntent = Intent(activity, AudioGuideService::class.java)
            stopIntent.action = "action_audio_guide_stop"
            // Stopping also goes through startForegroundService, carrying the stop action, rather
            // than stopService.
            ContextHelper.startForegroundService(requireActivity(), stopIntent)
        } else {
            // Start only if allowed
            val isLocationPermissionAllowed = PermissionUtils.requestLocationPermission(this)
            if (isLocationPermissionAllowed && LocationSettingsHelper.checkLocationEnabled(this)) {
                startService()
            } else {
                audioGuideSwitch?.isChecked = false
            }
        }
    }

    private fun startService() {
        if (activity == null) return

        AppLogger.log("service started by user")
        val startIntent = Intent(requireActivity(), AudioGuideService::class.java)
        startIntent.action = "action_audio_guide_start"
        ContextHelper.startForegroundService(requireActivity(), startIntent)
    }

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        LocationSettingsHelper.handleDialogResult(fragment, which)
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        Navigator.openSnippet(fragment, snippet)
    }

    override fun onActiveChanged(active: Boolean) {
        // This assignment triggers onCheckedChanged, which returns early because the service state
        // already matches.
        audioGuideSwitch?.isChecked = active

        if (active) {
            Analytics2.startAudioGuideTracking()
        } else {
            Analytics2.stopAudioGuideTracking()
        }

        // A pending item is handed over on the next state change, whether it is true or false.
        detailedItem?.let {
            player?.insertAudioGuide(it)
            detailedItem = null
        }
    }

    override fun onPausedChanged(paused: Boolean) {
    }

    override fun onItemChanged(
        mediaItem: MediaItem?, ooiDetailed: OoiDetailed?
    ) {
    }

    override fun onFragmentItemClick(fragment: NearbyAudioGuidesFragment, item: OoiDetailed) {
        // A null player counts as inactive, so the tap then takes the service-start path.
        if (player?.isActive == true) {
            player?.appendAudioGuide(item)
        } else {
            // The item is kept until onActiveChanged fires after the start, then inserted.
            detailedItem = item
            setServiceEnabled(true)
        }
    }
}
