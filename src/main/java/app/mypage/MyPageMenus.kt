/*
 * Maps a MyPageAction to the setup of a My Page screen: the snippet list to show, the titles of
 * the tabs over it, a 0/1 visibility flag, the menu item for the action, and the settings key a
 * menu item opens. buildList configures lists driven by a repository query that is sorted newest
 * first and then passed through the saved filter. buildDownloadList configures lists driven by a
 * filtered source, with swipe-to-refresh off. Both return a SnippetListFragment.Builder that the
 * caller still has to finish, or null for actions they do not handle. Strings come from the
 * Context given to the constructor, and the class keeps no other state.
 */
package app.mypage

import android.app.Activity
import android.content.Context
import androidx.annotation.IdRes
import app.access.UserAccessGate
import bf.MyPageAction
import app.mypage2.RepositoryProvider
import app.gallery2.SnippetListFragment
import app.list.EmptyViewConfiguration
import app.live.UserProfileLoader
import com.zendelix.gozo.R
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.api.sync.query.PlansRepositoryQuery
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery
import com.zendelix.sdk.api.sync.query.RoutesRepositoryQuery
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.ConnectivityHelper
import settings.SettingsFragment

/**
 * Holds only the Context, and every method builds a fresh result on each call, so one instance can
 * serve any number of actions.
 */
class MyPageMenus(val context: Context) {

    /**
     * Builds the list of the account's own content of one kind. Each repository-backed branch
     * sorts by createdAt desc, lets repositoryProvider.applySavedFilter adjust that query, and
     * hands the result over. Returns null for any action that is not listed, so callers must
     * handle a missing list.
     */
    fun buildList(myPageAction: MyPageAction): SnippetListFragment.Builder? {
        // Obtained on every call, before the action is checked; only the query branches below read
        // it.
        val repositoryProvider = RepositoryProvider.obtain(context)

        // The else branch makes this when exhaustive, so a MyPageAction value that is not listed
        // still compiles and simply yields null here.
        return when (myPageAction) {
            // Downloads are the only case here with no repository query. They read a filtered
            // source with swipe-to-refresh off and offer rename, delete and remove-from-account
            // menus. Its first two flags are the reverse of those in the downloads branch of
            // buildDownloadList.
            MyPageAction.OPEN_DOWNLOADS -> {
                SnippetListFragment.newBuilder()
                        .setActionMenus(
                                R.menu.rename,
                                R.menu.delete_menu,
                                R.menu.remove_from_account)
                        .setSwipeToRefresh(false)
                        .setFilteredSource(false, true, 2500)
                        .setEmptyViewConfiguration(
                                EmptyViewConfiguration.builder()
                                        .setImageResId(R.drawable.ic_map_download_64dp)
                                        .setBackgroundResId(R.drawable.ic_circle_gray_c7)
                                        .setText(context.getString(R.string.mypage_downloads_nothingfound_title))
                                        .setHint(context.getString(R.string.mypage_downloads_nothingfound_message))
                                        .build())
            }
            // Routes, plans, tracks, POIs and conditions share one shape: an empty view, delete
            // and bookmark menus, and a sorted query passed with setRepositoryQueryWithMode and
            // the same 2500. They differ only in the query type and the empty-view art and text.
            MyPageAction.OPEN_ROUTES -> {
                SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(
                                EmptyViewConfiguration.builder()
                                        .setImageResId(R.drawable.tours_empty)
                                        .setText(context.getString(R.string.myTours_empty_title))
                                        .build())
                        .setActionMenus(R.menu.delete_menu, R.menu.bookmark_menu)
                        .setRepositoryQueryWithMode(
                                repositoryProvider.applySavedFilter(
                                        RoutesRepositoryQuery.builder()
                                                .filterQuery(FilterQueryX.builder()
                                                        .set("sortedBy", "createdAt desc")
                                                        .build())
                                                .build()),
                                2500)
            }
            // The empty text depends on sync state. A null lastSyncTimestamp skips the ?.let and
            // falls to the elvis, giving sync_offline_plans_message. Any non-null timestamp,
            // whatever its value, gives myPlans_empty_title.
            MyPageAction.OPEN_PLANS -> {
                val emptyMessage = RepositoryManager
                        .instance(context)
                        .plans
                        .lastSyncTimestamp()
                        ?.let { context.getString(R.string.myPlans_empty_title) }
                        ?: context.getString(R.string.sync_offline_plans_message)

                // Apart from emptyMessage and the gray circle background, this matches the routes
                // branch.
                SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(
                                EmptyViewConfiguration.builder()
                                        .setImageResId(R.drawable.ic_tour_planner_white_64dp)
                                        .setBackgroundResId(R.drawable.ic_circle_gray_c7)
                                        .setText(emptyMessage)
                                        .build())
                        .setActionMenus(R.menu.delete_menu, R.menu.bookmark_menu)
                        .setRepositoryQueryWithMode(
                                repositoryProvider.applySavedFilter(
                                        PlansRepositoryQuery.builder()
                                                .filterQuery(FilterQueryX.builder()
                                                        .set("sortedBy", "createdAt desc")
                                                        .build())
                                                .build()),
                                2500)
            }
            // Same shape as routes, with a TracksRepositoryQuery and the record icon on a gray
            // circle.
            MyPageAction.OPEN_TRACKS -> {
                SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(
                                EmptyViewConfiguration.builder()
                                        .setImageResId(R.drawable.ic_menu_record_white_64dp)
                                        .setBackgroundResId(R.drawable.ic_circle_gray_c7)
                                        .setText(context.getString(R.string.myTracks_empty_title))
                                        .build())
                        .setActionMenus(R.menu.delete_menu, R.menu.bookmark_menu)
                        .setRepositoryQueryWithMode(
                                repositoryProvider.applySavedFilter(
                                        TracksRepositoryQuery.builder()
                                                .filterQuery(FilterQueryX.builder()
                                                        .set("sortedBy", "createdAt desc")
                                                        .build())
                                                .build()),
                                2500)
            }
            // Same shape as routes, with a PoisRepositoryQuery and no background drawable.
            MyPageAction.OPEN_POIS -> {
                SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(
                                EmptyViewConfiguration.builder()
                                        .setImageResId(R.drawable.pois_empty)
                                        .setText(context.getString(R.string.myPois_empty_title))
                                        .build())
                        .setActionMenus(R.menu.delete_menu, R.menu.bookmark_menu)
                        .setRepositoryQueryWithMode(
                                repositoryProvider.applySavedFilter(
                                        PoisRepositoryQuery.builder()
                                                .filterQuery(FilterQueryX.builder()
                                                        .set("sortedBy", "createdAt desc")
                                                        .build())
                                                .build()),
                                2500)
            }
            // Same shape as routes, with a ConditionsRepositoryQuery and the conditions empty art.
            MyPageAction.OPEN_CONDITIONS -> {
                SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(
                                EmptyViewConfiguration.builder()
                                        .setImageResId(R.drawable.conditions_empty)
                                        .setText(context.getString(R.string.conditions_no_content))
                                        .build())
                        .setActionMenus(R.menu.delete_menu, R.menu.bookmark_menu)
                        .setRepositoryQueryWithMode(
                                repositoryProvider.applySavedFilter(
                                        ConditionsRepositoryQuery.builder()
                                                .filterQuery(FilterQueryX.builder()
                                                        .set("sortedBy", "createdAt desc")
                                                        .build())
                                                .build()),
                                2500)
            }
            // Images break the common shape. They set mode 4, turn ads off, hide snippet titles,
            // and put the download menu where the other branches put bookmark.
            MyPageAction.OPEN_IMAGES -> {
                SnippetListFragment.newBuilder()
                        .setMode(4)
                        .setEmptyViewConfiguration(
                                EmptyViewConfiguration.builder()
                                        .setImageResId(R.drawable.images_empty)
                                        .setText(context.getString(R.string.notice_noImages))
                                        .build())
                        .setActionMenus(R.menu.delete_menu, R.menu.download_menu)
                        .setEnableAds(false)
                        .setRepositoryQueryWithMode(
                                repositoryProvider.applySavedFilter(
                                        ImagesRepositoryQuery.builder()
                                                .filterQuery(FilterQueryX.builder()
                                                        .set("sortedBy", "createdAt desc")
                                                        .build())
                                                .build()),
                                2500)
                        .setShowSnippetTitles(false)
            }
            // Comments call setRepositoryQuery without the 2500 value and never call
            // setActionMenus, unlike every other query branch here.
            MyPageAction.OPEN_COMMENTS -> {
                SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(
                                EmptyViewConfiguration.builder()
                                        .setImageResId(R.drawable.comments_empty)
                                        .setText(context.getString(R.string.notice_no_comments))
                                        .build())
                        .setRepositoryQuery(
                                repositoryProvider.applySavedFilter(
                                        CommentsRepositoryQuery.builder()
                                                .filterQuery(FilterQueryX.builder()
                                                        .set("sortedBy", "createdAt desc")
                                                        .build())
                                                .build()))
            }
            else -> null
        }
    }

    /**
     * Builds the downloads-only counterpart of the lists for the four kinds that getTabTitles
     * gives a my_downloads tab, plus the downloads page itself. Every branch turns
     * swipe-to-refresh off and offers delete and remove-from-account. Conditions, images, comments
     * and any other action get null.
     */
    fun buildDownloadList(myPageAction: MyPageAction): SnippetListFragment.Builder? {
        return when (myPageAction) {
            // Same source call as the downloads branch of buildList, but with the first two flags
            // swapped to (true, false) and no rename menu.
            MyPageAction.OPEN_DOWNLOADS -> {
                SnippetListFragment.newBuilder()
                        .setActionMenus(
                                R.menu.delete_menu,
                                R.menu.remove_from_account)
                        .setSwipeToRefresh(false)
                        .setFilteredSource(true, false, 2500)
                        .setEmptyViewConfiguration(
                                EmptyViewConfiguration.builder()
                                        .setImageResId(R.drawable.ic_download_64dp)
                                        .setBackgroundResId(R.drawable.ic_circle_gray_c7)
                                        .setText(context.getString(R.string.mypage_downloads_nothingfound_title))
                                        .setHint(context.getString(R.string.mypage_downloads_nothingfound_message))
                                        .build())
            }
            // Each typed branch narrows the source to one OoiType and shows the generic downloads
            // empty title and hint, whatever the kind. Routes and plans both ask for TOUR; among
            // the source arguments, only the fifth one differs: false here, true for plans.
            MyPageAction.OPEN_ROUTES -> {
                SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(
                                EmptyViewConfiguration.builder()
                                        .setImageResId(R.drawable.tours_empty)
                                        .setText(context.getString(R.string.mypage_downloads_nothingfound_title))
                                        .setHint(context.getString(R.string.mypage_downloads_nothingfound_message))
                                        .build())
                        .setSwipeToRefresh(false)
                        .setActionMenus(
                                R.menu.delete_menu,
                                R.menu.remove_from_account)
                        .setFilteredSourceOfType(true, false, true, OoiType.TOUR, false, 2500)
            }
            // TOUR with the fifth argument true; that argument and the empty-view art are what set
            // this branch apart from routes.
            MyPageAction.OPEN_PLANS -> {
                SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(
                                EmptyViewConfiguration.builder()
                                        .setImageResId(R.drawable.ic_tour_planner_white_64dp)
                                        .setBackgroundResId(R.drawable.ic_circle_gray_c7)
                                        .setText(context.getString(R.string.mypage_downloads_nothingfound_title))
                                        .setHint(context.getString(R.string.mypage_downloads_nothingfound_message))
                                        .build())
                        .setSwipeToRefresh(false)
                        .setActionMenus(
                                R.menu.delete_menu,
                                R.menu.remove_from_account)
                        .setFilteredSourceOfType(true, false, true, OoiType.TOUR, true, 2500)
            }
            // Filters by TRACK; otherwise it passes the same source arguments as routes.
            MyPageAction.OPEN_TRACKS -> {
                SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(
                                EmptyViewConfiguration.builder()
                                        .setImageResId(R.drawable.ic_menu_record_white_64dp)
                                        .setBackgroundResId(R.drawable.ic_circle_gray_c7)
                                        .setText(context.getString(R.string.mypage_downloads_nothingfound_title))
                                        .setHint(context.getString(R.string.mypage_downloads_nothingfound_message))
                                        .build())
                        .setSwipeToRefresh(false)
                        .setActionMenus(
                                R.menu.delete_menu,
                                R.menu.remove_from_account)
                        .setFilteredSourceOfType(true, false, true, OoiType.TRACK, false, 2500)
            }
            // Filters by POI; otherwise it passes the same source arguments as routes.
            MyPageAction.OPEN_POIS -> {
                SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(
                                EmptyViewConfiguration.builder()
                                        .setImageResId(R.drawable.pois_empty)
                                        .setText(context.getString(R.string.mypage_downloads_nothingfound_title))
                                        .setHint(context.getString(R.string.mypage_downloads_nothingfound_message))
                                        .build())
                        .setSwipeToRefresh(false)
                        .setActionMenus(
                                R.menu.delete_menu,
                                R.menu.remove_from_account)
                        .setFilteredSourceOfType(true, false, true, OoiType.POI, false, 2500)
            }
            else -> null
        }
    }

    /**
     * Returns two tab titles in display order. Downloads get maps and contents. The four kinds
     * that buildDownloadList also handles get all and my_downloads. Any other action, such as
     * images or comments, falls back to maps and list.
     */
    fun getTabTitles(myPageAction: MyPageAction): List<String> {
        return when (myPageAction) {
            MyPageAction.OPEN_DOWNLOADS ->
                listOf(R.string.maps, R.string.contents).map { context.getString(it) }
            MyPageAction.OPEN_ROUTES, MyPageAction.OPEN_PLANS, MyPageAction.OPEN_TRACKS, MyPageAction.OPEN_POIS ->
                listOf(R.string.all, R.string.my_downloads).map { context.getString(it) }
            else -> listOf(R.string.maps, R.string.list).map { context.getString(it) }
        }
    }

    /**
     * Combines three checks into 0 or 1. The activity supplies the profile and the resources,
     * while network state is read through the constructor's context.
     */
    fun actionVisibility(activity: Activity, myPageAction: MyPageAction?): Int {
        // Decides offline access from whatever value the profile loader holds at the moment of the
        // call.
        val hasOfflineAccess = UserAccessGate.hasOfflineAccess(
                UserProfileLoader.getInstance(activity.application).value)

        // The destination_app__enabled resource turns the feature on even when the profile grants
        // no offline access.
        val enableFeature = hasOfflineAccess
                || activity.resources.getBoolean(R.bool.destination_app__enabled)

        // A null action also lands in else, so OPEN_DOWNLOADS is the only action that can never
        // yield 1. Example: OPEN_ROUTES with no network and offline access gives 1; the same case
        // with a network gives 0; OPEN_DOWNLOADS without a network gives 0.
        val showOfflineAsHintOnly = when (myPageAction) {
            MyPageAction.OPEN_DOWNLOADS -> false
            else -> true
        }

        // 1 only while offline with the offline feature enabled, otherwise 0
        return if (showOfflineAsHintOnly && !ConnectivityHelper.isNetworkAvailable(context) && enableFeature)
            1 else 0
    }

    /**
     * Only the downloads page maps to a menu item; every other action gives null, which callers
     * must accept.
     */
    @IdRes
    fun getMenuItemId(myPageAction: MyPageAction): Int? = when (myPageAction) {
        MyPageAction.OPEN_DOWNLOADS -> R.id.item_download
        else -> null
    }

    /** The settings entry (a key of [settings.SettingsFragment]) that the My Page menu item [itemId] opens, if any. */
    fun getSettingsEntry(@IdRes itemId: Int): String? = when (itemId) {
        R.id.item_my_page_language_and_region -> SettingsFragment.KEY_LANGUAGE
        R.id.item_my_page_privacy_zones -> SettingsFragment.KEY_PRIVACY_ZONES
        R.id.item_my_page_notifications -> SettingsFragment.KEY_NOTIFICATIONS
        R.id.item_my_page_privacy_policy -> SettingsFragment.KEY_PRIVACY_POLICY
        R.id.item_my_page_delete_profile -> SettingsFragment.KEY_DELETE_PROFILE
        else -> null
    }

    /**
     * Declares no members, so MyPageMenus offers nothing static and must be built with a Context.
     */
    companion object

}
