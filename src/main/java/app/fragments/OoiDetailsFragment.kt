/*
 * Shows the detail page of one ooi. The data is either loaded through ConnectedAccountsViewModel
 * using the id in the arguments, or, for a preview, taken from an object handed in directly. Each
 * arrival of data goes through onChanged. It binds every OoiDetailedView found in the content
 * tree, adds tagged child fragments once each (partners, list entries, weather, community, posts)
 * and rebuilds the toolbar menu. Menu clicks, detail-view callbacks and confirmation dialogs all
 * end in OoiAction.execute on the current detailed object, and do nothing while it is still null.
 * Sub-pages go onto the child back stack, which handleNavigationBack pops before leaving the page.
 */
package app.fragments

import app.avalanche.GettingThereFragment
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.action2.BasketBookmarkDialog
import app.action2.DetailCallback
import app.action2.KnowledgePageSliderDialogFragment
import app.settings.DialogSettings
import app.action2.OoiAction
import app.action2.QuestionsPreviewFragment
import app.action2.RatingsPreviewFragment
import app.action2.RelatedPostsFragment
import app.action2.TopPartnerFragment
import app.action2.WeatherForecastFragment
import app.avalanche.ui.OoiDetailedView
import app.binding.LayoutHolder
import app.extensions.canExecuteTransaction
import app.extensions.toRelatedOoi
import app.gallery2.SnippetListFragment
import app.menu.Navigator
import app.shell.BillingViewModelImpl
import app.shell.ShareTokenCache
import app.support.FragmentBinder
import app.ui.fragments.MenuHelper
import app.units.format.FormatterFactory
import app.viewmodel.ConnectedAccountsViewModel
import app.viewmodel.TourOccupancyLoader
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.api.sync.workmanager.queue.queues.ContentReachReportQueue
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.RatingDetails
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.showcase.ProgressShareDialog
import com.zendelix.showcase.content.verbose.views.OoiOccupancyView
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import dialog.AlertDialogFragment

/**
 * The detail page of one ooi. Every [OoiDetailedView] in the page layout is bound to the loaded
 * object and reports its actions here; actions run through [OoiAction], sub-pages are shown as
 * child fragments that share this page's [ConnectedAccountsViewModel].
 */
open class OoiDetailsFragment : MapContainerFragment(), DetailCallback, Observer<OoiDetailed?>,
    AlertDialogFragment.ButtonListener, BasketBookmarkDialog.BookmarkListener, KnowledgePageSliderDialogFragment.SliderListener,
    SnippetListFragment.OnItemClickListener {

    /**
     * PREVIEW makes newInstanceWithMode keep the given object as previewData, so the page shows it
     * without loading; DEFAULT gives a page that loads by id like any other instance.
     */
    enum class DisplayMode { DEFAULT, PREVIEW }

    /**
     * Created in onCreate, before any view exists, so onViewCreated, the reload button and
     * refreshOoi can rely on it.
     */
    private lateinit var viewModel: ConnectedAccountsViewModel
    private lateinit var formatter: FormatterFactory
    private var content: ViewGroup? = null
    private var loadingState: LoadingStateView? = null
    private var occupancyLoader: TourOccupancyLoader? = null
    /**
     * Set only by newInstanceWithMode in PREVIEW mode; when non-null, onViewCreated binds it
     * directly and onChanged skips the page view count.
     */
    private var previewData: OoiDetailed? = null

    /**
     * The last non-null object passed to onChanged; it stays null until the first data arrives,
     * and every action handler returns early while it is.
     */
    var detailed: OoiDetailed? = null
        private set

    /**
     * Changed only through setMyMapState; nothing in this class derives it from the loaded object.
     */
    var isOnMyMap = false
        private set

    /**
     * Read from the arguments on each access, so it is null when the fragment was created without
     * arguments.
     */
    private val ooiId: String? get() = arguments?.getString(ARG_ID)

    fun getOax(): OAX = oa

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[ConnectedAccountsViewModel::class.java]
        formatter = FormatterFactory.createWithUnits(requireContext())
        val args = arguments
        // A share token from the arguments is cached under this ooi's id before the first load;
        // onViewCreated also passes the same token to loadOoiDetailed.
        args?.getString(ARG_SHARE_TOKEN)?.let { ShareTokenCache.saveToken(context, ooiId, it) }
        // The flight video screen, opened from here, hands back its order's result to be shown once this page is back.
        parentFragmentManager.setFragmentResultListener("show_dialog_3d_flight_generated", this) { _, result ->
            val title = result.getInt("dialog_title")
            // A missing "dialog_message" falls back to the generic error text, and a title of 0
            // leaves the dialog without a title.
            showDialog(AlertDialogFragment.builder()
                .setTitle(if (title != 0) getString(title) else null)
                .setMessage(getString(result.getInt("dialog_message", R.string.welvefen_error_message)))
                .setPositiveButton(getString(R.string.ok))
                .build(), "dialog_3d_flight_generated")
        }
    }

    /** The flight video's introduction ([OoiAction.createFlightVideo]) leads on to the video screen and is not shown again. */
    override fun onOpenRequested(fragment: KnowledgePageSliderDialogFragment) {
        // Ignored until the ooi has loaded, since the flight video needs its data.
        val data = detailed ?: return
        // Only the flight video's introduction has a follow-up, and the suppression is stored
        // before the video is requested.
        if (fragment.tag == "dialog_flight_3d_video_creation") {
            DialogSettings(requireContext()).suppressDialog("flight_3d_video_creation")
            OoiAction.createFlightVideo(requireContext(), this, data, true)
        }
    }

    /**
     * Closing any slider needs no follow-up here.
     */
    override fun onCloseRequested(fragment: KnowledgePageSliderDialogFragment) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_ooi_details, inflater, container)
        toolbar = holder.findView(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar?.setOnMenuItemClickListener { item ->
            val action = OoiAction.fromMenuItemId(item.itemId)
            val current = detailed
            if (action != null && current != null) action.execute(this, current, null)
            action != null
        }
        // The title from the arguments fills the toolbar while loading; onChanged replaces it with
        // the loaded title.
        setToolbarTitle2(arguments?.getString(ARG_TITLE))
        content = holder.findView(R.id.ooi_details_content)
        loadingState = holder.findView(R.id.loading_state)
        // Reload shows the busy state again and asks the view model to refresh.
        loadingState?.setOnReloadClickListener { loadingState?.setState(LoadingStateView.State.BUSY); refreshOoi() }
        markInsetsDirty(holder.view)
        return holder.view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.getStatus().observe(viewLifecycleOwner) { }
        val preview = previewData
        val id = ooiId
        // Preview data wins over the id: it is bound at once and no load is started.
        if (preview != null) {
            onChanged(preview)
        } else if (id != null) {
            // When the view is recreated, detailed is kept, so the spinner shows only before the
            // first data.
            if (detailed == null) loadingState?.setState(LoadingStateView.State.BUSY)
            // getSerializable(String) is deprecated on newer Android versions; the type may be
            // null, as for suggestions.
            @Suppress("DEPRECATION")
            viewModel.loadOoiDetailed(id, arguments?.getSerializable(ARG_TYPE) as OoiType?, arguments?.getString(ARG_SHARE_TOKEN))
                .observe(viewLifecycleOwner, this)
        }
    }

    /** Binds every detail view of the page and the toolbar menu to [data]. */
    override fun onChanged(value: OoiDetailed?) {
        // No item for the id (unknown, gone or unreachable): the page says so and offers a reload.
        val data = value ?: return run { if (detailed == null) loadingState?.setState(LoadingStateView.State.ERRONEOUS) }
        // Computed before detailed is overwritten, so it is true only for the first non-null data
        // of this instance.
        val firstArrival = detailed == null
        detailed = data
        // Without a context, detailed is still updated but nothing is bound.
        val context = context ?: return
        loadingState?.setState(LoadingStateView.State.IDLE)
        // The page view counts once its details have arrived, as a list's teasers count once shown (not for a preview of edits).
        if (firstArrival && previewData == null) {
            // contentReach may be null, in which case nothing is tracked.
            RepositoryManager.instance(context).contentReach?.track(ContentReachReportQueue.InternalAspect.PAGE, data.type, data.id)
        }
        setToolbarTitle2(data.title)
        val glide = OAGlide.with(this)
        // content is null before onCreateView, so data arriving earlier is only stored.
        content?.let { bindViews(it, data, glide) }
        // These steps run again on every arrival, for example after a refresh; each guards itself
        // so the loader and each child fragment are created once.
        if (data is Tour) observeOccupancy(data)
        if (data is Tour) showTopPartners(data)
        if (data is Basket) showBasketItems(data)
        showWeather(data)
        showCommunity(data)
        if (data.type == OoiType.SOCIAL_GROUP) showPosts(data)
        startWithShare(data)
        toolbar?.menu?.let { menu ->
            menu.clear()
            // The menu is cleared and reinflated on every arrival, so visibility is recomputed for
            // the current data; a resource of 0 leaves the menu empty.
            val menuRes = MenuHelper.getMenuResource(context, data)
            if (menuRes != 0) toolbar?.inflateMenu(menuRes)
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                val action = OoiAction.fromMenuItemId(item.itemId)
                // An item stays visible only when it maps to an OoiAction that is available for
                // this data; only visible items get their label and icon updated.
                item.isVisible = action != null && action.isAvailable(context, data)
                if (item.isVisible) MenuHelper.updateMenuItem(context, item, data)
            }
        }
    }

    /**
     * Walks the tree depth first: an OoiDetailedView is bound but its own children are not
     * searched, while any other ViewGroup is descended into.
     */
    private fun bindViews(group: ViewGroup, data: OoiDetailed, glide: com.zendelix.sdk.GlideRequests) {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is OoiDetailedView) {
                // The premium view buys through the activity's billing model, handed over before it binds.
                if (child is FragmentBinder) child.bind(this, ViewModelProvider(requireActivity())[BillingViewModelImpl::class.java])
                // The listener is set before bind, so callbacks raised while binding already reach
                // this fragment.
                child.setListener(this)
                child.bind(oa, glide, formatter, data)
            } else if (child is ViewGroup) {
                bindViews(child, data, glide)
            }
        }
    }

    /** Feeds the page's occupancy view with the tour's occupancy, loaded once per tour. */
    private fun observeOccupancy(tour: Tour) {
        // A layout without the occupancy view loads nothing; occupancyLoader is cleared in
        // onDestroyView, so a new view gets a new loader.
        val view = content?.findViewById<OoiOccupancyView>(R.id.ooi_details_occupancy) ?: return
        if (occupancyLoader != null) return
        occupancyLoader = TourOccupancyLoader(tour, requireActivity().application).also { loader ->
            loader.register()
            loader.observe(viewLifecycleOwner) { view.updateOccupancy(tour, it) }
        }
    }

    /** A tour's page shows the classified partners near it (TopPartnerFragment, which hides itself without any). */
    private fun showTopPartners(tour: Tour) {
        // The tag check keeps repeated onChanged calls from adding a second copy, and commitNow
        // makes the fragment findable by that tag as soon as this returns; nothing is added while
        // canExecuteTransaction reports false.
        if (childFragmentManager.findFragmentByTag(TAG_TOP_PARTNERS) != null || !canExecuteTransaction()) return
        childFragmentManager.beginTransaction()
            .add(R.id.ooi_details_top_partners, TopPartnerFragment.newInstance(tour.id, OoiType.TOUR), TAG_TOP_PARTNERS)
            .commitNow()
    }

    /** A list's page shows its entries below its header, loaded through the list's own source as the list editor does. */
    private fun showBasketItems(basket: Basket) {
        // Same once-only guard as showTopPartners; the embedded list is built with nested
        // scrolling and swipe-to-refresh turned off.
        if (childFragmentManager.findFragmentByTag(TAG_BASKET_ITEMS) != null || !canExecuteTransaction()) return
        childFragmentManager.beginTransaction()
            .add(R.id.ooi_details_basket_items, SnippetListFragment.newBuilder().setBasketId(basket.id).setNestedScrollingEnabled2(false).setSwipeToRefresh(false).build(), TAG_BASKET_ITEMS)
            .commitNow()
    }

    /** The item's weather teaser, which opens its forecast; it hides itself where no forecast comes. */
    private fun showWeather(data: OoiDetailed) {
        // Same once-only guard as the other child fragments, keyed on TAG_WEATHER.
        if (childFragmentManager.findFragmentByTag(TAG_WEATHER) != null || !canExecuteTransaction()) return
        childFragmentManager.beginTransaction()
            .add(R.id.ooi_details_weather, WeatherForecastFragment.newInstance(data.id, data.type), TAG_WEATHER)
            .commitNow()
    }

    /**
     * Where the item takes reviews and questions, its reviews preview with its community rating and its questions, each
     * with its button to write one where the item takes new ones.
     */
    private fun showCommunity(data: OoiDetailed) {
        val context = context ?: return
        // Only TAG_RATINGS is checked, which covers both previews because they are added in the
        // same transaction.
        if (childFragmentManager.findFragmentByTag(TAG_RATINGS) != null || !canExecuteTransaction()) return
        // Nothing is added when reviews cannot be opened for this item.
        if (!OoiAction.OPEN_REVIEWS.isAvailable(context, data)) return
        val related = data.asSnippet().toRelatedOoi()
        // Without community info the preview gets a rating of 0.0, a count of 0 and empty rating
        // details.
        val info = data.communityInfo
        childFragmentManager.beginTransaction()
            .add(R.id.ooi_details_ratings, RatingsPreviewFragment.newInstance(related, info?.rating ?: 0.0, info?.ratingCount ?: 0,
                info?.ratingDetails ?: RatingDetails.builder().build(), OoiAction.NEW_REVIEW.isAvailable(context, data), false), TAG_RATINGS)
            .add(R.id.ooi_details_questions, QuestionsPreviewFragment.newInstance(related, OoiAction.NEW_QUESTION.isAvailable(context, data), false), TAG_QUESTIONS)
            .commitNow()
    }

    /** A social group's page lists the group's posts, with the button to write one (RelatedPostsFragment). */
    private fun showPosts(data: OoiDetailed) {
        // Called only for SOCIAL_GROUP items, from onChanged.
        if (childFragmentManager.findFragmentByTag(TAG_POSTS) != null || !canExecuteTransaction()) return
        childFragmentManager.beginTransaction()
            .add(R.id.ooi_details_posts, RelatedPostsFragment.newInstance(data.asSnippet().toRelatedOoi(), true, false), TAG_POSTS)
            .commitNow()
    }

    /** An entry of the list opens its own page. */
    override fun onItemClick(fragment: SnippetListFragment, item: OoiSnippet) {
        Navigator.openSnippet(fragment, item)
    }

    /** A link with #share=1 opens the page and asks for the item's share link once. */
    private fun startWithShare(data: OoiDetailed) {
        val args = arguments ?: return
        if (!args.getBoolean(ARG_START_WITH_SHARE) || !canExecuteTransaction()) return
        // The flag is cleared in the arguments before showing, so later data arrivals or a
        // recreated fragment do not open the share dialog again.
        args.putBoolean(ARG_START_WITH_SHARE, false)
        // A null title is passed as an empty string.
        ProgressShareDialog.newInstance(data.id, data.title ?: "").show(childFragmentManager, TAG_SHARE)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the loader with the view and clears it, so observeOccupancy builds a new one for
        // the next view.
        occupancyLoader?.unregister()
        occupancyLoader = null
    }

    override fun onResult(action: OoiAction) {
        // Runs the action chosen in a detail view against the current data; ignored before the
        // data loads.
        detailed?.let { action.execute(this, it, null) }
    }

    fun refreshOoi() {
        // Used by the reload button and by onBasketItemsChanged.
        viewModel.refresh()
    }

    fun setMyMapState(onMyMap: Boolean) {
        isOnMyMap = onMyMap
        // The item's label and icon change at once, as MenuHelper sets them once the page reloads (after My Map's sync).
        toolbar?.menu?.findItem(R.id.ooi_menu_add_to_my_map)?.let {
            it.isChecked = onMyMap
            MenuHelper.setMyMapState(it, onMyMap)
        }
    }

    fun onBasketItemsChanged(source: BasketBookmarkDialog?, basket: BasketSnippet?, ooiIds: Set<String>) {
        // The dialog is dismissed even when this ooi is not among the changed ones.
        source?.dismiss()
        // Reloads only when this page's id is among the changed ids; with no id, the check is
        // false and nothing reloads.
        if (ooiId in ooiIds) refreshOoi()
    }

    override fun onBasketBookmarked(source: BasketBookmarkDialog, basket: BasketSnippet, ooiIds: Set<String>) =
        onBasketItemsChanged(source, basket, ooiIds)

    /** Opens the map with this ooi selected. */
    fun openMapTab() {
        // Nothing opens before the data loads; a null title becomes an empty string.
        val data = detailed ?: return
        delegate?.openFragmentWithTransitions(MapFragment2.newInstanceForOoi(data.id, data.title ?: ""), null)
    }

    /** Shows a sub-page as a child of this page, so it shares this page's data. */
    fun showSubmoduleFragment(fragment: Fragment) {
        if (!canExecuteTransaction()) return
        hideKeyboard()
        // The sub-page replaces whatever is in the sub-module container and is pushed onto the
        // child back stack, so handleNavigationBack pops it before leaving this page.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_sub_module, fragment, TAG_SUBMODULE)
            .addToBackStack(TAG_SUBMODULE)
            .commit()
    }

    override fun handleNavigationBack() {
        // popBackStack throws once the state is saved, so in that case the back press goes to the
        // inherited handling instead.
        if (childFragmentManager.backStackEntryCount > 0 && !childFragmentManager.isStateSaved) {
            childFragmentManager.popBackStack()
        } else {
            super.handleNavigationBack()
        }
    }

    /** Answers the confirmation dialogs that [OoiAction] shows, tagged with the action's name. */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // Dismissed first, whatever the button and whether the data has loaded.
        fragment.dismiss()
        val data = detailed ?: return
        val tag = fragment.tag ?: return
        // The approach dialog of Getting there answers with the index of the choice (plan a route, third-party services).
        if (tag == OoiAction.TAG_GETTING_THERE_DIALOG) return data.point?.let { GettingThereFragment.startRouting(this, it, which) } ?: Unit
        // All other dialogs act only on the positive button.
        if (which != DialogInterface.BUTTON_POSITIVE) return
        when (tag) {
            OoiAction.TAG_DELETE_DIALOG -> delete(data)
            OoiAction.PUBLISH_TRACK.name -> publishTrack(data)
            OoiAction.REQUEST_DOWNLOAD.name -> {
                // A "remove_download" dialog tag means removal; otherwise the checkbox decides
                // between downloading with or without images.
                val action = when {
                    fragment.dialogTags?.contains("remove_download") == true -> OoiAction.REMOVE_DOWNLOAD
                    fragment.isCheckboxChecked -> OoiAction.DOWNLOAD
                    else -> OoiAction.DOWNLOAD_WITHOUT_IMAGES
                }
                action.execute(this, data, null)
            }
            // The first dialog tag carries a menu item id as text; a tag that is not a number, or
            // not a known item, does nothing.
            OoiAction.SHOW_MORE_MENU.name -> fragment.dialogTags?.firstOrNull()?.toIntOrNull()
                ?.let { OoiAction.fromMenuItemId(it) }?.execute(this, data, null)
            else -> if (tag.startsWith("REQUEST_")) {
                // Other confirmations are tagged "REQUEST_" plus the action's name, so
                // "REQUEST_OPEN_REVIEWS" runs OPEN_REVIEWS; an unknown name makes valueOf throw,
                // which runCatching turns into null, and nothing runs.
                runCatching { OoiAction.valueOf(tag.removePrefix("REQUEST_")) }.getOrNull()?.execute(this, data, null)
            }
        }
    }

    private fun publishTrack(data: OoiDetailed) {
        // Anything other than a track is ignored.
        val track = data as? Track ?: return
        val manager = RepositoryManager.instance(requireContext())
        // Copies the track with its meta workflow set to PUBLISHED, then requests a tracks sync in
        // the asynchronous callback of the update.
        manager.tracks.tryUpdate(track.newBuilder().meta(track.meta.newBuilder().workflow(Meta.WorkflowState.PUBLISHED).build()).build())
            .async { manager.requestSync(Repository.Type.TRACKS) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun delete(data: OoiDetailed) {
        val context = requireContext()
        val manager = RepositoryManager.instance(context)
        // Tours get their repository by id; other types go through REPOSITORY_TYPES, and a type
        // absent from it, such as ORGANIZATION, returns without deleting.
        val repository = (if (data.type == OoiType.TOUR) ToursRepository.concreteRepositoryById(context, data.id)
        else REPOSITORY_TYPES[data.type]?.let { manager.getRepositoryByType(it) }) as Repository<OoiDetailed>? ?: return
        // A null result from delete skips the sync and the navigation; otherwise that repository
        // is synced and the page goes back in the asynchronous callback.
        repository.delete(data)?.async {
            manager.requestSync(repository.type)
            handleNavigationBack()
        }
    }

    companion object {
        const val ARG_ID = "ooi_id"
        const val ARG_TYPE = "ooi_type"
        const val ARG_SHARE_TOKEN = "ooi_share_token"
        const val ARG_TITLE = "ooi_title"
        const val ARG_IMAGE_ID = "ooi_primary_image_id"
        const val ARG_START_WITH_SHARE = "start_with_share"
        const val ARG_START_TAB = "start_tab"
        private const val TAG_SUBMODULE = "submodule_fragment"
        private const val TAG_SHARE = "share_dialog"
        private const val TAG_BASKET_ITEMS = "basket_items"
        private const val TAG_TOP_PARTNERS = "top_partners"
        private const val TAG_WEATHER = "weather"
        private const val TAG_RATINGS = "ratings"
        private const val TAG_QUESTIONS = "questions"
        private const val TAG_POSTS = "posts"

        /**
         * TOUR is not listed because delete looks up tour repositories by id.
         */
        private val REPOSITORY_TYPES = mapOf(
            OoiType.TRACK to Repository.Type.TRACKS, OoiType.POI to Repository.Type.POIS,
            OoiType.CONDITION to Repository.Type.CONDITIONS, OoiType.BASKET to Repository.Type.BASKETS,
            OoiType.IMAGE to Repository.Type.IMAGES, OoiType.GASTRONOMY to Repository.Type.GASTRONOMIES,
            OoiType.FACILITY to Repository.Type.FACILITIES, OoiType.TASK to Repository.Type.TASKS,
            OoiType.SOCIAL_GROUP to Repository.Type.SOCIAL_GROUPS, OoiType.TEAM_ACTIVITY to Repository.Type.TEAM_ACTIVITIES,
            OoiType.COMMENT to Repository.Type.COMMENTS,
        )

        /**
         * Builds the arguments that every other factory reuses; ARG_TYPE is stored as Serializable
         * and read back the same way in onViewCreated.
         */
        @JvmStatic
        fun newInstanceWithAction(
            id: String, title: String?, type: OoiType?, primaryImageId: String?, shareToken: String?,
            startWithShare: Boolean, startTab: String?,
        ) = OoiDetailsFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_ID, id)
                putString(ARG_TITLE, title)
                putSerializable(ARG_TYPE, type)
                putString(ARG_IMAGE_ID, primaryImageId)
                putString(ARG_SHARE_TOKEN, shareToken)
                putBoolean(ARG_START_WITH_SHARE, startWithShare)
                putString(ARG_START_TAB, startTab)
            }
        }

        /**
         * Produces the same arguments as newInstanceWithAction; preview behaviour comes only from
         * newInstanceWithMode.
         */
        @JvmStatic
        fun newInstanceWithPreview(
            id: String, title: String?, type: OoiType?, primaryImageId: String?, shareToken: String?,
            startWithShare: Boolean, startTab: String?,
        ) = newInstanceWithAction(id, title, type, primaryImageId, shareToken, startWithShare, startTab)

        @JvmStatic
        fun newInstance(id: String, type: OoiType?) = newInstanceWithAction(id, null, type, null, null, false, null)

        @JvmStatic
        fun newInstanceForId(id: String, type: OoiType?) = newInstance(id, type)

        @JvmStatic
        fun newInstanceForSnippet(snippet: OoiSnippet) =
            newInstanceWithAction(snippet.id, snippet.title, snippet.type, snippet.primaryImage?.id, null, false, null)

        /**
         * A source is opened as an ORGANIZATION page under its id and name.
         */
        @JvmStatic
        fun newInstanceForSource(source: Source) =
            newInstanceWithAction(source.id, source.name, OoiType.ORGANIZATION, null, null, false, null)

        /**
         * Suggestions carry no type, so the load gets a null type.
         */
        @JvmStatic
        fun newInstanceForSuggestion(suggestion: OoiSuggestion) =
            newInstanceWithAction(suggestion.id, suggestion.title, null, null, null, false, null)

        /** Shows [data] as it is, without loading it; used to preview unsaved edits. */
        @JvmStatic
        fun newInstanceWithMode(data: OoiDetailed, mode: DisplayMode) =
            newInstanceForSnippet(data).apply {
                // previewData is set on the instance, not in the arguments; in DEFAULT mode the
                // result is an ordinary page that loads by the item's id.
                if (mode == DisplayMode.PREVIEW) previewData = data
            }
    }
}
