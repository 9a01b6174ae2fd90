/*
 * Shows one user's profile screen, keyed by the "user_id" string that the companion factories put
 * into the fragment's arguments. onCreate requires that id and, on first creation for anyone but
 * the local default profile, adds it to the recently viewed basket. onCreateView binds the views
 * and collects the Renderer children of the content container, and onActivityCreated starts
 * loading the user through the view model. Each loaded user is kept in the user field and passed
 * to updateUi, which sets the toolbar items, renders the content modules and adds or removes the
 * tours, regions and feed child fragments based on blocking state. Menu items open confirm
 * dialogs, and the dialog tag routes each answer in onButtonClick to the follower or blocking
 * repository, followed by a sync request.
 */
package app.fragments

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.RecyclerConfig
import com.zendelix.showcase.framework.views.LoadingStateView
import app.action.ActionHandler
import app.action.ListenableSource
import app.action.Renderer
import app.action.SocialProfileAction
import app.binding.LayoutHolder
import app.display.ConnectivityUtils
import app.duration.ResourceTextBuilder
import app.feed.FeedPreviewFragment
import app.feed2.OoiFeedSource
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.access.UserAccessGate
import app.menu.Navigator
import transitions.ImageUrls
import app.ui.fragments.DividerFragment
import app.units.format.FormatterFactory
import app.viewmodel.UserProfileViewModel
import dialog.AlertDialogFragment
import app.extensions.canExecuteTransaction
import app.extensions.fullName
import app.extensions.findProfileImage
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.JvmStatic

/**
 * Serves as the listener for its own child snippet lists and galleries and for its alert dialogs.
 * It also listens to content modules that are ListenableSource, since updateUi registers it with
 * them.
 */
class UserProfileFragment : MapContainerFragment(), ActionHandler, ImageUrls.SharedElementProvider,
        SnippetListFragment.OnItemClickListener,
        SnippetGalleryFragment.HeaderActionListener,
        AlertDialogFragment.ButtonListener {

    private lateinit var viewModel: UserProfileViewModel
    private lateinit var formatter: FormatterFactory

    /**
     * Last user the load observer delivered. It stays null until the first successful load, so the
     * menu handlers, edit button and onAction do nothing before then.
     */
    private var user: User? = null
    /**
     * Direct children of the content container that implement Renderer, collected once per view.
     * Each updateUi renders them, and getSharedElements asks them for transition views.
     */
    private var contentModules: List<Renderer>? = null


    private var swipeRefresh: SwipeRefreshLayout? = null
    private var loadingState: LoadingStateView? = null
    private var publicMessageView: TextView? = null
    private var editButton: FloatingActionButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the same view model instance survives configuration changes
        // of this fragment.
        viewModel = ViewModelProvider(this).get(
                UserProfileViewModel::class.java)

        val context = requireContext()
        formatter = FormatterFactory.createWithUnits(context)

        val arguments = arguments
        // The method returns as soon as a "user_id" string is found, so execution only reaches the
        // throw below when there are no arguments or no such key.
        if (arguments != null) {
            val userId = arguments.getString("user_id")
            if (userId != null) {
                // Add to recently viewed
                if (savedInstanceState == null && userId != UserProfileRepository.userProfileDefaultLocalId()) {
                    // Skipping when savedInstanceState is non-null means only the first creation
                    // records the visit, not a recreation. Excluding the default local id keeps
                    // the own profile out of the basket.
                    val repositoryManager = RepositoryManager.instance(context)
                    repositoryManager.baskets.updateItems(
                            BasketsRepository.BasketId.RECENTLY_VIEWED.localId,
                            BasketsRepository.Utils.BasketOp.ADD,
                            userId)
                            .async(null)
                }
                return
            }
        }
        // A fragment built without createWithArguments, or with a null userId passed to it, fails
        // here on creation.
        throw RuntimeException("Cant be started without id argument")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutModule = LayoutHolder.inflate(R.layout.fragment_user_profile_module, inflater, container)

        toolbar = layoutModule.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        // These three items stay hidden until updateUi has a loaded user and decides which ones
        // apply.
        toolbar?.menu?.findItem(R.id.item_remove_follower)?.isVisible = false
        toolbar?.menu?.findItem(R.id.item_ugc_report)?.isVisible = false
        toolbar?.menu?.findItem(R.id.item_ugc_block)?.isVisible = false

        loadingState = layoutModule.findView<LoadingStateView>(R.id.loading_state)

        swipeRefresh = layoutModule.findView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        swipeRefresh?.setDistanceToTriggerSync(600)
        // Pull to refresh stays disabled until the observer receives the first non-null user.
        swipeRefresh?.setEnabled(false)
        swipeRefresh?.setOnRefreshListener {
            // Only the feed child is refreshed here; the user itself is not reloaded. The spinner
            // is cleared by the load observer when it next emits.
            viewModel.cancelLoad()
            val fragmentFeed = childFragmentManager.findFragmentById(R.id.user_page_news_feed_container)
            (fragmentFeed as? FeedPreviewFragment)?.refreshFeed()
        }

        publicMessageView = layoutModule.findView<TextView>(R.id.user_profile_public_message)

        editButton = layoutModule.findView<FloatingActionButton>(R.id.fab_edit)
        editButton?.setOnClickListener {
            // A local copy lets the mutable field be smart cast; clicks before the first load are
            // ignored.
            val user = user
            if (user != null) {
                delegate.openFragmentWithTransitions(
                        UserProfileEditFragment.newInstance(
                                getString(R.string.profile_edit),
                                user
                        ),
                        null
                )
            }
        }

        // The safe cast inside mapNotNull keeps only Renderer children, in layout order. The
        // result is null if the container view is not found.
        contentModules = layoutModule.findView<ViewGroup>(R.id.content_container)?.children?.mapNotNull { it as? Renderer }?.toList()

        val view = layoutModule.view
        markInsetsDirty(view)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val arguments = arguments
        if (arguments != null) {
            val userId = arguments.getString("user_id")
            if (userId != null) {
                // Shows BUSY until the observer below delivers a result.
                loadingState?.setState(LoadingStateView.State.BUSY)
                viewModel.loadUser(userId).observe(lifecycleOwner) {
                    // This is cleared on every emission, so a running refresh spinner stops on
                    // both success and failure.
                    swipeRefresh?.isRefreshing = false
                    if (it != null) {
                        loadingState?.setState(LoadingStateView.State.IDLE)
                        swipeRefresh?.setEnabled(true)
                        user = it
                        updateUi(it)
                    } else {
                        // A null emission means the load failed. The reload listener puts the view
                        // back to BUSY and asks the view model to refresh the user.
                        loadingState?.setState(LoadingStateView.State.ERRONEOUS_ICON)
                        loadingState?.setOnReloadClickListener {
                            loadingState?.setState(LoadingStateView.State.BUSY)
                            viewModel.refreshUser()
                        }
                    }
                }
            }
        }
    }

    /**
     * Handled items return true. The else branch defers to the superclass for any other item.
     */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.item_share -> {
                // Each branch consumes the click without action while no user has loaded.
                val user = user ?: return true

                val context = requireContext()
                // Sharing needs connectivity; offline, a toast is shown and the click is still
                // consumed.
                if (!ConnectivityUtils.isOnline(context)) {
                    Toast.makeText(context, R.string.alert_sharing_online, Toast.LENGTH_SHORT).show()
                    return true
                }

                // The profile image is the only image passed; listOfNotNull yields an empty list
                // when none is found.
                Navigator.shareOoi(this, user, listOfNotNull(user.findProfileImage()))
            }
            R.id.item_remove_follower -> {
                val user = user ?: return true
                // The answer comes back through onButtonClick, where TAG_FOLLOWERS_DIALOG
                // identifies this dialog. The title repeats the menu item's title, or is empty if
                // that title is null.
                showDialog(AlertDialogFragment.newBuilder()
                        .setTitle(menuItem.title?.toString() ?: "")
                        .setMessage(user.fullName())
                        .setPositiveButton(getString(R.string.yes))
                        .setNegativeButton(getString(R.string.no))
                        .setCancelable(true)
                        .setCancelableOnTouchOutside(true)
                        .build(), TAG_FOLLOWERS_DIALOG)
            }
            R.id.item_ugc_report -> {
                Navigator.openReport(this, user?.id ?:return true)
            }
            R.id.item_ugc_block -> {

                // This local function is handed to UserAccessGate as the callback. With isLoggedIn
                // false, it opens the login page instead of showing a dialog.
                fun onBlockUserRequested(isLoggedIn: Boolean) {
                    if (isLoggedIn) {
                        val socialBlocking = RepositoryManager.instance(requireContext()).socialBlocking
                        val user = user ?: return

                        // isBlocked only picks the block or unblock wording. onButtonClick checks
                        // isBlocking again when the answer arrives.
                        val isBlocked = socialBlocking.isBlocking(user)
                        showDialog(AlertDialogFragment.newBuilder()
                                .setTitle(ResourceTextBuilder.createWithResource(
                                        requireContext(),
                                        if (isBlocked) R.string.user_unblock_dialog_title else R.string.user_block_dialog_title)
                                        .withValue(this.user?.fullName() ?: "")
                                        .text)
                                .setMessage(getString(if (isBlocked) R.string.user_unblock_dialog_text else R.string.user_block_dialog_text))
                                .setPositiveButton(getString(R.string.yes))
                                .setNegativeButton(getString(R.string.no))
                                .setCancelable(true)
                                .setCancelableOnTouchOutside(true)
                                .build(), TAG_BLOCK_DIALOG)
                    } else {
                        Navigator.openLoginPage(this@UserProfileFragment)
                    }
                }

                UserAccessGate.whenUserPresent(this, ::onBlockUserRequested)
            }
            else -> return super.onMenuItemSelected(menuItem)
        }

        return true
    }

    /**
     * The child list fragment that was clicked is used as the navigation source for opening the
     * snippet.
     */
    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        Navigator.openSnippet(fragment, snippet)
    }

    override fun onHeaderButtonClicked(fragment: SnippetGalleryFragment) {
        Navigator.navigateTo(this, fragment)
    }

    /**
     * Large button clicks from the galleries have no effect on this screen.
     */
    override fun onLargeButtonClicked(fragment: SnippetGalleryFragment) {

    }

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // The two checks are independent and matched by tag. Negative answers and dismissals
        // change nothing.
        if (fragment.tag == TAG_FOLLOWERS_DIALOG && which == DialogInterface.BUTTON_POSITIVE) {
            user?.let {
                val repositoryManager = RepositoryManager.instance(requireContext())
                // With the safe call, a null result from delete means no async block runs and no
                // sync is requested.
                repositoryManager.socialFollowers.delete(it)?.async {
                    repositoryManager.requestSync(Repository.Type.SOCIAL_FOLLOWERS)
                }
            }
        }

        if (fragment.tag == TAG_BLOCK_DIALOG && which == DialogInterface.BUTTON_POSITIVE) {
            user?.let {
                val repositoryManager = RepositoryManager.instance(requireContext())
                // Reading the current blocking state here makes the positive answer toggle it: an
                // already blocked user is unblocked, anyone else is blocked.
                if (repositoryManager.socialBlocking.isBlocking(it)) {
                    repositoryManager.socialBlocking.unblock(it).async {
                        repositoryManager.requestSync(Repository.Type.SOCIAL_BLOCKING)
                    }
                } else {
                    repositoryManager.socialBlocking.block(it).async {
                        repositoryManager.requestSync(Repository.Type.SOCIAL_BLOCKING)
                        // The server ends following both ways on a block; this second sync runs after the first.
                        repositoryManager.requestSync(Repository.Type.SOCIAL_FOLLOWING, Repository.Type.SOCIAL_FOLLOWERS)
                    }
                }
            }
        }
    }

    /**
     * Runs on every non-null emission from the load, so it must tolerate repeated calls. Sections
     * are added only when their tag is absent, and removals only touch fragments that exist.
     */
    private fun updateUi(user: User) {

        /**
         * UPDATE UI / BLOCKED
         */
        val repositoryManager = RepositoryManager.instance(requireContext())
        // isBlocked comes from the blocking repository and isBlockedBy from the blockers
        // repository. Either one being true removes the content sections further down.
        val isBlocked = repositoryManager.socialBlocking.isBlocking(user)
        val isBlockedBy = repositoryManager.socialBlockers.isBlocker(user)

        // Report becomes visible for every loaded user, including the default local profile.
        toolbar?.menu?.findItem(R.id.item_ugc_report)?.isVisible = true

        /**
         * Init toolbar with name
         */
        if (user.id != UserProfileRepository.userProfileDefaultLocalId()) {
            toolbar?.title = user.fullName()

            /**
             * Show remove-follower menu item for followers
             */
            if (!repositoryManager.userProfile.isLocalUser(user.id)) {
                toolbar?.menu?.findItem(R.id.item_remove_follower)
                        ?.let {
                            // Remove follower appears only when this user follows the local user.
                            it.isVisible = RepositoryManager.instance(requireContext())
                                    .socialFollowers.isFollower(user)
                        }

                /**
                 * Block menu item
                 */
                toolbar?.menu?.findItem(R.id.item_ugc_block)
                        ?.let { menuBlockAction ->
                            menuBlockAction.isVisible = true

                            // The same item toggles between block and unblock, matching how
                            // onButtonClick acts on the current state.
                            if (isBlocked) {
                                menuBlockAction.title = getString(R.string.user_unblock)
                            } else {
                                menuBlockAction.title = getString(R.string.user_block)
                            }
                        }
            }
            editButton?.hide()
            publicMessageView?.visibility = View.GONE
        } else {
            // Only the default local profile shows the edit button and the public message view.
            editButton?.show()
            publicMessageView?.visibility = View.VISIBLE
        }

        /**
         * Render content modules
         */
        val glideRequests = OAGlide.with(this)
        // Modules are re-rendered with the same user on each call, and each ListenableSource has
        // this fragment added as its listener.
        contentModules?.forEach {
            it.render(oa, glideRequests, formatter, user)
            if (it is ListenableSource) {
                it.addListener(this)
            }
        }

        /**
         * Update child fragments - sections are removed while either side blocks the other
         */
        childFragmentManager.beginTransaction().apply {
            // When either side blocks the other, all tagged sections are removed. The untagged
            // leading dividers are not looked up here.
            if (isBlocked || isBlockedBy) {
                childFragmentManager.findFragmentByTag(TAG_LATEST_TOURS)?.let {
                    remove(it)
                }
                childFragmentManager.findFragmentByTag(TAG_LATEST_TOURS_DIVIDER)?.let {
                    remove(it)
                }
                childFragmentManager.findFragmentByTag(TAG_FAVORED_REGIONS)?.let {
                    remove(it)
                }
                childFragmentManager.findFragmentByTag(TAG_FEED)?.let {
                    remove(it)
                }
                childFragmentManager.findFragmentByTag(TAG_FEED_DIVIDER)?.let {
                    remove(it)
                }
            } else {
                // Latest Tours
                if (user.stats != null && user.stats.publishedToursCount > 0) {
                    if (childFragmentManager.findFragmentByTag(TAG_LATEST_TOURS) == null) {
                        add(R.id.latest_tours_container, DividerFragment.newInstance(
                                RecyclerConfig.newBuilder().setSpacing(32).build()
                        ))

                        // Lists this user's tours, showing at most 5 items, with the count as
                        // subtitle. The gallery hides itself when the list is empty.
                        add(R.id.latest_tours_container,
                                SnippetGalleryFragment.newBuilder()
                                        .setSubtitle(getString(R.string.recentlyEditedPublicProfile))
                                        .setShowCountAsSubtitle(true)
                                        .setAutoHideIfEmpty(true)
                                        .setDisplay(SnippetListFragment.newBuilder()
                                                .setContentQuery(ToursContentQuery.builder().userId(user.id).build())
                                                .setMaxVisibleItems(5)
                                                .setShowSnippetTitles(false)
                                                .setSwipeToRefresh(false)
                                                .setItemPaddingSides(0, 0, 0, 0))
                                        .build(), TAG_LATEST_TOURS)

                        add(R.id.latest_tours_container,
                                DividerFragment.newInstance(
                                        RecyclerConfig.newBuilder().setSpacing(32).setShowDivider(true).setTopPadding(16).setBottomPadding(0).setGravity(Gravity.BOTTOM).build()
                                ), TAG_LATEST_TOURS_DIVIDER)
                    }
                }

                // Favored Regions
                if (user.regions.isNotEmpty()) {
                    if (childFragmentManager.findFragmentByTag(TAG_FAVORED_REGIONS) == null) {
                        // One resource flag controls both auto-hiding the regions gallery and
                        // making its items clickable.
                        val isTravelGuideEnabled = resources.getBoolean(R.bool.travel_guide__enabled)

                        add(R.id.content_container, DividerFragment.newInstance(
                                RecyclerConfig.newBuilder().setSpacing(32).build()
                        ))

                        add(R.id.content_container,
                                SnippetGalleryFragment.newBuilder()
                                        .setSubtitle(getString(R.string.regions))
                                        .setAutoHideIfEmpty(isTravelGuideEnabled)
                                        .setDisplay(SnippetListFragment.newBuilder()
                                                .setShowSnippetTitles(false)
                                                .setAllItemsClickable(isTravelGuideEnabled)
                                                .setOrientation(RecyclerView.HORIZONTAL)
                                                .setMaxVisibleItems(3)
                                                .setItemPaddingSides(0, 0, 0, 0)
                                                .setIds(CollectionUtils.asIdList(user.regions)))
                                        .build(), TAG_FAVORED_REGIONS)
                    }
                }

                // Feed
                if (childFragmentManager.findFragmentByTag(TAG_FEED) == null) {
                    // replace clears whatever is already in the feed container before adding the
                    // feed. The divider is then added to the same container within the same
                    // transaction.
                    replace(R.id.user_page_news_feed_container,
                            FeedPreviewFragment.create(


                                    OoiFeedSource(
                                            user.id, OoiType.USER),
                                    showSeeAllButton = false,
                                    titleId = if (user.id == UserProfileRepository.userProfileDefaultLocalId()) R.string.mypage_feed_title else R.string.profile_feed_title
                            ), TAG_FEED)

                    add(R.id.user_page_news_feed_container,
                            DividerFragment.newInstance(
                                    RecyclerConfig.newBuilder().setSpacing(16).setShowDivider(true).setTopPadding(16).setBottomPadding(0).setGravity(Gravity.CENTER).build()
                            ), TAG_FEED_DIVIDER)
                }
            }

            // The transaction is committed only when it holds operations and the extension check
            // allows it. Otherwise all queued adds and removes are dropped.
            if (!isEmpty && this@UserProfileFragment.canExecuteTransaction()) {
                commit()
            }
        }
    }

    /**
     * Gathers views from the content modules that are SharedElementProvider, in module order. It
     * returns an empty list when there are none or before onCreateView has run.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val res: MutableList<Pair<View, String>> = mutableListOf()

        contentModules?.forEach {
            (it as? ImageUrls.SharedElementProvider)?.getSharedElements(*extras)?.let {
                res.addAll(it)
            }
        }

        return res
    }

    override fun onAction(action: SocialProfileAction) {
        user?.let {
            // Actions are ignored until a user has loaded. The current shared elements are passed
            // along so the action can animate from them.
            action.execute(this, it, getSharedElements())
        }
    }

    companion object {
        private const val TAG_BLOCK_DIALOG = "block_user_dialog_tag"

        private const val TAG_FOLLOWERS_DIALOG = "remove_follower_dialog_tag"

        private const val TAG_FAVORED_REGIONS = "favored_regions"
        private const val TAG_LATEST_TOURS = "latest_tours"
        private const val TAG_LATEST_TOURS_DIVIDER = "latest_tours_divider"

        private const val TAG_FEED = "user_feed"
        private const val TAG_FEED_DIVIDER = "user_feed_divider"

        @JvmStatic
        fun newInstanceForUser(context: Context, user: User) =
                newInstanceForUserId(context, user.id)

        @JvmStatic
        fun newInstanceForUserId(context: Context, userId: String): UserProfileFragment {
            // The default local id gets the "my profile" title; every other id gets the generic
            // profile title.
            val title = if (userId == UserProfileRepository.userProfileDefaultLocalId()) {
                context.getString(R.string.community_myProfile)
            } else {
                context.getString(R.string.profile)
            }
            return createWithArguments(title, userId)
        }

        @JvmStatic
        fun newInstanceForAuthor(author: Author) =
                createWithArguments(author.name, author.id)

        @JvmStatic
        fun createWithArguments(feedTitle: String?, userId: String?): UserProfileFragment {
            // Only "user_id" is read in this class. The title and the toolbar menu resource travel
            // alongside it in the same bundle.
            return UserProfileFragment().apply {
                arguments = Bundle().apply {
                    putString("module_title", feedTitle)
                    putString("user_id", userId)
                    putInt("module_toolbar_menu_id", R.menu.user_profile_menu)
                }
            }
        }
    }
}
