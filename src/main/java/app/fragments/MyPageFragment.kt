/*
 * Shows the signed-in user's profile page. It inflates a layout, walks the view tree once to
 * gather the section, banner and ad views, and then fills them from view-model LiveData: the user,
 * the for-you answer, the profile banners and the sync status. The sync status controls whether
 * the refresh controls are enabled and what one reused snackbar shows: progress, a count of
 * pending items, or an error with a follow-up action. A manual sync always goes through
 * startManualSync, which may show a Wi-Fi toast or a low-storage dialog before it requests the
 * community sync. Dialog answers come back through onButtonClick, which picks its branch by the
 * dialog's tag. The view models and formatter are created in onCreate, the views in onCreateView,
 * and the observers are registered only in onActivityCreated, after the views exist.
 */
package app.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import bf.MyPageAction
import app.mypage.MyPageMenus
import app.mypage2.ActionListener
import settings.SettingsFragment
import app.mypage2.MyPageSection as MyPageView
import com.google.android.material.snackbar.Snackbar
import com.zendelix.gozo.R
import com.zendelix.sdk.JavaResult
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.engine.InvalidTokenError
import com.zendelix.sdk.api.sync.engine.NetworkError
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.community.incentives.ProfileBanner
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.sdk.utils.MemoryHelper
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.showcase.framework.views.LoadingStateView
import dialog.AlertDialogFragment
import app.action2.DialogResultListener
import app.action2.KnowledgePageSliderDialogFragment
import app.auth.LogoutFragment
import app.binding.LayoutHolder
import app.duration.ResourceTextBuilder
import app.display.DimensionUtils
import app.settings.DialogSettings
import app.ui.banner.OnLinkClickListener
import app.ui.banner.ProfileBannerSource
import app.ui.fragments.AdLoader
import app.units.format.FormatterFactory
import app.viewmodel.ProfileBannerViewModel
import app.viewmodel.ProfileViewModel
import app.extensions.canExecuteTransaction
import androidx.core.view.children
import transitions.ImageUrls

/**
 * The fragment implements every listener and provider interface itself, so dialog buttons, banner
 * links, logout results, section actions, the user observer and knowledge-page slider callbacks
 * all come back to this one instance.
 */
class MyPageFragment : MapContainerFragment(),
        AlertDialogFragment.ButtonListener, OnLinkClickListener, LogoutFragment.LogoutListener,
        ActionListener, ImageUrls.SharedElementProvider, Observer<User?>,
        KnowledgePageSliderDialogFragment.SliderListener {

    companion object {
        @JvmStatic
        fun newInstance(): MyPageFragment {
            val fragment = MyPageFragment()
            val args = Bundle()
            args.putInt("module_toolbar_menu_id", R.menu.my_page_menu)
            args.putInt("module_title_id", R.string.myPage)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Holds the result of one recursive pass in collectViews; a view that implements more than one
     * of the three types appears in each matching list.
     */
    internal class MyPageViews(
        val myPageViews: List<MyPageView>,
        val profileBanners: List<ProfileBannerSource>,
        val admobViews: List<AdMobView>)

    /**
     * Filled in onCreateView; onChanged passes these views to AdLoader every time the user
     * changes.
     */
    internal var adMobViews: List<AdMobView>? = null

    /**
     * Filled in onCreateView; each source gets the complete banner list from
     * onProfileBannersChanged.
     */
    internal var profileBanners: List<ProfileBannerSource>? = null

    /**
     * View pull down to reload.
     */
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Container view that should be invisible while it is being loaded.
     */
    private var contentContainer: ViewGroup? = null

    /**
     * Loading spinner that should be visible while our content is being loaded.
     */
    private var loadingStateView: LoadingStateView? = null

    /**
     * Button that starts a synchronisation
     */
    private var synchronizeButton: View? = null

    /**
     * View that shows the user group
     */
    private var userGroupView: View? = null

    /**
     * Snackbar for progress feedback
     */
    private var snackbar: Snackbar? = null

    /**
     * A user specific flag that is used to hide/show the snackbar text
     */
    private var syncDetailsHidden: Boolean = false

    /**
     * The last non-null user delivered to onChanged, or null after a sign-out. updateSyncStatus
     * uses it to choose between its signed-in and signed-out branches, and handleAction passes it
     * to every action.
     */
    internal var user: User? = null

    /**
     * Button url of the confirm-email banner whose page has already been opened
     */
    private var openedConfirmEmailUrl: String? = null

    internal var binding: LayoutHolder? = null

    /**
     * ProfileViewModel is scoped to this fragment, but ProfileBannerViewModel is scoped to the
     * activity, so its banner data is shared with any other fragment of the same activity that
     * asks for it.
     */
    internal lateinit var viewModel: ProfileViewModel
    lateinit var profileBannersViewModel: ProfileBannerViewModel

    /**
     * Value object for formatters.
     */
    private lateinit var formatter: FormatterFactory

    /**
     * List of views that have to be updated when new data comes around
     */
    internal var myPageViews: List<MyPageView>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)
        profileBannersViewModel = ViewModelProvider(requireActivity()).get(ProfileBannerViewModel::class.java)
        formatter = FormatterFactory.create(requireContext())

        // Tracked only on first creation, not when the fragment is recreated from saved state.
        if (savedInstanceState == null) {
            Analytics2.trackFeature(Analytics2.Feature2.MY_PAGE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout and show a loading state
        val binding = LayoutHolder.inflate(R.layout.fragment_my_page_module, inflater, container)
        this.binding = binding

        // Assigns the inherited toolbar field, which onChanged later uses to clear or inflate the
        // menu.
        toolbar = binding.findView(R.id.toolbar)
        setupToolbar(toolbar)

        contentContainer = binding.findView(R.id.content_container)

        loadingStateView = binding.findView(R.id.loading_state)
        loadingStateView?.state = LoadingStateView.State.BUSY

        swipeRefreshLayout = binding.findView(R.id.swipe_refresh_layout)
        // The pull distance is given in pixels. Pull-to-refresh stays disabled until onChanged
        // receives a non-null user.
        swipeRefreshLayout?.setDistanceToTriggerSync(600)
        swipeRefreshLayout?.isEnabled = false
        swipeRefreshLayout?.setOnRefreshListener { onSwipeRefresh() }

        // Collect the child views that show profile data, banners and ads
        val myPageViews = collectViews(binding.view)
        // Every section view reports actions to onAction, and every banner source reports link
        // clicks to onLinkClick.
        this.myPageViews = myPageViews.myPageViews
        this.myPageViews?.forEach { view -> view.setActionListener(this) }
        this.profileBanners = myPageViews.profileBanners
        this.profileBanners?.forEach { view -> view.setClickListener(this) }
        this.adMobViews = myPageViews.admobViews

        userGroupView = binding.findView(R.id.view_usergroup)
        // Stays disabled until updateSyncStatus sees a user with no sync running.
        userGroupView?.isEnabled = false

        synchronizeButton = binding.findView(R.id.button_synchronize)
        synchronizeButton?.setOnClickListener { onSyncButtonClicked(it) }

        // The content stays invisible until onChanged calls setLoadingState(false) when the first
        // user value arrives.
        contentContainer?.visibility = View.INVISIBLE
        markInsetsDirty(contentContainer)

        return binding.view
    }

    override fun onDestroyView() {
        // Clearing the snackbar here sets the field to null, so the next showSnackbar builds a new
        // snackbar on the new view instead of updating one tied to the old view.
        dismissSnackbar()

        super.onDestroyView()
    }

    /**
     * Merges the shared elements of each section that provides them, in the order collectViews
     * found them; the result is empty while myPageViews is null.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val elements = mutableListOf<Pair<View, String>>()
        myPageViews?.forEach { view ->
            if (view is ImageUrls.SharedElementProvider) {
                view.getSharedElements(*extras).let {
                    elements.addAll(it)
                }
            }
        }

        return elements
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setLoadingState(true)

        // Passing this as the observer routes user updates to onChanged.
        viewModel.getUser().observe(lifecycleOwner, this)

        viewModel.getForYou().observe(lifecycleOwner) {
            onForYouAnswerChanged(it)
        }

        profileBannersViewModel.getBanners().observe(lifecycleOwner) {
            // A null banner list is passed on as an empty list, so the banner sources are still
            // called.
            onProfileBannersChanged(it.orEmpty())
        }

        viewModel.syncStatus.observe(lifecycleOwner) {
            onSyncStatusChanged(it)
        }
    }

    override fun consumeIntentData(intentData: Bundle): Boolean {
        // Only the "new_track_saved" action is handled here; the dialog is shown on every emission
        // of the observed item. The method returns the superclass's result whatever the branch
        // did.
        when (intentData.getString("intent_action")) {
            "new_track_saved" -> {
                intentData.getString("ooi_id")?.let { oid ->
                    viewModel.getOoi(oid).observe(lifecycleOwner) { ooi ->
                        showTrackSaveDialog(oid, intentData, ooi)
                    }
                }
            }
        }

        return super.consumeIntentData(intentData)
    }

    internal fun showTrackSaveDialog(objectId: String, data: Bundle, ooi: OoiDetailed?) {
        // Unsynced tracks are not shown in the dialog
        if (RepositoryManager.instance(requireContext()).utils().isUnsyncedContent(ooi)) {
            return
        }

        val alertDialog =
            AlertDialogFragment.builder()
                .message(requireContext().getString(R.string.track_saveDialog_title))
                .positiveButton(requireContext().getString(R.string.ok))
                .negativeButton(requireContext().getString(R.string.track_saved_dialogue_button_track_details_option))
                .tags(listOf(objectId))
                .build()
        // Removing the action and id means a later pass over the same bundle no longer matches the
        // "new_track_saved" branch.
        data.remove("intent_action")
        data.remove("ooi_id")
        viewModel.clearOoiSource()
        // The tag "show_track_dialog" selects the matching branch in onButtonClick, and the object
        // id travels in the dialog tags.
        this.showDialog(alertDialog, "show_track_dialog")
    }

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // When no transaction can run, the method returns and the dialog is neither dismissed nor
        // acted on.
        if (!this.canExecuteTransaction()) {
            return
        }

        val tag = fragment.tag

        if (tag != null) {
            when (tag) {
                "memory_low_dialog" -> {
                    fragment.dismiss()
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        handleAction(MyPageAction.OPEN_LOGIN)
                    }
                }
                "show_track_dialog" -> {
                    fragment.dismiss()
                    when (which) {
                        DialogInterface.BUTTON_NEGATIVE -> {
                            // The id comes from the tags set in showTrackSaveDialog. The negative
                            // button opens the track details, and the positive button only
                            // dismisses.
                            val objectId = fragment.dialogTags?.firstOrNull()
                            if (objectId != null) {
                                delegate.openFragmentWithTransitions(
                                    OoiDetailsFragment.newInstanceForId(
                                        objectId, OoiType.TRACK
                                    ),
                                    null
                                )
                            }
                        }
                    }
                }
                "logout_dialog" -> {
                    fragment.dismiss()
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dismissSnackbar()
                        setLoadingState(true)
                        // The logout fragment has no UI and is added under "logout_fragment".
                        // updateSyncStatus returns early while a fragment with that tag exists,
                        // and onLogoutResult removes it.
                        val logoutFragment = LogoutFragment.newInstance()
                        childFragmentManager.beginTransaction()
                            .add(logoutFragment, "logout_fragment")
                            .commit()
                    }
                }
                "memory_sync_dialog" -> {
                    fragment.dismiss()
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The user accepted the low-storage warning, so the sync that
                        // startManualSync held back is requested here.
                        RepositoryManager.instance(requireContext()).requestCommunitySync(SyncTrigger.USER)
                    }
                }
                "memory_register_dialog" -> {
                    fragment.dismiss()
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        handleAction(MyPageAction.OPEN_REGISTER)
                    }
                }
            }
        }
    }

    override fun onLinkClick(url: String) {
        // A URL that handleDeepLink accepts is not opened again in the web view.
        if (!WebViewFragment2.handleDeepLink(this, url)) {
            delegate.openFragmentWithTransitions(
                WebViewFragment2.buildInstance(
                    url, getString(R.string.welcome), true
                ), null
            )
        }
    }

    override fun onChanged(newUser: User?) {
        loadingStateView?.state = LoadingStateView.State.IDLE

        RepositoryManager.instance(requireContext())

        setLoadingState(false)

        // proUser is true only when a user exists, has a membership, and that membership reports
        // isProUser.
        val proUser = newUser != null &&
                newUser.getMembership() != null &&
                newUser.membership.isProUser
        if (newUser != null) {
            adMobViews?.let { AdLoader.loadAds(context, proUser, it) }
        } else {
            // With no user, AdLoader receives true as the second argument, the same value it would
            // get for a pro user.
            adMobViews?.let { AdLoader.loadAds(context, true, it) }
        }

        if (newUser == null) {
            user = null
            synchronizeButton?.visibility = View.GONE
            swipeRefreshLayout?.isEnabled = false

            // getInt gives 0 when the key is missing, so only a fragment built by newInstance
            // touches the menu.
            val menuId = arguments?.getInt("module_toolbar_menu_id") ?: 0
            if (menuId != 0) {
                toolbar?.menu?.clear()
            }
        } else {
            user = newUser
            synchronizeButton?.visibility = View.VISIBLE
            swipeRefreshLayout?.isEnabled = true
            // A user arriving closes any login dialog still shown under that tag.
            dismissDialog("login_dialog_fragment")

            val menuId = arguments?.getInt("module_toolbar_menu_id") ?: 0
            if (menuId != 0) {
                toolbar?.menu?.clear()
                toolbar?.inflateMenu(menuId)
            }
        }

        // Applies the sync status the view model holds right now, so the controls and views match
        // the new user without waiting for the next status emission.
        updateSyncStatus(viewModel.syncStatus.value)
        updateViews(newUser, viewModel.syncStatus.value)
    }

    internal fun startManualSync() {
        RepositoryManager.instance(requireContext().applicationContext).syncLogger.d(
            MyPageFragment::class.java.simpleName,
            "Sync triggered manually by the user"
        )

        // Resetting the flag makes the progress snackbar reappear for this sync even if the user
        // chose "show less" earlier.
        syncDetailsHidden = false

        // The toast is only a notice, and the sync is still requested afterwards. It sits 120 dp
        // above the bottom edge.
        if (!RepositoryManager.instance(requireContext()).get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA)
            && !ConnectivityHelper.isWifiAvailable(requireContext())) {
            val toast: Toast = Toast.makeText(context, R.string.sync_error_need_wifi, Toast.LENGTH_LONG)
            toast.setGravity(Gravity.BOTTOM or Gravity.CENTER, 0, DimensionUtils.dpToPixelSize(requireContext(), 120.0f))
            toast.show()
        }


        val dialogSettings = DialogSettings(requireContext())
        val isLowStorage = MemoryHelper.isLowStorage(requireContext())

        RepositoryManager.instance(requireContext().applicationContext).syncLogger.d(
            MyPageFragment::class.java.simpleName,
            "User has low storage: $isLowStorage"
        )

        // The warning is shown once per low-storage episode. For example, first sync while low:
        // the dialog is shown, the dialog is suppressed, and no sync is requested. Second sync
        // while still low: the else branch syncs directly. After storage recovers, the dialog is
        // unsuppressed so the next low-storage event warns again.
        if (isLowStorage && dialogSettings.isDialogAllowed("memory_sync_dialog")) {
            dialogSettings.suppressDialog("memory_sync_dialog")

            Analytics2.trackLowStorage()

            val alertDialog = AlertDialogFragment.builder()
                .message(getString(R.string.android_insufficient_space))
                .cancelable(true)
                .cancelableOnTouchOutside(true)
                .positiveButton(getString(R.string.insufficient_space_confirm))
                .build()
            // No sync is requested on this path; only the positive button in onButtonClick
            // requests it.
            showDialog(alertDialog, "memory_sync_dialog")
        } else {
            if (!isLowStorage) {
                dialogSettings.unsuppressDialog("memory_sync_dialog")
            }
            RepositoryManager.instance(requireContext()).requestCommunitySync(SyncTrigger.USER)
        }
    }

    /**
     * Depth-first, pre-order traversal: each child is tested against all three types before its
     * own children are added. The root itself is never tested, so a root that is not a ViewGroup
     * yields three empty lists.
     */
    internal fun collectViews(view: View): MyPageViews {
        val pageViews = mutableListOf<MyPageView>()
        val banners = mutableListOf<ProfileBannerSource>()
        val adViews = mutableListOf<AdMobView>()
        if (view is ViewGroup) {
            for (child in view.children) {
                if (child is MyPageView) {
                    pageViews.add(child)
                }
                if (child is ProfileBannerSource) {
                    banners.add(child)
                }
                if (child is AdMobView) {
                    adViews.add(child)
                }
                if (child is ViewGroup) {
                    collectViews(child).apply {
                        pageViews.addAll(this.myPageViews)
                        banners.addAll(this.profileBanners)
                        adViews.addAll(this.admobViews)
                    }
                }
            }
            return MyPageViews(
                pageViews,
                banners,
                adViews
            )
        }
        return MyPageViews(pageViews, banners, adViews)
    }

    /**
     * A null sync status is replaced by an empty SyncStatus built from the builder, so sections
     * always receive a non-null status; profile may be null.
     */
    internal fun updateViews(profile: User?, syncStatus: SyncStatus?) {
        val glideRequests = OAGlide.with(this)
        myPageViews?.forEach { view ->
            view.bindUser(
                OAX(requireContext()),
                glideRequests,
                formatter,
                profile,
                syncStatus ?: SyncStatus.builder().build()
            )
        }
    }

    internal fun updateForYou(forYouAnswer: ForYouAnswer?) {
        val glideRequests = OAGlide.with(this)
        myPageViews?.forEach { view ->
            view.bindForYouAnswer(
                OAX(requireContext()),
                glideRequests,
                formatter,
                forYouAnswer
            )
        }
    }

    /**
     * Only a list with exactly one type gets a specific "syncing X" text. For example, [ROUTES]
     * gives syncing plus tours, while [ROUTES, IMAGES], an empty list, or a type not listed gives
     * the generic running text.
     */
    internal fun syncMessageFor(types: List<Repository.Type>): String {
        val type = if (types.size == 1) types.first() else null
        if (type == null) {
            return getString(R.string.sync_running)
        }

        return when (type) {
            Repository.Type.PURCHASES -> ResourceTextBuilder.Factory.createWithResource(requireContext(), R.string.syncing)
                .withValueResource(R.string.community_purchases).text
            Repository.Type.USER_PROFILE -> ResourceTextBuilder.Factory.createWithResource(requireContext(), R.string.syncing)
                .withValueResource(R.string.profile).text
            Repository.Type.ROUTES -> ResourceTextBuilder.Factory.createWithResource(requireContext(), R.string.syncing)
                .withValueResource(R.string.tours).text
            Repository.Type.COMMENTS -> ResourceTextBuilder.Factory.createWithResource(requireContext(), R.string.syncing)
                .withValueResource(R.string.comments).text
            Repository.Type.CONDITIONS -> ResourceTextBuilder.Factory.createWithResource(requireContext(), R.string.syncing)
                .withValueResource(R.string.currentConditions).text
            Repository.Type.BASKETS -> ResourceTextBuilder.Factory.createWithResource(requireContext(), R.string.syncing)
                .withValueResource(R.string.lists).text
            Repository.Type.STARRED_BASKETS -> ResourceTextBuilder.Factory.createWithResource(requireContext(), R.string.syncing)
                .withValueResource(R.string.starredLists).text
            Repository.Type.OFFLINE -> ResourceTextBuilder.Factory.createWithResource(requireContext(), R.string.syncing)
                .withValueResource(R.string.offline_content).text
            Repository.Type.IMAGES -> ResourceTextBuilder.Factory.createWithResource(requireContext(), R.string.syncing)
                .withValueResource(R.string.images).text
            else -> getString(R.string.sync_running)
        }
    }

    /**
     * Called when the user triggers the pull to refresh action.
     */
    private fun onSwipeRefresh() {
        startManualSync()
    }

    /**
     * Called when the sync button has been clicked.
     */
    private fun onSyncButtonClicked(view: View) {
        startManualSync()
    }

    /**
     * Called when the forYou answer was updated.
     */
    private fun onForYouAnswerChanged(forYouAnswer: ForYouAnswer?) {
        updateForYou(forYouAnswer)
    }

    /**
     * Called when the profile banners were updated.
     */
    private fun onProfileBannersChanged(banners: List<ProfileBanner>) {
        // Open the e-mail confirmation page if such a banner is present
        val confirmEmailBanner = banners.firstOrNull {
            it.name == getString(R.string.banner_name_needs_confirm_email)
        }
        // The page opens only when the button URL differs from the last one opened, so repeated
        // banner emissions with the same URL do not reopen it; a new fragment instance starts with
        // no URL recorded.
        confirmEmailBanner?.buttonUrl?.takeIf { it != openedConfirmEmailUrl }?.let { buttonUrl ->
            openedConfirmEmailUrl = buttonUrl
            delegate.openFragmentWithTransitions(
                WebViewFragment2.buildInstance(buttonUrl, getString(R.string.myPage), true, false),
                null
            )
        }

        profileBanners?.forEach { bannerSource ->
            bannerSource.showBanners(
                OAX(requireContext()),
                OAGlide.with(this),
                FormatterFactory.create(requireContext()),
                banners
            )
        }
    }

    /**
     * Called when the sync status changed.
     */
    private fun onSyncStatusChanged(syncStatus: SyncStatus?) {
        updateSyncStatus(syncStatus)
    }

    internal fun updateSyncStatus(syncStatus: SyncStatus?) {
        // A null status changes nothing.
        syncStatus ?: return

        // Only handled on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return
        }

        // Nothing to show while a logout is in progress.
        val existingLogoutFragment = childFragmentManager.findFragmentByTag("logout_fragment")
        // While logout runs, the sync status is ignored, which keeps logout's own loading state in
        // place.
        if (existingLogoutFragment != null) {
            return
        }

        /*
         * Handle sync progress that is triggered from MyPageFragment.
         */
        val requestedRepositories = syncStatus.queriedRepositories

        var isBeaconSyncing = false
        // A sync whose only queried repository is BUDDY_BEACON is not shown as running. For
        // example, [BUDDY_BEACON] sets the flag, while [BUDDY_BEACON, ROUTES] does not.
        if (1 == requestedRepositories.size) {
            val requestedRepository = requestedRepositories[0]

            if (Repository.Type.BUDDY_BEACON == requestedRepository) {
                isBeaconSyncing = true
            }
        }

        if (syncStatus.isRunning() && !isBeaconSyncing) {
            // The swipe spinner is stopped and the controls are disabled, so progress shows only
            // in the snackbar and no second sync can start.
            swipeRefreshLayout?.isRefreshing = false
            swipeRefreshLayout?.isEnabled = false
            synchronizeButton?.isEnabled = false
            userGroupView?.isEnabled = false

            if (!syncDetailsHidden) {
                val currentRepos = syncStatus.currentRepositories
                val message = syncMessageFor(currentRepos)
                // The progress snackbar is limited to one line. Its "show less" action sets
                // syncDetailsHidden, which hides later progress snackbars until the next manual
                // sync.
                val progressSnackbar = showSnackbar(message, true)?.setAction(R.string.showLess) { onShowLessClicked(it) }
                ViewLayoutUtils.setSnackbarMaxLines(progressSnackbar, 1)
            }

            user?.let {
                updateViews(it, syncStatus)
            }
        } else if (user != null) {
            swipeRefreshLayout?.isEnabled = true
            synchronizeButton?.isEnabled = true
            userGroupView?.isEnabled = true

            if (syncStatus.syncError == null) {
                // All is well. Do we have any pending items?
                val pendingIds = PendingSyncFragment.filterUnsyncedObjectIds(
                    requireContext(),
                    syncStatus.unsyncedObjectIds)
                // Counts the ids across all lists in the filtered map; a null map counts as 0. For
                // example, {A:[1,2], B:[3]} gives 3.
                val pendingCount = pendingIds?.values?.flatten()?.size ?: 0
                if ((pendingCount > 0) && (user != null)) {
                    val pendingMessage = ResourceTextBuilder.Factory.createWithQuantity(
                        requireContext(),
                        R.plurals.sync_pending_element_quantity,
                        pendingCount)
                    showSnackbar(pendingMessage.text, false)?.setAction(R.string.view) { onSyncPendingClicked(it) }
                } else {
                    dismissSnackbar()
                }

                // Make sure our UI also gets updated after sync failed/finished
                updateViews(user, syncStatus)
            } else {
                // Show error message, if any
                val message = syncStatus.syncError?.userErrorMessage(requireContext())
                if (message != null) {
                    var errorSnackbar: Snackbar? = null

                    val error = syncStatus.syncError
                    // A network error while offline only clears the snackbar; with a network
                    // available it shows the message with a retry action.
                    if (error is NetworkError) {
                        if (!ConnectivityHelper.isNetworkAvailable(requireContext())) {
                            dismissSnackbar()
                        } else {
                            errorSnackbar = showSnackbar(message, false)
                            ViewLayoutUtils.setSnackbarMaxLines(errorSnackbar, 3)
                            errorSnackbar?.setAction(R.string.action_try_reload) { onRetryClicked(it) }
                        }
                    } else {
                        errorSnackbar = showSnackbar(message, false)
                        ViewLayoutUtils.setSnackbarMaxLines(errorSnackbar, 3)

                        // An invalid-token error offers logout instead of retry.
                        if (error is InvalidTokenError) {
                            errorSnackbar?.setAction(R.string.logout) { onLogoutClicked(it) }
                        } else {
                            errorSnackbar?.setAction(R.string.action_try_reload) { onRetryClicked(it) }
                        }
                    }

                    // Make sure our UI also gets updated after sync failed/finished
                    updateViews(user, syncStatus)
                } else {
                    // When the error has no user message, the snackbar is cleared and the views
                    // are not rebound.
                    dismissSnackbar()
                }
            }
        } else {
            // Reached with no user and no running sync: pull-to-refresh is stopped and disabled.
            swipeRefreshLayout?.isRefreshing = false
            swipeRefreshLayout?.isEnabled = false

            dismissSnackbar()
        }
    }

    /**
     * Shows a snackbar message to display information.
     */
    private fun showSnackbar(message: String, progressIndicator: Boolean): Snackbar? {
        // Only one snackbar exists at a time; later calls update its text and progress flag. When
        // none exists and the fragment has no view, nothing is created and null is returned, so
        // callers chain with ?.
        if (null == snackbar) {
            view?.let {
                snackbar = ViewLayoutUtils.createSnackbar(requireContext(), it, message, progressIndicator)
            }
        } else {
            // Update the existing snackbar instead of creating a new one
            snackbar?.let {
                ViewLayoutUtils.updateSnackbar(it, message, progressIndicator)
            }
        }

        return snackbar
    }

    /**
     * Dismisses the snackbar if it is displayed.
     */
    private fun dismissSnackbar() {
        // Setting the field to null makes the next showSnackbar create a new one.
        snackbar?.let {
            it.dismiss()
            snackbar = null
        }
    }

    /**
     * Called when the logout button in the snackbar gets clicked.
     */
    private fun onLogoutClicked(view: View) {
        handleAction(MyPageAction.SIGN_OUT)
    }

    /**
     * Called when the sync pending button in the snackbar gets clicked.
     */
    private fun onSyncPendingClicked(view: View) {
        val fragment = PendingSyncFragment.newInstance()
        delegate.openFragmentWithTransitions(fragment, null)
    }

    /**
     * Called when the retry button in the snackbar gets clicked.
     */
    private fun onRetryClicked(view: View) {
        startManualSync()
    }

    /**
     * Called when the showLess button in the snackbar gets clicked.
     */
    private fun onShowLessClicked(view: View) {
        syncDetailsHidden = true
        dismissSnackbar()
    }

    private fun setLoadingState(progress: Boolean) {
        // Before onCreateView has set both views, the call does nothing.
        if (contentContainer == null || loadingStateView == null) {
            return
        }

        if (progress) {
            contentContainer?.visibility = View.INVISIBLE
            loadingStateView?.state = LoadingStateView.State.BUSY
        } else {
            contentContainer?.visibility = View.VISIBLE
            loadingStateView?.state = LoadingStateView.State.IDLE
        }
    }

    override fun onLogoutResult(fragment: LogoutFragment, logoutResult: JavaResult<Unit>) {
        if (!this.canExecuteTransaction()) {
            return
        }

        // Always remove the LogoutFragment
        childFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
    }

    /** The My Page menu: the settings, and the account's settings screens by their settings entries. */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        // The settings item opens the general settings; any other item is looked up as a settings
        // entry, and the superclass handles it only when openEntry returns false.
        if (menuItem.itemId == R.id.item_my_page_settings) {
            delegate.openFragmentWithTransitions(SettingsFragment.newInstance(null, getString(R.string.settings)), null)
            return true
        }
        return SettingsFragment.openEntry(this, MyPageMenus(requireContext()).getSettingsEntry(menuItem.itemId)) || super.onMenuItemSelected(menuItem)
    }

    override fun onAction(action: MyPageAction?) {
        // A null action is ignored.
        action?.let(::handleAction)
    }

    fun handleAction(action: MyPageAction) {
        // Each action gets the current user, which may be null, and the shared elements of all
        // sections for its transition.
        action.execute(
            this,
            user,
            getSharedElements()
        )
    }

    override fun onOpenRequested(fragment: KnowledgePageSliderDialogFragment) {
        // The tag is compared exactly as written; every other slider dialog is handed to
        // DialogResultListener.
        if ("challenge_knowlegde_page_dialog" == fragment.tag) {
            delegate.openFragmentWithTransitions(MyChallengesFragment.newInstance(), null)
        } else {
            DialogResultListener(this).onOpenRequested(fragment)
        }
    }

    override fun onCloseRequested(fragment: KnowledgePageSliderDialogFragment) {
        DialogResultListener(this).onCloseRequested(fragment)
    }
}
