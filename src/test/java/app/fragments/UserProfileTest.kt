/*
 * Exercises the user profile screen on four profiles, all within one test whose steps depend on
 * the state the earlier steps leave. The four are another user who follows the signed-in user,
 * another user with published content, a profile that fails to load, and the user's own profile.
 * For the first, the test runs Remove follower, Follow, Block and Unblock. After each step it
 * checks the server's follower, following and blocking ids through the SDK's synchronization API,
 * along with the buttons the page shows. Layout is checked by comparing screen rectangles from
 * screenRect, and tapView is given coordinates relative to the view passed to it.
 */
package app.fragments

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.allViews
import androidx.core.view.children
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.idleUntilSynced
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.community.userprofile.views.UserProfileAdditionalButtonsView
import com.zendelix.showcase.community.userprofile.views.UserProfileQuickFactsView
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.myPageOfSignedInDemoUser
import com.zendelix.showcase.pressBack
import com.zendelix.showcase.saveScreenshot
import com.zendelix.showcase.screenRect
import com.zendelix.showcase.tapView
import com.zendelix.showcase.viewShowing
import com.zendelix.showcase.screenShown
import dialog.AlertDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UserProfileTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun anotherUsersProfileShowsItsMenuAndBlocksThemEndingTheFollowThatUnblockingLeavesEndedAndOnlyTheOwnProfileOffersTheEditButton() {
        val myPage = myPageOfSignedInDemoUser(app)
        // Reads the follower ids from the server on each call, with a null result counted as an
        // empty list.
        val followers = { OAX(app).communityX().synchronization().loadFollowerIds().sync()?.ids.orEmpty() }
        // The profile is opened only after the local followers repository holds "200", the id of
        // the profile opened next, so the follow is already synced when the page loads.
        idleUntilSynced(app, Repository.Type.SOCIAL_FOLLOWERS) { RepositoryManager.instance(app).getRepositoryByType(Repository.Type.SOCIAL_FOLLOWERS)?.hasId("200") == true }
        val profile = screenShown<UserProfileFragment>(mainActivityOpening("zendelix://user/200"))!!
        idleUntil { profile.requireView().findViewById<TextView>(R.id.text_name).text.isNotEmpty() }
        assertEquals("Alex Alpine", profile.requireView().findViewById<TextView>(R.id.text_name).text.toString())
        assertFalse(profile.requireView().findViewById<View>(R.id.fab_edit).isShown)
        // Alex has published nothing: his profile offers none of the buttons to a user's published contents.
        val published = listOf(R.string.tracks, R.string.tours, R.string.lists, R.string.contributions, R.string.community_myCurrentConditions).map(app::getString)
        // Returns the first child of the profile's content container that is an instance of the
        // given class; first throws if the page has no such module.
        fun module(page: UserProfileFragment, type: Class<*>) = page.requireView().findViewById<ViewGroup>(R.id.content_container).children.first(type::isInstance)
        // The filter keeps the published-content labels that appear in the buttons module, so an
        // empty list means none of them shows.
        assertEquals(emptyList<String>(), published.filter { viewShowing(module(profile, UserProfileAdditionalButtonsView::class.java), it) != null })
        // Alex follows the user: his menu's Remove follower, once confirmed, ends that follow.
        val removeFollower = { profile.toolbar!!.menu.findItem(R.id.item_remove_follower) }
        idleUntil { removeFollower().isVisible }
        profile.toolbar!!.menu.performIdentifierAction(R.id.item_remove_follower, 0)
        val removeConfirm = { profile.childFragmentManager.findFragmentByTag("remove_follower_dialog_tag") as AlertDialogFragment? }
        idleUntil { removeConfirm()?.dialog?.isShowing == true }
        (removeConfirm()!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The condition rereads the server's follower ids through followers on every check.
        idleUntilSynced(app, Repository.Type.SOCIAL_FOLLOWERS) { "200" !in followers() }
        assertFalse("200" in followers())
        // The user follows him first.
        val follow = { profile.requireView().findViewById<TextView>(R.id.button_follow) }
        val following = { profile.requireView().findViewById<TextView>(R.id.button_following) }
        idleUntil { follow().visibility == View.VISIBLE }
        assertTrue(follow().isShown)
        saveScreenshot(profile.requireView().rootView, "other-profile")
        follow().performClick()
        val sync = OAX(app).communityX().synchronization()
        // The test goes on only once both the server's following ids and the page's switch to the
        // Following button show the follow.
        idleUntil { sync.loadFollowingIds().sync()?.ids == listOf("200") && following().visibility == View.VISIBLE }
        assertEquals(listOf("200"), sync.loadFollowingIds().sync()?.ids)

        val menu = profile.toolbar!!.menu
        assertTrue(menu.findItem(R.id.item_share).isVisible)
        // Shared by block and unblock, since the same menu item changes its title. Waiting for the
        // expected title makes sure the item runs the intended action before the confirmation
        // dialog's positive button is pressed.
        fun confirmBlockItem(title: Int) {
            idleUntil { menu.findItem(R.id.item_ugc_block).title.toString() == app.getString(title) }
            assertEquals(app.getString(title), menu.findItem(R.id.item_ugc_block).title.toString())
            menu.performIdentifierAction(R.id.item_ugc_block, 0)
            val confirm = { profile.childFragmentManager.findFragmentByTag("block_user_dialog_tag") as AlertDialogFragment? }
            idleUntil { confirm()?.dialog?.isShowing == true }
            (confirm()!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        confirmBlockItem(R.string.user_block)

        // The block goes out with the app's next sync, which the test asks for as a user does.
        idleUntilSynced(app, Repository.Type.SOCIAL_BLOCKING) { "200" in sync.loadBlockingIds().sync()!!.ids }
        assertTrue("200" in sync.loadBlockingIds().sync()!!.ids)
        // A blocked user's profile shows no quick facts strip.
        idleUntil { !module(profile, UserProfileQuickFactsView::class.java).isShown }
        assertFalse(module(profile, UserProfileQuickFactsView::class.java).isShown)

        // Blocking ended the follow, and unblocking leaves it ended: his profile offers Follow again and Following is empty.
        confirmBlockItem(R.string.user_unblock)
        // Waits for both the unblock on the server and the Follow button back in view before the
        // follow state is checked.
        idleUntil { "200" !in sync.loadBlockingIds().sync()!!.ids && follow().visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.follow), follow().text.toString())
        assertEquals(View.GONE, following().visibility)
        assertEquals(emptyList<String>(), sync.loadFollowingIds().sync()?.ids)
        myPage.requireView().findViewById<View>(R.id.layout_following).performClick()
        val followingPage = screenShown<SocialFollowingFragment>(myPage.requireActivity())!!
        val list = followingPage.childFragmentManager.findFragmentByTag("following_fragment")!!
        idleUntil { list.view?.let { viewShowing(it, app.getString(R.string.following_none)) } != null }
        assertNotNull(viewShowing(list.requireView(), app.getString(R.string.following_none)))
        assertNull(viewShowing(list.requireView(), "Alex Alpine"))

        // Sam, among the people suggested there, published a tour and a condition report: his profile offers those two
        // buttons only, each opens a list of his item, and its row opens the item's page.
        val activity = myPage.requireActivity()
        clickOnceShown(followingPage, "Sam Summit")
        val sam = screenShown<UserProfileFragment>(activity)!!
        idleUntil { viewShowing(sam.requireView(), app.getString(R.string.tours)) != null }
        saveScreenshot(activity.window.decorView, "published-profile")
        // His quick facts strip shows his published counts; a zero count does nothing, and the Tours count opens the list of his tours.
        val strip = module(sam, UserProfileQuickFactsView::class.java)
        assertTrue(strip.isShown)
        // In view-tree order the strip's texts alternate count and label: 0 tracks, 1 tour, 0
        // lists.
        assertEquals(listOf("0", "Tracks", "1", "Tours", "0", "Lists"), strip.allViews.filterIsInstance<TextView>().map { it.text.toString() }.toList())
        // screenRect gives screen coordinates, while tapView takes coordinates inside the strip,
        // so the label's centre is shifted by the strip's screen left and top. For example, a
        // label centred at x 300 in a strip starting at x 40 is tapped at x 260.
        fun tapCount(label: String) = screenRect(viewShowing(strip, label)!!).let { tapView(strip, it.exactCenterX() - screenRect(strip).left, it.exactCenterY() - screenRect(strip).top) }
        tapCount(app.getString(R.string.tracks))
        // Tapping the zero Tracks count opens nothing, so the same profile fragment instance is
        // still shown.
        assertEquals(sam, screenShown<UserProfileFragment>(activity))
        tapCount(app.getString(R.string.tours))
        val tours = screenShown<MapListDestination>(activity)!!
        idleUntil { tours.view?.let { viewShowing(it, "Summit Trail") } != null }
        assertNotNull(viewShowing(tours.requireView(), "Summit Trail"))
        pressBack(activity)
        // Back from the tours list returns to the very same profile fragment, not a new one.
        assertEquals(sam, screenShown<UserProfileFragment>(activity))
        assertEquals(listOf(app.getString(R.string.tours), app.getString(R.string.community_myCurrentConditions)),
            published.filter { viewShowing(module(sam, UserProfileAdditionalButtonsView::class.java), it) != null })
        // Under his profile his latest tours, one under the other: the block's spacing, its heading counting his tour, the
        // tour's row and the block's divider line; the row opens the tour's page.
        val latest = sam.requireView().findViewById<ViewGroup>(R.id.latest_tours_container)
        val latestTours = sam.childFragmentManager.findFragmentByTag("latest_tours")!!
        val row = { latestTours.view?.let { viewShowing(it, "Summit Trail") } }
        idleUntil { (row()?.height ?: 0) > 0 }
        saveScreenshot(latest.parent as View, "latest-tours")
        // Four bands in top-to-bottom order: the block's first child, the view showing "1 result",
        // the tour row, and the first child of the block's third child. A band is null where its
        // view is not found.
        val bands = listOf(latest.getChildAt(0), viewShowing(latest, "1 result"), row(), (latest.getChildAt(2) as ViewGroup).getChildAt(0)).map { it?.let(::screenRect) }
        // Passes only if every band exists with a positive height and each band's bottom is at or
        // above the next band's top, so no band overlaps the one below. The bands' list serves as
        // the failure message.
        assertTrue(bands.toString(), bands.all { it != null && it.height() > 0 } && bands.zipWithNext().all { (above, below) -> above!!.bottom <= below!!.top })
        // The activities feed's divider line lies under the feed, not over its heading.
        val feed = sam.childFragmentManager.findFragmentByTag("user_feed")!!.requireView()
        assertTrue(screenRect(sam.childFragmentManager.findFragmentByTag("user_feed_divider")!!.requireView()).top >= screenRect(feed).bottom)
        clickOnceShown(latestTours, "Summit Trail")
        assertEquals("Summit Trail", detailsPageOnceLoaded(activity)!!.detailed!!.title)
        pressBack(activity)
        assertEquals(sam, screenShown<UserProfileFragment>(activity))
        // For each published-content button, its clickable parent opens the list and the named
        // item opens its page. One Back then returns to that same list, and a second Back returns
        // to Sam's profile.
        for ((button, item) in listOf(R.string.tours to "Summit Trail", R.string.community_myCurrentConditions to "Shore path after the storm")) {
            generateSequence(viewShowing(module(sam, UserProfileAdditionalButtonsView::class.java), app.getString(button))) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
            val items = screenShown<MapListDestination>(activity)!!
            clickOnceShown(items, item)
            assertEquals(item, detailsPageOnceLoaded(activity)!!.detailed!!.title)
            pressBack(activity)
            assertEquals(items, screenShown<MapListDestination>(activity))
            pressBack(activity)
            assertEquals(sam, screenShown<UserProfileFragment>(activity))
        }

        // A profile that fails to load offers "Try again" and neither the edit button nor a Follow button.
        val missing = screenShown<UserProfileFragment>(mainActivityOpening("zendelix://user/999"))!!.requireView()
        // The reload button showing marks the failed load, and the later checks run only after it
        // appears.
        idleUntil { missing.findViewById<View>(R.id.button_reload).isShown }
        assertFalse(missing.findViewById<View>(R.id.fab_edit).isShown)
        saveScreenshot(missing.rootView, "missing-profile")
        assertFalse(missing.findViewById<View>(R.id.button_follow).isShown)
        // The user's own profile, opened from their name on My Page, offers it over its content at the bottom end; a tap there opens the editor.
        val mine = mainActivityOpening("zendelix://mypage")
        clickOnceShown(screenShown<MyPageFragment>(mine)!!, "Dana")
        val own = screenShown<UserProfileFragment>(mine)!!.requireView()
        val edit = own.findViewById<View>(R.id.fab_edit)
        idleUntil { edit.isShown }
        saveScreenshot(mine.window.decorView, "own-profile")
        val content = screenRect(own.findViewById(R.id.swipe_refresh_layout))
        // 16 dp converted to pixels for the screen's density and truncated; at a density of 2.0
        // this is 32 px.
        val margin = (16 * app.resources.displayMetrics.density).toInt()
        // The expected rectangle sets the button's right and bottom edges one margin inside the
        // content area. For example, a content right of 1080, a margin of 32 and a width of 112
        // give left 936 and right 1048.
        assertEquals(android.graphics.Rect(content.right - margin - edit.width, content.bottom - margin - edit.height, content.right - margin, content.bottom - margin), screenRect(edit))
        val root = screenRect(own)
        // Taps the button's screen centre, converted to coordinates inside the own profile's root
        // view.
        tapView(own, screenRect(edit).exactCenterX() - root.left, screenRect(edit).exactCenterY() - root.top)
        assertNotNull(screenShown<UserProfileEditFragment>(mine))
    }
}
