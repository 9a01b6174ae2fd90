/*
 * Runs the screen for sharing the device's location with buddies. It offers a sharing switch, a
 * choice of how long sharing lasts, a grid of followers, a share link and a watch list of buddies.
 * Followers, the share link and the current user arrive through LiveData. Settings are read from
 * PelvaNixLifecycle, and its preference changes are observed only between onStart and onStop, as
 * is the binding to PelvaNixService. The beacon is started and stopped through intents to that
 * service, while the binding is used to ask whether it is sending and to reschedule its stop.
 * Confirmation dialogs report back to onButtonClick, which tells them apart by tag.
 */
package pelvanix.ui

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.materialswitch.MaterialSwitch
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.query.PelvaNixRepositoryQuery
import com.zendelix.sdk.objects.pelvanix.Buddy
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.pelvanix.PelvaNixLifecycle
import com.zendelix.showcase.pelvanix.PelvaNixLifecycle.DurationType
import com.zendelix.showcase.pelvanix.PelvaNixService
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.map.MapStatusBannerView
import com.zendelix.showcase.trackrecorder.TrackRecorderPreferences
import com.zendelix.skyline.misc.ScreenUtils

import app.access.UserAccessGate
import app.action2.ActionRequest
import app.binding.LayoutHolder
import androidx.core.content.ContextCompat
import app.duration.ResourceTextBuilder
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.geo.ProjectRegionChecker
import app.list.EmptyViewConfiguration
import app.live.MapContentLiveData
import app.map.BoundsCalculator
import app.menu.Navigator
import app.permissions.PermissionUtils
import app.settings.DialogSettings
import app.shell.AppLogger
import app.support.PurchaseSettings
import app.ui.fragments.LocationSettingsHelper
import app.viewmodel.PelvaNixViewModel2
import app.viewmodel.UserViewModel2
import dialog.AlertDialogFragment
import location.TrackRecorderStates
import app.models.PagedResult
import app.extensions.getDisplayName

/**
 * Implements the follower adapter, dialog button, snippet list and switch listeners, so all of
 * them call back into this one object.
 */
class PelvaNixFragment : MapContainerFragment(),
        FollowerAdapter.FollowerListener,
        AlertDialogFragment.ButtonListener,
        SnippetListFragment.DataLoadedListener,
        SnippetListFragment.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Holds the ooi_id_list argument as read in onCreate.
     */
    private var ooiIds: java.util.ArrayList<String>? = null

    private lateinit var viewModel: PelvaNixViewModel2
    /**
     * Settings object whose preference changes reach settingsListener while the fragment is
     * started.
     */
    private lateinit var pelvaNixSettings: PelvaNixLifecycle

    private var contentContainer: ViewGroup? = null

    private var statusBanner: MapStatusBannerView? = null

    private var shareLocationLayout: ViewGroup? = null
    private var shareLocationView: TextView? = null
    private var shareLocationSwitch: MaterialSwitch? = null

    private var showBuddiesSwitch: MaterialSwitch? = null

    private var showHistorySwitch: MaterialSwitch? = null

    private var followerList: RecyclerView? = null
    private var followerAdapter: FollowerAdapter? = null

    private var followersContent: ViewGroup? = null

    private var linkContent: ViewGroup? = null
    private var getLinkView: TextView? = null
    private var followLinkContent: ViewGroup? = null
    private var followLinkView: TextView? = null
    private var shareLinkButton: ImageButton? = null
    private var revokeLinkView: TextView? = null

    private var durationContent: ViewGroup? = null
    private var durationTypeList: ViewGroup? = null

    private var watchlistTitle: TextView? = null

    /**
     * Non-null only while the service is bound, between onServiceConnected and onStop. Every use
     * goes through a safe call, so calls made outside that window do nothing.
     */
    private var beaconService: PelvaNixService? = null

    /**
     * The cast to PelvaNixService.LocalBinder assumes the service runs in the same process and
     * returns that binder type.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            setBeaconService((service as PelvaNixService.LocalBinder).getService())
        }

        override fun onServiceDisconnected(className: ComponentName) {
            setBeaconService(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(PelvaNixViewModel2::class.java)
        pelvaNixSettings = PelvaNixLifecycle(requireContext())
        ooiIds = arguments?.getStringArrayList("ooi_id_list")

        // Tracks the feature only when the fragment is first created, not again when it is rebuilt
        // after a configuration change.
        if (!configurationChanged) {
            Analytics2.trackFeature(Analytics2.Feature2.BUDDY_BEACON)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        Analytics2.trackScreen(null, this)

        val holder = LayoutHolder.inflate(R.layout.fragment_pelvanix_module, inflater, container)

        val toolbar = holder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar.title = getString(R.string.pelvanix_heading)

        statusBanner = holder.findView(R.id.status_banner_view)

        contentContainer = holder.findView(R.id.content_container)

        durationContent = holder.findView(R.id.duration_content)
        durationTypeList = holder.findView(R.id.duration_type_list)
        rebuildDurationList()

        followersContent = holder.findView(R.id.followers_content)
        followerList = holder.findView(R.id.follower_list)
        // The column count is worked out once, when the view is created.
        followerList?.layoutManager = GridLayoutManager(context, calculateColumnCount())
        followerAdapter = FollowerAdapter(this)
        followerAdapter!!.setListener(this)
        followerList?.adapter = followerAdapter

        linkContent = holder.findView(R.id.link_content)
        getLinkView = holder.findView(R.id.get_link)
        getLinkView?.setOnClickListener { onGetLinkClick(it) }
        followLinkContent = holder.findView(R.id.follow_link_content)
        followLinkView = holder.findView(R.id.follow_link)
        shareLinkButton = holder.findView(R.id.share_link_btn)
        shareLinkButton?.setOnClickListener { onShareLinkClick(it) }
        revokeLinkView = holder.findView(R.id.revoke_link)
        revokeLinkView?.setOnClickListener { onRevokeLinkClick(it) }

        shareLocationLayout = holder.findView(R.id.share_location_layout)
        shareLocationView = holder.findView(R.id.share_location)
        shareLocationView?.setOnClickListener { onShareLocationClick(it) }
        shareLocationSwitch = holder.findView(R.id.switch_share_location)
        // The switch shows as on while sharing is enabled or while the duration type is AUTO, even
        // if nothing is being sent yet.
        shareLocationSwitch?.isChecked = pelvaNixSettings.isSharingEnabled() ||
                pelvaNixSettings.getDurationType() == DurationType.AUTO
        // The listener is attached only after the initial state is set, so setting that state does
        // not run onCheckedChanged.
        shareLocationSwitch?.setOnCheckedChangeListener(this)

        // Defaults to false when the fragment has no activity or application.
        val show = activity?.application?.let { MapContentLiveData.getInstance(it).pelvaNixEnabled } ?: false

        showBuddiesSwitch = holder.findView(R.id.switch_show_buddies_on_map)
        showBuddiesSwitch?.isChecked = show
        showBuddiesSwitch?.setOnCheckedChangeListener(this)

        showHistorySwitch = holder.findView(R.id.switch_show_history_on_map)
        showHistorySwitch?.isChecked = pelvaNixSettings.isShowHistoryOnMap()
        showHistorySwitch?.setOnCheckedChangeListener(this)

        // The history switch is shown only while buddies are shown on the map. onCheckedChanged
        // keeps this in step when the buddies switch changes.
        showHistorySwitch?.visibility = if (show) View.VISIBLE else View.GONE

        watchlistTitle = holder.findView(R.id.watchlist_title)
        watchlistTitle?.setOnClickListener { onWatchlistClick(it) }

        // After recreation the child fragment manager restores the watch list itself, so it is
        // added only when no fragment with this tag exists yet.
        if (childFragmentManager.findFragmentByTag("buddy_watchlist_fragment") == null) {
            val snippetListBuilder = SnippetListFragment.newBuilder()
                    .setRepositoryQuery(PelvaNixRepositoryQuery.builder().build())
                    .setEmptyViewConfiguration(EmptyViewConfiguration.builder()
                            .message(getString(R.string.pelvanix_empty_watch_list_state))
                            .build())
                    .setSwipeToRefresh(false)
                    .setActionMenus(R.menu.delete_menu, R.menu.buddy_beacon_menu)

            val snippetGalleryFragment = SnippetGalleryFragment.newBuilder()
                    .setDisplay(snippetListBuilder)
                    .setShowButton(false)
                    .build()

            childFragmentManager.beginTransaction()
                    .add(R.id.watchlist_container, snippetGalleryFragment, "buddy_watchlist_fragment")
                    .commit()
        }

        markInsetsDirty(holder.view)
        return holder.view
    }

    /**
     * Clears the list and inflates one row per DurationType, in declaration order. It runs when
     * the view is created and again whenever a duration preference changes, so the checkmark and
     * texts follow the stored settings.
     */
    private fun rebuildDurationList() {
        durationTypeList?.removeAllViews()

        val types = DurationType.values()

        for (durationType in types) {
            val view = LayoutInflater.from(requireContext())
                    .inflate(R.layout.list_item_pelvanix_duration, null)
            val check = view.findViewById<ImageView>(com.huawei.wearengine.R.id.checkbox)
            val name = view.findViewById<TextView>(R.id.duration_type_name)
            val desc = view.findViewById<TextView>(R.id.duration_type_desc)
            val stepper = view.findViewById<ViewGroup>(R.id.stepperView)
            val incrementView = view.findViewById<ImageView>(R.id.stepper_increment)
            val decrementView = view.findViewById<ImageView>(R.id.stepper_decrement)

            val divider = view.findViewById<View>(R.id.divider)
            // values() keeps declaration order, so the ordinal matches the row position. With
            // three types, only the row with ordinal 2 (size 3 minus 1) has its divider hidden.
            divider.visibility = if (durationType.ordinal == types.size - 1) View.GONE else View.VISIBLE

            if (pelvaNixSettings.getDurationType() == durationType) {
                check.visibility = View.VISIBLE
            } else {
                // INVISIBLE keeps the checkmark's space, so rows without a check stay aligned with
                // the selected row.
                check.visibility = View.INVISIBLE
            }

            when (durationType) {
                DurationType.INTERVAL -> {
                    name.text = pelvaNixSettings.getIntervalSettings().getTitle(requireContext())
                    desc.text = pelvaNixSettings.getIntervalSettings().getDescription(requireContext())

                    stepper.visibility = View.VISIBLE

                    // The stepper stores the previous or next interval value and rewrites this
                    // row's description in place, without rebuilding the list.
                    decrementView.setOnClickListener {
                        pelvaNixSettings.setInterval(pelvaNixSettings.getIntervalSettings().previousValue())
                        desc.text = pelvaNixSettings.getIntervalSettings().getDescription(requireContext())
                    }

                    incrementView.setOnClickListener {
                        pelvaNixSettings.setInterval(pelvaNixSettings.getIntervalSettings().nextValue())
                        desc.text = pelvaNixSettings.getIntervalSettings().getDescription(requireContext())
                    }
                }

                DurationType.AUTO -> {
                    name.text = getString(R.string.pelvanix_share_during_tracking_heading)
                    desc.text = getString(R.string.pelvanix_share_during_tracking_body)
                    stepper.visibility = View.GONE
                }

                DurationType.MANUAL -> {
                    name.text = getString(R.string.pelvanix_share_manually_heading)
                    desc.text = getString(R.string.pelvanix_share_manually_body)
                    stepper.visibility = View.GONE
                }
            }

            // Each row captures its own durationType for the click handler.
            view.setOnClickListener { onDurationTypeClick(durationType, it) }
            durationTypeList?.addView(view)
        }
    }

    /**
     * While sharing is enabled, picking a different type needs confirmation, and the choice waits
     * in beaconDurationType until onButtonClick applies it. Otherwise the type is stored at once.
     * Picking the type that is already active while sharing also lands in the else branch, but
     * then neither switch branch runs.
     */
    private fun onDurationTypeClick(durationType: DurationType, view: View) {
        if (pelvaNixSettings.isSharingEnabled() && pelvaNixSettings.getDurationType() != durationType) {
            showRestartDurationDialog(durationType)
        } else {
            pelvaNixSettings.setDurationType(durationType)

            if (durationType == DurationType.AUTO && !pelvaNixSettings.isSharingEnabled()) {
                // The listener stays attached here, so checking the switch runs onCheckedChanged
                // and goes through the Pro check into toggleSharing.
                shareLocationSwitch?.isChecked = true
            } else if (durationType != DurationType.AUTO && !pelvaNixSettings.isSharingEnabled()) {
                // For MANUAL or INTERVAL while not sharing, the switch is cleared with the
                // listener detached, so no toggle is triggered.
                shareLocationSwitch?.setOnCheckedChangeListener(null)
                shareLocationSwitch?.isChecked = false
                shareLocationSwitch?.setOnCheckedChangeListener(this)
            }
        }
    }

    /**
     * Called whenever the observed user changes. A missing user, a missing membership or a non-Pro
     * membership forces MANUAL, unchecks the switch silently and hides the Pro sections. A Pro
     * user gets all sections and a 24 dp top padding.
     */
    private fun applyUserPermissions(currentUser: User?) {
        val membership = currentUser?.membership

        if (currentUser == null || membership == null || !membership.isProUser) {
            // Non-Pro

            shareLocationView?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_gray_7b))
            shareLocationSwitch?.setOnCheckedChangeListener(null)
            shareLocationSwitch?.isChecked = false
            shareLocationSwitch?.setOnCheckedChangeListener(this)
            pelvaNixSettings.setDurationType(DurationType.MANUAL)

            contentContainer?.setPadding(0, 0, 0, 0)
            statusBanner?.visibility = View.GONE
            linkContent?.visibility = View.GONE
            durationContent?.visibility = View.GONE
            followersContent?.visibility = View.GONE

            // For non-Pro users the share row stays visible only when the destination-app flag is
            // on or Pro upgrades are active, so they can still reach the upgrade action.
            shareLocationLayout?.visibility = if (resources.getBoolean(R.bool.destination_app__enabled) || PurchaseSettings.isProAccountUpgradesActive(requireContext())) View.VISIBLE else View.GONE
        } else {
            // Pro

            shareLocationView?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_black))
            contentContainer?.setPadding(0, ScreenUtils.dp(24.0, requireContext()), 0, 0)

            statusBanner?.visibility = View.VISIBLE
            linkContent?.visibility = View.VISIBLE
            durationContent?.visibility = View.VISIBLE
            followersContent?.visibility = View.VISIBLE
            shareLocationLayout?.visibility = View.VISIBLE
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Local functions serve as the observers below through method references.
        fun onFollowersLoaded(followers: List<Buddy>?) {
            followerAdapter?.setFollowers(followers)

            // After successful loading the followers, we can trigger the adding of the ids just passed in our arg

            val list = arguments?.getStringArrayList("ooi_id_list")

            // The argument is removed before adding, so the passed ids are added only once, even
            // when the followers LiveData emits again or the fragment is rebuilt.
            if (list != null && !list.isEmpty()) {
                arguments?.remove("ooi_id_list")
                viewModel.addFollowers(list)
            }
        }

        fun onShareLinkChanged(link: String?) {
            // A non-null link shows the link with its share and revoke actions. A null link shows
            // only the button that requests a new link.
            if (link != null) {
                followLinkView?.text = link
                getLinkView?.visibility = View.GONE
                followLinkContent?.visibility = View.VISIBLE
                revokeLinkView?.visibility = View.VISIBLE
            } else {
                getLinkView?.visibility = View.VISIBLE
                followLinkContent?.visibility = View.GONE
                revokeLinkView?.visibility = View.GONE
            }
        }

        // Receives the ids chosen in the user picker. A missing or empty array adds nothing.
        parentFragmentManager.setFragmentResultListener("user_picker_fragment_selected_user_ids", lifecycleOwner) { _, result ->
            result.getStringArray("selected_user_ids").orEmpty().let { selectedUserIds ->
                if (selectedUserIds.isEmpty()) {
                    return@let
                }

                viewModel.addFollowers(selectedUserIds.toList())
            }
        }

        viewModel.followers.observe(lifecycleOwner, ::onFollowersLoaded)
        viewModel.shareLink.observe(lifecycleOwner, ::onShareLinkChanged)
        UserViewModel2.getUserFromFragment(this).observe(lifecycleOwner, ::applyUserPermissions)
    }

    /**
     * onStop undoes these two steps in the reverse order.
     */
    override fun onStart() {
        super.onStart()

        PelvaNixLifecycle.registerPreferenceListener(requireContext(), settingsListener)
        bindBeaconService()
    }

    /**
     * When the location permission result helper returns true, the beacon starts only if location
     * is also enabled. Otherwise the switch is synced back to the stored settings.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (PermissionUtils.handleLocationPermissionResult(requireContext(), requestCode, permissions, grantResults)) {
            if (LocationSettingsHelper.checkLocationEnabled(this)) {
                startBeacon()
            }
        } else {
            setShareLocationChecked(pelvaNixSettings.isSharingEnabled())
        }
    }

    override fun onStop() {
        super.onStop()

        unbindBeaconService()
        PelvaNixLifecycle.unregisterPreferenceListener(requireContext(), settingsListener)
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running, so beaconService becomes
     * available even when nothing is sending. toggleSharing relies on this to ask whether the
     * beacon is sending.
     */
    private fun bindBeaconService() {
        activity?.bindService(Intent(activity, PelvaNixService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun setBeaconService(beaconService: PelvaNixService?) {
        this.beaconService = beaconService
    }

    /**
     * Android does not call onServiceDisconnected after unbindService, so the reference is cleared
     * here by hand.
     */
    private fun unbindBeaconService() {
        activity?.unbindService(serviceConnection)
        beaconService = null
    }

    /**
     * The checked state is derived from the settings, using the same rule as in onCreateView, with
     * the listener detached so that no toggle runs.
     */
    private fun setShareLocationChecked(checked: Boolean) {
        shareLocationSwitch?.setOnCheckedChangeListener(null)

        shareLocationSwitch?.isChecked = pelvaNixSettings.isSharingEnabled() ||
                pelvaNixSettings.getDurationType() == DurationType.AUTO

        shareLocationSwitch?.setOnCheckedChangeListener(this)
    }

    /**
     * Held in a field so that the same instance is registered in onStart and unregistered in
     * onStop. Keys not listed here are ignored.
     */
    private val settingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "pelvanix_status_active" -> {
                setShareLocationChecked(pelvaNixSettings.isSharingEnabled())
            }

            "pelvanix_pref_sending_duration" -> {
                rebuildDurationList()
            }

            "pelvanix_pref_sending_duration_until_interval" -> {
                rebuildDurationList()
            }
        }
    }

    /**
     * Null or empty ids are ignored.
     */
    override fun removeFollower(id: String?) {
        if (!id.isNullOrEmpty()) {
            viewModel.removeFollowers(listOf(id))
        }
    }

    /**
     * Offers to remove every currently loaded follower. If the followers have not loaded yet, the
     * list of ids is empty.
     */
    override fun onRemoveFollowersClick() {
        ConfirmationDialog
                .create(viewModel.followers.value?.map { it.id }.orEmpty(), R.string.pelvanix_remove_follower_description)
                .let { getDelegate().showFragment(it, null) }
    }

    private fun onGetLinkClick(view: View) {
        viewModel.requestShareLink()
    }

    /**
     * The first time, an info dialog is shown instead of sharing. Its positive button, handled in
     * onButtonClick by the SHARE_LINK_INFO tag, suppresses the dialog for later taps and then
     * continues to showShareLinkFlow.
     */
    private fun onShareLinkClick(view: View) {
        if (DialogSettings(requireContext()).isDialogAllowed("pelvanix_share_link_warning_dialog")) {
            AlertDialogFragment.builder()
                    .title(getString(R.string.pelvanix_get_link_heading))
                    .message(getString(R.string.pelvanix_get_link_body))
                    .positiveButton(getString(R.string.ok))
                    .cancelable(false)
                    .build()
                    .also { showDialog(it, SHARE_LINK_INFO_DIALOG_FRAGMENT_RESULT) }
        } else {
            showShareLinkFlow()
        }
    }

    private fun onRevokeLinkClick(view: View) {
        viewModel.revokeShareLink()
    }

    /**
     * Tapping the label opens the Pro upgrade action for sending, not the switch.
     */
    private fun onShareLocationClick(view: View) {
        val config = ActionRequest.Config(Navigator.NavigationTarget.PELVANIX_SEND, ActionRequest.Action.BECOME_PRO)
        Navigator.performAction(this, config)
    }

    /**
     * Every switch on this screen reports here, told apart by view id.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.switch_share_location -> {
                // Switching off automatic sharing while no recording is active only falls back to manual sharing
                if (!isChecked && pelvaNixSettings.getDurationType() == DurationType.AUTO && !TrackRecorderPreferences(requireContext()).isActive()) {
                    pelvaNixSettings.setDurationType(DurationType.MANUAL)
                } else {
                    // toggleSharing decides from the service's actual sending state, not from
                    // isChecked, so the same path handles both turning on and turning off.
                    UserAccessGate.whenProUser(this) { isUserAllowed ->
                        if (isUserAllowed) {
                            toggleSharing()
                        } else {
                            // The listener is detached while the switch is reset, so this does not
                            // call onCheckedChanged again.
                            shareLocationSwitch?.setOnCheckedChangeListener(null)
                            shareLocationSwitch?.isChecked = false
                            shareLocationSwitch?.setOnCheckedChangeListener(this)

                            val config = ActionRequest.Config(Navigator.NavigationTarget.PELVANIX_SEND, ActionRequest.Action.BECOME_PRO)
                            Navigator.performAction(this, config)
                        }
                    }
                }
            }

            // The map layer flag is held in the application-wide MapContentLiveData, so the change
            // also reaches the map outside this screen.
            R.id.switch_show_buddies_on_map -> {
                activity?.application?.let { application ->
                    MapContentLiveData.getInstance(application).pelvaNixEnabled = isChecked
                    showHistorySwitch?.visibility = if (isChecked) View.VISIBLE else View.GONE
                }
            }

            R.id.switch_show_history_on_map -> {
                pelvaNixSettings.setShowHistoryOnMap(isChecked)
            }
        }
    }

    /**
     * Depending on [pelvaNixSettings], toggling the beacon will:
     *  - stop a sending beacon right away, if "Stop when tracking stops" is deactivated,
     *  - show a confirm dialog for a sending beacon, if "Stop when tracking stops" is activated,
     *  - otherwise start the beacon; with "Stop when tracking stops" activated only while the
     *    Track Recorder is started, else a toast is shown and the screen is left.
     */
    private fun toggleSharing() {
        // Counts as not sending while the service is unbound.
        val sending = beaconService?.isBeaconSending() ?: false

        when {
            sending && !pelvaNixSettings.isConfirmStopWhileTracking() -> stopBeacon()
            sending && pelvaNixSettings.isConfirmStopWhileTracking() -> showStopSendingDialog()
            !sending -> {
                if (pelvaNixSettings.isConfirmStopWhileTracking()) {
                    if (!pelvaNixSettings.isConfirmStopWhileTracking()) {
                        Toast.makeText(requireContext(), getString(R.string.pelvanix_message_start_sending), Toast.LENGTH_LONG).show()
                        handleNavigationBack()
                        return
                    }
                    if (TrackRecorderPreferences(requireContext()).recordingState != TrackRecorderStates.RecordingState.STARTED) {
                        Toast.makeText(requireContext(), getString(R.string.pelvanix_message_start_sending), Toast.LENGTH_LONG).show()
                        handleNavigationBack()
                        return
                    }
                }
                // If the permission or the location check does not pass now, the beacon is not
                // started here. A granted permission comes back through
                // onRequestPermissionsResult, which repeats the location check and starts the
                // beacon.
                if (PermissionUtils.requestLocationPermission(this)
                        && LocationSettingsHelper.checkLocationEnabled(this)) {
                    startBeacon()
                }
            }
        }
    }

    /**
     * The positive button stops the beacon and falls back to MANUAL. Cancel turns the switch back
     * on through cancelShareToggle.
     */
    private fun showStopSendingDialog() {
        AlertDialogFragment.builder()
                .title(getString(R.string.pelvanix_stop_sending_while_tracking_alert_title))
                .message(getString(R.string.pelvanix_stop_sending_while_tracking_alert_message))
                .positiveButton(getString(R.string.pelvanix_stop_sending_while_tracking_alert_button))
                .negativeButton(getString(R.string.cancel))
                .cancelable(false)
                .build()
                .show(childFragmentManager, STOP_SENDING_CONFIRM_DIALOG_FRAGMENT_RESULT)
    }

    /**
     * Stores the pending type in a lateinit field that onButtonClick reads after the user
     * confirms.
     */
    private fun showRestartDurationDialog(newDurationType: DurationType) {
        beaconDurationType = newDurationType

        AlertDialogFragment.builder()
                .message(getString(R.string.pelvanix_message_change_duration_type))
                .positiveButton(getString(R.string.ok))
                .negativeButton(getString(R.string.cancel))
                .cancelable(false)
                .build()
                .show(childFragmentManager, RESTART_SENDING_CONFIRM_DIALOG_FRAGMENT_RESULT)
    }

    /**
     * Every dialog's button clicks arrive here, told apart by fragment tag. Cancel on the restart
     * dialog matches no branch, so the stored type stays unchanged. LocationSettingsHelper still
     * sees every click at the end.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        if (RESTART_SENDING_CONFIRM_DIALOG_FRAGMENT_RESULT == fragment.tag && which == DialogInterface.BUTTON_POSITIVE) {
            // A lateinit field is not saved with the instance, so if this object never stored a
            // pending type, the confirmation changes nothing.
            if (this::beaconDurationType.isInitialized) {
                pelvaNixSettings.setDurationType(beaconDurationType)

                if (pelvaNixSettings.isSharingEnabled()) {
                    when (pelvaNixSettings.getDurationType()) {
                        DurationType.INTERVAL -> {
                            val intervalMillis = pelvaNixSettings.getIntervalMillis()

                            // The service's stop is rescheduled only for a positive interval. For
                            // example, a 30-minute interval gives 1,800,000 ms, and the
                            // notification is updated with the new stop timestamp.
                            if (intervalMillis > 0) {
                                beaconService?.scheduleStop(intervalMillis.toInt())
                                beaconService?.updateNotification(pelvaNixSettings.getStopTimestamp())
                            }
                        }

                        DurationType.AUTO -> {
                            // AUTO keeps sending without a stop time only while a recording is
                            // active. Otherwise the service is told to stop.
                            if (TrackRecorderPreferences(requireContext()).isActive()) {
                                beaconService?.clearStopTime()
                                beaconService?.updateNotification(pelvaNixSettings.getStopTimestamp())
                            } else {
                                AppLogger.log("service stopped during DURATION type change")
                                val intent = Intent(requireContext(), PelvaNixService::class.java)
                                intent.action = "action_beacon_stop"
                                // Stopping also goes through startForegroundService, with the stop
                                // action in the intent.
                                ContextCompat.startForegroundService(requireContext(), intent)
                            }
                        }

                        DurationType.MANUAL -> {
                            // MANUAL sharing has no stop time, so any scheduled stop is cleared.
                            beaconService?.clearStopTime()
                            beaconService?.updateNotification(pelvaNixSettings.getStopTimestamp())
                        }
                    }
                }
            }

        } else if (STOP_SENDING_CONFIRM_DIALOG_FRAGMENT_RESULT == fragment.tag) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Positive -> Switch off
                AppLogger.log("service stopped during track recording")
                stopBeacon()
                pelvaNixSettings.setDurationType(DurationType.MANUAL)
            } else {
                // Negative or dismissed -> Switch on again
                cancelShareToggle()
            }
        } else if (SHARE_LINK_INFO_DIALOG_FRAGMENT_RESULT == fragment.tag) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                DialogSettings(requireContext()).suppressDialog("pelvanix_share_link_warning_dialog")
                showShareLinkFlow()
            }
        }

        LocationSettingsHelper.handleDialogResult(fragment, which)
    }

    private fun showShareLinkFlow() {
        UserAccessGate.observeUser(this) { user ->
            shareLinkByEmail(user)
        }
    }

    /**
     * The body combines the user's display name, or an empty string, with the text shown in
     * followLinkView. Without a user title there is no subject, and no share intent is started.
     */
    private fun shareLinkByEmail(user: User?) {
        val body = ResourceTextBuilder
                .createWithResource(requireContext(), R.string.pelvanix_share_email_body)
                .withFirst(user.getDisplayName().orEmpty())
                .withSecond(followLinkView?.text.toString())
                .getText()

        val title = user?.title
        if (title != null) {
            val subject = ResourceTextBuilder
                    .createWithResource(requireContext(), R.string.pelvanix_share_email_subject)
                    .withValue(title)
                    .getText()

            startActivity(IntentFactory.createShareTextIntent(requireContext(), body, subject))
        }
    }

    /**
     * Re-checks the switch silently after the user declines to stop sending.
     */
    private fun cancelShareToggle() {
        shareLocationSwitch?.setOnCheckedChangeListener(null)
        shareLocationSwitch?.isChecked = true
        shareLocationSwitch?.setOnCheckedChangeListener(this)
    }

    /**
     * The service chooses what to do from the intent action, so start and stop differ only in that
     * string.
     */
    private fun startBeacon() {
        AppLogger.log("service started by user")
        val intent = Intent(activity, PelvaNixService::class.java)
        intent.action = "action_beacon_start"
        ContextCompat.startForegroundService(requireContext(), intent)
    }

    private fun stopBeacon() {
        AppLogger.log("service stopped by user")
        val intent = Intent(activity, PelvaNixService::class.java)
        intent.action = "action_beacon_stop"
        ContextCompat.startForegroundService(requireContext(), intent)
    }

    override fun onDataLoaded(fragment: SnippetListFragment, pagerData: PagedResult<OoiSnippet>) {
        // Nothing to do
    }

    /**
     * Opening a buddy turns on the buddy map layer if the switch is off. Only the map flag
     * changes; the switch keeps its state. Buddies whose bounds fall outside the project region
     * get a toast and are not opened.
     */
    override fun onItemClick(fragment: SnippetListFragment?, snippet: OoiSnippet?) {
        if (fragment != null && snippet != null) {
            if (showBuddiesSwitch?.isChecked == false) {
                activity?.application?.let { application ->
                    MapContentLiveData.getInstance(application).pelvaNixEnabled = true
                }
            }

            val snippetBoundingBox = BoundsCalculator.boundsOfSnippet(snippet)
            if (ProjectRegionChecker.isBoxOutsideRegion(context, snippetBoundingBox)) {
                Toast.makeText(context, R.string.pelvanix_alert_buddy_outside_project_region, Toast.LENGTH_LONG).show()
                return
            }

            Navigator.openSnippet(fragment, snippet)
        }
    }

    private fun onWatchlistClick(view: View) {
        val config = ActionRequest.Config(Navigator.NavigationTarget.PELVANIX_VIEW)
        Navigator.performAction(this, config)
    }

    /**
     * The column count is the display width divided by the tile width in whole columns. For
     * example, 1080 px over 320 px gives 3. A display narrower than one tile gives 1.
     */
    private fun calculateColumnCount(): Int {
        val tileWidth = resources.getDimensionPixelSize(R.dimen.snippet_mode_list_large_image_width)
        val displayWidth = resources.displayMetrics.widthPixels
        return (displayWidth / tileWidth).coerceAtLeast(1)
    }

    companion object {

        /**
         * The ids are copied into an ArrayList because Bundle stores string lists as ArrayList. A
         * null list leaves the bundle empty, so no followers are added on load.
         */
        @JvmStatic
        fun create(buddyIds: List<String>?) =
                PelvaNixFragment().apply {
                    arguments = Bundle().apply {
                        if (buddyIds != null) {
                            putStringArrayList("ooi_id_list", ArrayList(buddyIds))
                        }
                    }
                }

        /**
         * The three tags below name the dialogs that onButtonClick matches by fragment tag.
         */
        const val SHARE_LINK_INFO_DIALOG_FRAGMENT_RESULT = "share_link_warning_dialog"
        const val RESTART_SENDING_CONFIRM_DIALOG_FRAGMENT_RESULT = "restart_sending_confirmation_dialog"
        const val STOP_SENDING_CONFIRM_DIALOG_FRAGMENT_RESULT = "stop_sending_confirmation_dialog"
    }

    /**
     * Pending duration type between showRestartDurationDialog and a positive click on its dialog.
     */
    private lateinit var beaconDurationType: DurationType
}
