package bf

import android.content.Context
import app.fragments.MapSearchFragment
import app.mypage.MyPageMenus
import com.zendelix.showcase.framework.BaseFragment

/** Actions offered by the sections of My Page. */
enum class MyPageAction {
    OPEN_LOGIN, OPEN_REGISTER, SIGN_OUT, OPEN_PROFILE, OPEN_FOLLOWERS, OPEN_FOLLOWING, OPEN_STATISTICS_DASHBOARD,
    OPEN_DOWNLOADS, OPEN_ROUTES, OPEN_PLANS, OPEN_TRACKS, OPEN_POIS, OPEN_CONDITIONS, OPEN_IMAGES, OPEN_COMMENTS,
    OPEN_RECENTLY_VIEWED, OPEN_BASKETS, OPEN_BASKET_MY_MAP, OPEN_BASKET_RECOMMENDED, OPEN_FOR_YOU,
    OPEN_CHALLENGES, OPEN_ALL_CHALLENGES, OPEN_COMPLETED_CHALLENGES, OPEN_USER_GROUPS, OPEN_SOCIAL_GROUPS,
    OPEN_TEAM_ACTIVITIES, OPEN_FACILITY_LOCATIONS, OPEN_FACILITY_TASKS,
    OPEN_PRO_BENEFITS, OPEN_PRO_LANDING, OPEN_MEMBERSHIP_PAGE, OPEN_PURCHASES;

    companion object {
        /** Opens the user's plans as a map with their list. */
        @JvmStatic
        fun openPlans(delegate: BaseFragment.HostDelegate, context: Context) {
            val list = MyPageMenus(context).buildList(OPEN_PLANS)
            delegate.openFragmentWithTransitions(MapSearchFragment.newInstanceFull(null, false, 0, null, list, false, OPEN_PLANS), null)
        }
    }
}
