/*
 * Maps each My Page button to the screen it opens. execute first works out a localized title for
 * the list actions, then branches on the action. Most branches build a fragment and open it
 * through the host delegate of the given fragment, passing the shared-element transitions along.
 * List actions wrap a SnippetListFragment builder in a full MapSearchFragment, and a few hand off
 * to Navigator. Sign-out only shows a confirmation dialog. Actions that need a user do nothing
 * when it is null. openPlans is static, so plans can also be opened with only a delegate and a
 * context.
 */
package bf

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.core.util.Pair
import app.challenge.ui.ChallengesCompletedListFragment
import app.evlanor.MyMapFragment
import app.foryou.ForYouFragment
import app.fragments.ChallengesFragment
import app.fragments.MapSearchFragment
import app.fragments.MyChallengesFragment
import app.fragments.MyListsFragment
import app.fragments.SocialFollowingFragment
import app.fragments.SocialGroupsFragment
import app.fragments.TeamActivitiesFragment
import app.fragments.UserProfileFragment
import app.fragments.UserStatsFragment
import app.fragments.WebViewFragment2
import app.gallery2.SnippetListFragment
import app.menu.Navigator
import app.mypage.MyPageMenus
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.query.UserRecentlyQuery
import com.zendelix.sdk.api.project.ProjectBasketsQuery
import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapContainerFragment
import dialog.AlertDialogFragment
import fragments.FacilityLocationsFragment
import usergroup.EditUserGroupFragment

/** Actions offered by the sections of My Page. */
enum class MyPageAction {
    /**
     * Each constant is handled by its own branch in execute's when; a new constant needs a branch
     * there too.
     */
    OPEN_LOGIN, OPEN_REGISTER, SIGN_OUT, OPEN_PROFILE, OPEN_FOLLOWERS, OPEN_FOLLOWING, OPEN_STATISTICS_DASHBOARD,
    OPEN_DOWNLOADS, OPEN_ROUTES, OPEN_PLANS, OPEN_TRACKS, OPEN_POIS, OPEN_CONDITIONS, OPEN_IMAGES, OPEN_COMMENTS,
    OPEN_RECENTLY_VIEWED, OPEN_BASKETS, OPEN_BASKET_MY_MAP, OPEN_BASKET_RECOMMENDED, OPEN_FOR_YOU,
    OPEN_CHALLENGES, OPEN_ALL_CHALLENGES, OPEN_COMPLETED_CHALLENGES, OPEN_USER_GROUPS, OPEN_SOCIAL_GROUPS,
    OPEN_TEAM_ACTIVITIES, OPEN_FACILITY_LOCATIONS, OPEN_FACILITY_TASKS,
    OPEN_PRO_BENEFITS, OPEN_PRO_LANDING, OPEN_MEMBERSHIP_PAGE, OPEN_PURCHASES;

    /** Opens the screen of this action from [fragment] (My Page) for the signed-in [user]. */
    fun execute(fragment: MapContainerFragment, user: User?, sharedElements: List<Pair<View, String>>?) {
        // requireContext throws when the fragment is not attached, so execute must only be called
        // on an attached My Page fragment.
        val context = fragment.requireContext()
        // Does nothing when the fragment has no host delegate.
        val open = { screen: MapContainerFragment -> fragment.delegate?.openFragmentWithTransitions(screen, sharedElements) }
        // A My Page section's list is titled as its button on My Page.
        val title = when (this) {
            OPEN_ROUTES -> R.string.myTours; OPEN_TRACKS -> R.string.community_myTracks; OPEN_POIS -> R.string.community_myPois
            OPEN_CONDITIONS -> R.string.conditions; OPEN_IMAGES -> R.string.community_myImages; OPEN_DOWNLOADS -> R.string.my_downloads
            OPEN_RECENTLY_VIEWED -> R.string.basket_recently_viewed; OPEN_COMMENTS -> R.string.contributions; else -> null
        }?.let { context.getString(it) }
        // A null builder opens nothing. The action itself is passed to the map search screen along
        // with the list.
        val openList = { list: SnippetListFragment.Builder? -> list?.let { open(MapSearchFragment.newInstanceFull(title, false, 0, null, it, false, this)) } }
        when (this) {
            OPEN_LOGIN -> Navigator.openLogin(fragment)
            OPEN_REGISTER -> Navigator.showRegistration(fragment, null)
            // Only asks for confirmation under the tag "logout_dialog"; nothing is signed out in
            // this method.
            SIGN_OUT -> fragment.showDialog(
                AlertDialogFragment.builder().setMessage(context.getString(R.string.logout))
                    .setPositiveButton(context.getString(R.string.logout)).setNegativeButton(context.getString(R.string.cancel)).build(),
                "logout_dialog"
            )
            // These three screens belong to a user, so without a signed-in user the button does
            // nothing.
            OPEN_PROFILE -> user?.let { open(UserProfileFragment.newInstanceForUser(context, it)) }
            OPEN_FOLLOWERS -> user?.let { open(SocialFollowingFragment.createForUser(it, "followers_fragment")) }
            OPEN_FOLLOWING -> user?.let { open(SocialFollowingFragment.createForUser(it, "following_fragment")) }
            OPEN_STATISTICS_DASHBOARD -> open(UserStatsFragment.create())
            // Leaves execute without opening anything when the fragment has no delegate.
            OPEN_PLANS -> openPlans(fragment.delegate ?: return, context)
            // The seven section lists are built by MyPageMenus from the action, and they share the
            // title worked out above.
            OPEN_DOWNLOADS, OPEN_ROUTES, OPEN_TRACKS, OPEN_POIS, OPEN_CONDITIONS, OPEN_IMAGES, OPEN_COMMENTS -> openList(MyPageMenus(context).buildList(this))
            OPEN_RECENTLY_VIEWED -> openList(SnippetListFragment.newBuilder().setUserRecentlyQuery(UserRecentlyQuery.builder().build()))
            OPEN_BASKETS -> open(MyListsFragment.newBuilder().setTitleId(R.string.lists).setMyLists(true).setAutoHideIfEmpty(true).setStarredBaskets(true).setShowDivider(true).build())
            OPEN_BASKET_MY_MAP -> open(MyMapFragment.newInstance(context))
            OPEN_BASKET_RECOMMENDED -> openList(
                SnippetListFragment.newBuilder().setProjectBasketsQuery(ProjectBasketsQuery.builder().selection(ProjectBasketsQuery.Selection.RECOMMENDED).build())
            )
            OPEN_FOR_YOU -> open(ForYouFragment.newInstance())
            OPEN_CHALLENGES -> open(MyChallengesFragment.newInstance())
            OPEN_ALL_CHALLENGES -> open(ChallengesFragment.newInstance())
            // Unlike the profile screens, this one opens even without a user and receives a null
            // id.
            OPEN_COMPLETED_CHALLENGES -> open(ChallengesCompletedListFragment.newInstance(user?.id))
            OPEN_USER_GROUPS -> open(EditUserGroupFragment.newInstance())
            OPEN_SOCIAL_GROUPS -> open(SocialGroupsFragment.newInstance())
            OPEN_TEAM_ACTIVITIES -> open(TeamActivitiesFragment.newInstance())
            OPEN_FACILITY_LOCATIONS -> open(FacilityLocationsFragment.newInstance(context))
            OPEN_FACILITY_TASKS -> openList(SnippetListFragment.newBuilder().setRepositoryQuery(TasksRepositoryQuery.builder().build()))
            OPEN_PURCHASES -> openList(SnippetListFragment.newBuilder().setRepositoryQuery(PurchasesRepositoryQuery.builder().build()))
            OPEN_PRO_BENEFITS -> {
                val oax = OAX(context)
                // Starts from the project's portal page for pro benefits and copies it into a
                // builder, so query parameters can be added.
                val url = Uri.parse(oax.projectX().portalPageUrl(ProjectModuleX.PortalPage.PRO_BENEFITS)).buildUpon()
                // The session token is added as the "token" query parameter only when there is an
                // active session holding a token; otherwise the page opens without it.
                oax.communityX().user().activeSession?.token?.let { url.appendQueryParameter("token", it) }
                open(WebViewFragment2.createInstanceWithTitle(url.build().toString(), context.getString(R.string.pro_benefits)))
            }
            OPEN_PRO_LANDING -> Navigator.openProLanding(fragment)
            OPEN_MEMBERSHIP_PAGE -> Navigator.openMembership(fragment, null)
        }
    }

    companion object {
        /** Opens the user's plans as a map with their list. */
        @JvmStatic
        fun openPlans(delegate: BaseFragment.HostDelegate, context: Context) {
            // Opens the same kind of screen as the section lists, but with the myPlans title and
            // no shared-element transitions.
            val list = MyPageMenus(context).buildList(OPEN_PLANS)
            delegate.openFragmentWithTransitions(MapSearchFragment.newInstanceFull(context.getString(R.string.myPlans), false, 0, null, list, false, OPEN_PLANS), null)
        }
    }
}
