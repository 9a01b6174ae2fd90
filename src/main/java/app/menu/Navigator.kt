/*
 * Routes the app to its screens. Most entries resolve the caller to the activity's host delegate
 * and hand it a freshly built fragment, either as a dialog or as a map container screen with
 * shared-element transitions. Many public methods only forward to a few core ones (open,
 * showActionDialogs, showAll, openSnippet, editor, openLogin, showPaywall, openRoutePlanner), so
 * behaviour is changed there. When the caller is neither a host delegate nor a fragment whose
 * activity is one, those calls do nothing. A built fragment that is neither a dialog nor a map
 * container is not shown.
 */
package app.menu

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import app.action2.ActionRequest
import app.action2.CommentAnswersFragment
import app.action2.KnowledgePageSliderDialogFragment
import app.auth.ForceLoginDialogFragment
import app.extensions.toRelatedOoi
import app.fragments.AvalancheReportFragment
import app.fragments.BasketEditFragment
import app.fragments.CategoryTreeFragment
import app.fragments.MapSearchFragment
import app.fragments.OfflineMapDetailsFragment
import app.fragments.OoiDetailsFragment
import app.fragments.UserSearchFragment
import app.fragments.OoiListFragment
import app.fragments.ReviewEditorNavigator
import app.fragments.SocialGroupEditFragment
import app.fragments.UserProfileFragment
import app.fragments.WebViewFragment2
import app.gallery.ImageViewerFragment
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.settings.MembershipFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.map.MapBoxFragment
import dialog.BaseDialogFragment
import paywall.PaywallDialogFragment

/**
 * Screen navigation from any fragment (or the hosting activity): details, profiles, login,
 * paywall, knowledge pages and lists all open through the activity's [BaseFragment.HostDelegate].
 */
object Navigator {

    /** Knowledge (help) pages; [key] is the page key a config carries. */
    enum class NavigationTarget {
        CHALLENGES, CHALLENGES_DISQUALIFIED_TRACKS, CONTENT_IMAGE_RIGHTS, COORDINATES, CREATE_LIST,
        EXPLORERS_CHOICE, FLIGHT_3D, FLIGHT_3D_VIDEOS, HEALTH_CONNECT, HUAWEI_SETTINGS, MANUAL,
        MAP_3D_MODE, MAP_LOCK_CYCLING, MY_MAP, MY_STATISTICS, NAVIGATION_TUTORIAL_PAGE_3,
        PELVANIX_SEND, PELVANIX_VIEW, REACHABILITY, ROUTING_OPTIONS, SAVE_OFFLINE, VERIFIED_PARTNER,
        WIZARD_MAPS, WIZARD_PAGE2, WIZARD_PAGE3, WIZARD_PAGE5;

        /**
         * The key lowercases the constant name, so SAVE_OFFLINE gives "save_offline". Renaming a
         * constant changes the key a config must carry.
         */
        val key: String get() = name.lowercase()
    }

    /** Names some screens use for the same pages. */
    object Target {
        @JvmField val SAVE_OFFLINE = NavigationTarget.SAVE_OFFLINE
        @JvmField val COORDINATES = NavigationTarget.COORDINATES
        @JvmField val MAP_3D_MODE = NavigationTarget.MAP_3D_MODE
    }

    /**
     * Another name for the same SAVE_OFFLINE constant.
     */
    object Destination {
        @JvmField val SAVE_OFFLINE = NavigationTarget.SAVE_OFFLINE
    }

    /**
     * The same constants under the name some screens use for knowledge pages.
     */
    object KnowledgePage {
        @JvmField val WIZARD_PAGE3 = NavigationTarget.WIZARD_PAGE3
        @JvmField val MAP_LOCK_CYCLING = NavigationTarget.MAP_LOCK_CYCLING
        @JvmField val HUAWEI_SETTINGS = NavigationTarget.HUAWEI_SETTINGS
    }

    /**
     * These are the default tags used when a caller passes none, so every dialog of one kind
     * shares a tag unless the caller overrides it.
     */
    private const val TAG_KNOWLEDGE_PAGES = "dialog_knowledge_pages"
    private const val TAG_LOGIN = "tag_login_dialog"
    private const val TAG_PAYWALL = "tag_paywall_dialog"

    /**
     * An origin that is itself a host delegate is used directly. A fragment yields its activity,
     * which is null when the fragment is detached and then gives null. Any other origin also gives
     * null.
     */
    private fun host(origin: Any?): BaseFragment.HostDelegate? = when (origin) {
        is BaseFragment.HostDelegate -> origin
        is Fragment -> origin.activity as? BaseFragment.HostDelegate
        else -> null
    }

    /**
     * Dialogs go to showDialogFragment under the given tag, or under the fragment's class name
     * when there is none. Map container fragments open with transitions over the shared views, or
     * over none. The tag only matters for dialogs and the shared views only for containers, and
     * any other fragment type falls through the when unshown.
     */
    private fun show(origin: Any?, fragment: Fragment, tag: String? = null, shared: List<Pair<View, String>>? = null) {
        val host = host(origin) ?: return
        when (fragment) {
            is BaseDialogFragment -> host.showDialogFragment(fragment, tag ?: fragment.javaClass.name)
            is MapContainerFragment -> host.openFragmentWithTransitions(fragment, shared ?: emptyList())
        }
    }

    // region knowledge pages

    @JvmStatic
    @JvmOverloads
    fun open(origin: Any?, config: ActionRequest.Config, tag: String? = null) =
        showActionDialogs(origin, listOf(config), tag)

    /**
     * openWithTag and the entries below, down to showActionDialog, forward to open, so each shows
     * the slider with just one config. Only openWithTag and showActionDialog pass on a tag.
     */
    @JvmStatic
    fun openWithTag(origin: Any?, config: ActionRequest.Config, tag: String?) = open(origin, config, tag)

    @JvmStatic
    fun navigate(origin: Any?, config: ActionRequest.Config) = open(origin, config)

    @JvmStatic
    fun navigateWithRequest(origin: Any?, config: ActionRequest.Config) = open(origin, config)

    @JvmStatic
    fun navigateTo(origin: Any?, config: ActionRequest.Config) = open(origin, config)

    @JvmStatic
    fun performAction(origin: Any?, config: ActionRequest.Config) = open(origin, config)

    @JvmStatic
    fun openActionRequest(origin: Any?, config: ActionRequest.Config) = open(origin, config)

    @JvmStatic
    fun sendAction(origin: Any?, config: ActionRequest.Config) = open(origin, config)

    @JvmStatic
    fun showKnowledgePage(origin: Any?, config: ActionRequest.Config) = open(origin, config)

    @JvmStatic
    fun showActionDialog(origin: Any?, config: ActionRequest.Config, tag: String?) = open(origin, config, tag)

    /**
     * Builds one slider from all configs in their order. With no tag, it uses TAG_KNOWLEDGE_PAGES.
     */
    @JvmStatic
    @JvmOverloads
    fun showActionDialogs(origin: Any?, configs: List<ActionRequest.Config>, tag: String? = null) =
        show(origin, KnowledgePageSliderDialogFragment.createWithConfigs(configs), tag ?: TAG_KNOWLEDGE_PAGES)

    /**
     * The tutorial wizard is the same slider. A null tag also falls back to the knowledge page
     * tag.
     */
    @JvmStatic
    fun showTutorialWizard(origin: Any?, configs: List<ActionRequest.Config>, tag: String?) =
        showActionDialogs(origin, configs, tag)

    // endregion

    // region fragments and lists

    /** Opens [fragment]; a gallery opens its full list instead. */
    @JvmStatic
    fun openFragment(origin: Any?, fragment: Fragment) {
        // A gallery is not opened itself; its arguments are turned into a list screen. Every other
        // fragment goes through show.
        if (fragment is SnippetGalleryFragment) showAll(origin, fragment, null) else show(origin, fragment)
    }

    /**
     * Opens the gallery's list with the given title in place of its header_title argument.
     * navigateToMapList below does the same.
     */
    @JvmStatic
    fun openFragment(origin: Any?, gallery: SnippetGalleryFragment, viewTypes: Array<*>?, count: Int, title: String?) =
        showAll(origin, gallery, title)

    @JvmStatic
    fun navigateToMapList(origin: Any?, gallery: SnippetGalleryFragment, viewTypes: Array<*>?, count: Int, title: String?) =
        showAll(origin, gallery, title)

    /**
     * These entries pass no title, so the list takes header_title from the gallery's arguments.
     */
    @JvmStatic
    fun showGalleryList(origin: Any?, gallery: SnippetGalleryFragment, viewTypes: Array<*>?) = showAll(origin, gallery, null)

    @JvmStatic
    fun openGallery(origin: Any?, gallery: SnippetGalleryFragment) = showAll(origin, gallery, null)

    @JvmStatic
    fun openGalleryHeader(origin: Any?, gallery: SnippetGalleryFragment) = showAll(origin, gallery, null)

    @JvmStatic
    fun openPageFragment(origin: Any?, gallery: SnippetGalleryFragment) = showAll(origin, gallery, null)

    @JvmStatic
    fun navigateTo(origin: Any?, gallery: SnippetGalleryFragment) = showAll(origin, gallery, null)

    /**
     * A gallery without arguments opens nothing. The list is built from the same arguments the
     * gallery holds, so it shows the same query's content.
     */
    private fun showAll(origin: Any?, gallery: SnippetGalleryFragment, title: String?) {
        val args = gallery.arguments ?: return
        show(origin, OoiListFragment.newInstance(title ?: args.getString("header_title"), SnippetListFragment.newBuilderFrom(args)))
    }

    /** A tree with subcategories lists them; a category without any lists its content (CategoryTreeFragment.openCategory relies on it). */
    @JvmStatic
    fun showCategoryTree(origin: Any?, tree: CategoryTree) =
        if (tree.categories.isNullOrEmpty()) show(origin, newSearchFragment(null, FilterQueryX.builder().type(SearchType.from(tree.ooiType)).categories(tree.id).build()))
        else show(origin, CategoryTreeFragment.newInstanceFromTree(tree.title, tree))

    /**
     * Wraps the filter in a list builder and hands that builder to the search fragment.
     */
    @JvmStatic
    fun newSearchFragment(map: MapBoxFragment.MapInteraction?, filter: FilterQueryX): MapSearchFragment =
        MapSearchFragment.newInstanceWithCallback(null, SnippetListFragment.newBuilder().setFilterQuery(filter))

    /**
     * createMapSearch and createSearchFragment build the same fragment as newSearchFragment.
     */
    @JvmStatic
    fun createMapSearch(map: MapBoxFragment.MapInteraction?, filter: FilterQueryX): MapSearchFragment = newSearchFragment(map, filter)

    @JvmStatic
    fun createSearchFragment(map: MapBoxFragment.MapInteraction?, filter: FilterQueryX, destinations: Array<*>?): MapSearchFragment =
        newSearchFragment(map, filter)

    /**
     * The filter sets only the type. For example, a hiking search type gives a query with no
     * categories or other limits.
     */
    @JvmStatic
    fun navigateToSearch(origin: Any?, searchType: SearchType) =
        show(origin, newSearchFragment(null, FilterQueryX.builder().type(searchType).build()))

    /** Toolbar items every screen shares: up navigation, and the user search of the following screen's menu. */
    @JvmStatic
    fun handleMenuItem(fragment: Fragment, item: MenuItem): Boolean {
        // The checks run in order, and the first match consumes the click by returning true.
        if (item.itemId == R.id.item_social_following_search) {
            show(fragment, UserSearchFragment.newInstance())
            return true
        }
        // The create menus of My lists and of the groups page open an empty editor.
        if (item.itemId == R.id.item_create_basket) {
            show(fragment, BasketEditFragment.newInstance())
            return true
        }
        if (item.itemId == R.id.item_create_social_group) {
            show(fragment, SocialGroupEditFragment.newInstance())
            return true
        }
        // Any item other than home returns false so the caller can handle it. For home, a map
        // container fragment handles going back itself. The activity's back dispatcher runs only
        // when the fragment is not a map container, or its handler yields null.
        if (item.itemId != android.R.id.home) return false
        (fragment as? MapContainerFragment)?.handleNavigationBack() ?: fragment.activity?.onBackPressedDispatcher?.onBackPressed()
        return true
    }

    /**
     * handleMenuItemClick and onMenuItemClick both forward to handleMenuItem with the same result.
     */
    @JvmStatic
    fun handleMenuItemClick(fragment: Fragment, item: MenuItem): Boolean = handleMenuItem(fragment, item)

    @JvmStatic
    fun onMenuItemClick(fragment: Fragment, item: MenuItem): Boolean = handleMenuItem(fragment, item)

    // endregion

    // region content

    @JvmStatic
    @JvmOverloads
    fun openSnippet(origin: Any?, snippet: OoiSnippet, shared: List<Pair<View, String>>? = null) =
        // An offline map's entry opens its own page (size, area, update, remove, delete), a user their profile, an
        // avalanche report its report page, an image the image viewer, any other item its detail page.
        if (snippet is OtherSnippet && snippet.data is OfflineMapSnippetData) show(origin, OfflineMapDetailsFragment.newInstance(snippet, R.menu.rename), shared = shared)
        else if (snippet.type == OoiType.USER) show(origin, UserProfileFragment.createWithArguments(snippet.title, snippet.id), shared = shared)
        else if (snippet.type == OoiType.AVALANCHE_REPORT) show(origin, AvalancheReportFragment.create(arrayListOf(snippet.id)), shared = shared)
        else if (snippet is ImageSnippet) show(origin, ImageViewerFragment.newInstance(listOf(snippet)), shared = shared)
        else show(origin, OoiDetailsFragment.newInstanceForSnippet(snippet), shared = shared)

    /**
     * showSnippet and every entry down to showSocialGroup forward to openSnippet, so the snippet
     * decides the screen, not the entry's name. For example, showOrganization with a user snippet
     * opens a profile. openSnippet tests its cases in order, so a snippet matching several takes
     * the first.
     */
    @JvmStatic
    @JvmOverloads
    fun showSnippet(origin: Any?, snippet: OoiSnippet, shared: List<Pair<View, String>>? = null) = openSnippet(origin, snippet, shared)

    @JvmStatic
    fun showSnippetDetails(origin: Any?, snippet: OoiSnippet) = openSnippet(origin, snippet)

    @JvmStatic
    fun navigateToSnippet(origin: Any?, snippet: OoiSnippet) = openSnippet(origin, snippet)

    @JvmStatic
    fun showOoi(origin: Any?, snippet: OoiSnippet) = openSnippet(origin, snippet)

    @JvmStatic
    @JvmOverloads
    fun openOoi(origin: Any?, snippet: OoiSnippet, shared: List<Pair<View, String>>? = null) = openSnippet(origin, snippet, shared)

    @JvmStatic
    fun openDetails(origin: Any?, snippet: OoiSnippet, shared: List<Pair<View, String>>?) = openSnippet(origin, snippet, shared)

    @JvmStatic
    fun showOrganization(origin: Any?, snippet: OoiSnippet, shared: List<Pair<View, String>>?) = openSnippet(origin, snippet, shared)

    @JvmStatic
    fun openBasket(origin: Any?, snippet: OoiSnippet, shared: List<Pair<View, String>>?) = openSnippet(origin, snippet, shared)

    @JvmStatic
    fun openProtectedArea(origin: Any?, snippet: OoiSnippet) = openSnippet(origin, snippet)

    @JvmStatic
    fun showSocialGroup(origin: Any?, snippet: OoiSnippet) = openSnippet(origin, snippet)

    /**
     * Builds the profile from the author object rather than from a snippet id.
     */
    @JvmStatic
    fun openAuthor(origin: Any?, author: Author) = show(origin, UserProfileFragment.newInstanceForAuthor(author))

    @JvmStatic
    fun toUser(origin: Any?, author: Author) = openAuthor(origin, author)

    /**
     * Hands the viewer the whole image list together with the index.
     */
    @JvmStatic
    fun openImage(origin: Any?, item: OoiDetailed?, index: Int, images: List<ImageSnippet>) =
        show(origin, ImageViewerFragment.newInstance(images, index))

    /**
     * Alias of openImage with the same arguments.
     */
    @JvmStatic
    fun toSlideShow(origin: Any?, item: OoiDetailed?, index: Int, images: List<ImageSnippet>) = openImage(origin, item, index, images)

    /** The answers of a comment, with the button to write one. */
    @JvmStatic
    fun showAnswers(origin: Any?, item: OoiDetailed) = show(origin, CommentAnswersFragment.newInstance(item.title, item.id, true))

    /**
     * toCommentAnswers and openAnswers forward to showAnswers, which passes the comment's title
     * and id along with the true flag.
     */
    @JvmStatic
    fun toCommentAnswers(origin: Any?, item: OoiDetailed) = showAnswers(origin, item)

    @JvmStatic
    fun openAnswers(origin: Any?, item: OoiDetailed) = showAnswers(origin, item)

    /**
     * An answer passes no item to edit but the comment as related content, converted by
     * toRelatedOoi, with editor type ANSWER.
     */
    @JvmStatic
    fun answer(origin: Any?, item: OoiDetailed) = editor(origin, null, ReviewEditorNavigator.Type.ANSWER, item)

    @JvmStatic
    fun toCreateAnswer(origin: Any?, item: OoiDetailed) = answer(origin, item)

    @JvmStatic
    fun openAnswer(origin: Any?, item: OoiDetailed) = answer(origin, item)

    @JvmStatic
    fun answerQuestion(origin: Any?, item: OoiDetailed) = answer(origin, item)

    /**
     * edit, openEditor and toEditComment pass the item to edit and no related content. They differ
     * only in editor type: QUESTION, REVIEW and ANSWER respectively.
     */
    @JvmStatic
    fun edit(origin: Any?, item: OoiDetailed, showCreateButton: Boolean) = editor(origin, item, ReviewEditorNavigator.Type.QUESTION, null)

    @JvmStatic
    fun openEditor(origin: Any?, item: OoiDetailed, showCreateButton: Boolean) = editor(origin, item, ReviewEditorNavigator.Type.REVIEW, null)

    @JvmStatic
    fun toEditComment(origin: Any?, item: OoiDetailed, showCreateButton: Boolean) = editor(origin, item, ReviewEditorNavigator.Type.ANSWER, null)

    /**
     * related is null for the editing entries, so toRelatedOoi runs only for answers.
     */
    private fun editor(origin: Any?, item: OoiDetailed?, type: ReviewEditorNavigator.Type, related: OoiSnippet?) =
        show(origin, ReviewEditorNavigator.create(item, type, related?.toRelatedOoi()))

    /**
     * Needs a fragment with a context, plus a user with an id. If any of these is missing, nothing
     * is shared. The shared text is the data string of the intent built for that user id, sent
     * with the user's title.
     */
    @JvmStatic
    fun shareOoi(origin: Any?, user: User?, images: List<Image>) {
        val fragment = origin as? Fragment ?: return
        val context = fragment.context ?: return
        // The early return on a null user or id lets the next line use user.title without a null
        // check.
        val link = IntentFactory.createOoiIntent(context, user?.id ?: return).dataString ?: return
        fragment.startActivity(IntentFactory.createShareTextIntent(context, link, user.title))
    }

    @JvmStatic
    fun openReport(origin: Any?, ooiId: String) {
        // Building the OAX client needs a context, so only an attached fragment opens the report.
        // A bare host delegate opens nothing here.
        val context = (origin as? Fragment)?.context ?: return
        // The web view gets the report address for ooiId as its "url" argument.
        show(origin, WebViewFragment2().apply { arguments = Bundle().apply { putString("url", OAX(context).projectX().ugcReportUrl(ooiId)) } })
    }

    // endregion

    // region route planner

    @JvmStatic
    fun openRoutePlanner(origin: Any?) {
        // The route planner is a feature the host opens, not a fragment shown here.
        host(origin)?.handleFeatureNow(ActionModel.ROUTE_PLANNER)
    }

    /**
     * Alias of openRoutePlanner without start or destination.
     */
    @JvmStatic
    fun openTourPlanner(origin: Any?) = openRoutePlanner(origin)

    /** Opens the route planner with the given start and destination (either may be null). */
    @JvmStatic
    fun openRoutePlanner(origin: Any?, start: ApiLocation?, end: ApiLocation?) {
        // Each end is stored as a [latitude, longitude] double array, and a null end leaves its
        // extra out. For example, start 47.5, 11.2 with a null end puts only route_start = [47.5,
        // 11.2].
        val intent = Intent("com.zendelix.showcase.PLAN_ROUTE_INTENT_ACTION")
        start?.let { intent.putExtra("route_start", doubleArrayOf(it.latitude, it.longitude)) }
        end?.let { intent.putExtra("route_end", doubleArrayOf(it.latitude, it.longitude)) }
        host(origin)?.handleFeatureWithIntentNow(ActionModel.ROUTE_PLANNER, intent)
    }

    /**
     * navigateToPoint and navigateToMapPoint forward both ends unchanged to openRoutePlanner.
     */
    @JvmStatic
    fun navigateToPoint(origin: Any?, start: ApiLocation?, end: ApiLocation?) = openRoutePlanner(origin, start, end)

    @JvmStatic
    fun navigateToMapPoint(origin: Any?, start: ApiLocation?, end: ApiLocation?) = openRoutePlanner(origin, start, end)

    // endregion

    // region login

    @JvmStatic
    @JvmOverloads
    fun openLogin(origin: Any?, waitForProfileSync: Boolean = false, target: ActionModel? = null, tag: String? = null) =
        show(origin, ForceLoginDialogFragment.FACTORY.createLogin(waitForProfileSync, target), tag ?: TAG_LOGIN)

    /**
     * showLogin and the entries down to requestLogin forward to openLogin. They differ only in
     * which of waitForProfileSync, target and tag they set; the others keep their defaults of
     * false, null and TAG_LOGIN.
     */
    @JvmStatic
    fun showLogin(origin: Any?) = openLogin(origin)

    @JvmStatic
    fun openLoginScreen(origin: Any?) = openLogin(origin)

    @JvmStatic
    fun toLogin(origin: Any?) = openLogin(origin)

    @JvmStatic
    fun openLoginPage(origin: Any?) = openLogin(origin)

    /**
     * The dialog tag is passed by name, so the other login defaults stay.
     */
    @JvmStatic
    @JvmOverloads
    fun login(origin: Any?, dialogTag: String? = null) = openLogin(origin, tag = dialogTag)

    @JvmStatic
    fun showLoginDialog(origin: Any?, waitForProfileSync: Boolean) = openLogin(origin, waitForProfileSync)

    @JvmStatic
    fun requireLogin(origin: Any?, waitForProfileSync: Boolean) = openLogin(origin, waitForProfileSync)

    @JvmStatic
    @JvmOverloads
    fun requestLogin(origin: Any?, target: ActionModel? = null) = openLogin(origin, target = target)

    /**
     * Registration uses TAG_LOGIN, the login dialog's tag, when no tag is given.
     */
    @JvmStatic
    fun showRegistration(origin: Any?, tag: String?) =
        show(origin, ForceLoginDialogFragment.FACTORY.createRegistration(), tag ?: TAG_LOGIN)

    /**
     * showDialog opens registration, not login.
     */
    @JvmStatic
    @JvmOverloads
    fun showDialog(origin: Any?, tag: String? = null) = showRegistration(origin, tag)

    // endregion

    // region paywall and membership

    @JvmStatic
    @JvmOverloads
    fun showPaywall(origin: Any?, tag: String? = null, allowPurchaseOwnedProduct: Boolean = false) =
        show(origin, PaywallDialogFragment.newInstance(allowPurchaseOwnedProduct = allowPurchaseOwnedProduct), tag ?: TAG_PAYWALL)

    /**
     * offerIds and onAppStartup go to newInstance by position, whereas showPaywall passes only
     * allowPurchaseOwnedProduct by name.
     */
    @JvmStatic
    fun showPaywallOnStart(origin: Any?, tag: String?, offerIds: String?, onAppStartup: Boolean) =
        show(origin, PaywallDialogFragment.newInstance(offerIds, onAppStartup), tag ?: TAG_PAYWALL)

    /**
     * openOffer is the non-startup case of showPaywallOnStart.
     */
    @JvmStatic
    fun openOffer(origin: Any?, tag: String?, offerIds: String?) = showPaywallOnStart(origin, tag, offerIds, false)

    /**
     * This path always uses TAG_PAYWALL, and proPlus is passed as showProPlusPaywall.
     */
    @JvmStatic
    fun openProPurchase(origin: Any?, offerIds: String?, proPlus: Boolean) =
        show(origin, PaywallDialogFragment.newInstance(offerIds, showProPlusPaywall = proPlus), TAG_PAYWALL)

    /**
     * The flag becomes proPlus. For example, true opens the Pro Plus paywall with no offer ids.
     */
    @JvmStatic
    @JvmOverloads
    fun showProSubscription(origin: Any?, careThereIsNoDoublePurchasing: Boolean = false) =
        openProPurchase(origin, null, careThereIsNoDoublePurchasing)

    /**
     * This entry and the three after it open the default paywall under TAG_PAYWALL.
     */
    @JvmStatic
    fun openProUpgrade(origin: Any?) = showPaywall(origin)

    @JvmStatic
    fun openProLanding(origin: Any?) = showPaywall(origin)

    @JvmStatic
    fun becomePro(origin: Any?) = showPaywall(origin)

    @JvmStatic
    fun showMoreInfo(origin: Any?) = showPaywall(origin)

    /**
     * Goes through show, so the membership screen appears only as a dialog or a map container
     * fragment.
     */
    @JvmStatic
    fun openMembership(origin: Any?, target: ActionModel?) = show(origin, MembershipFragment.newInstance())

    /** Offline downloads are offered through their knowledge page, which leads to the upgrade. */
    @JvmStatic
    fun navigateToOfflineDownload(origin: Any?) = open(origin, ActionRequest.Config(NavigationTarget.SAVE_OFFLINE))

    /**
     * Alias of navigateToOfflineDownload, which shows the SAVE_OFFLINE page in the slider under
     * TAG_KNOWLEDGE_PAGES.
     */
    @JvmStatic
    fun openOfflineDownloads(origin: Any?) = navigateToOfflineDownload(origin)

    // endregion
}
