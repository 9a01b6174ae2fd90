/*
 * Signs in the demo user and follows user 200 through deep links and My Page. The test follows him
 * from his profile, finds him again under Following and in the user search, and sees his posts in
 * Discover's community feed. The follow is checked through the SDK's synchronization, and the
 * search through its view model's suggestions and loading state. Each screen is waited on with
 * idleUntil, because its content arrives later. myPage stays the entry point for Following and
 * search, while the profile and Discover come from activities opened by link.
 */
package app.fragments

import android.os.Looper
import android.view.View
import app.feed.FeedFragment
import app.gallery2.SnippetListFragment
import com.zendelix.showcase.framework.views.SearchToolbar
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.myPageOfSignedInDemoUser
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class SocialFollowingTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun aUserFollowedOnTheirProfileShowsUnderFollowingInTheUserSearchAndWithTheirActivityInTheFeed() {
        val app = RuntimeEnvironment.getApplication()
        // myPage is kept for the Following and search steps further down, which start from its
        // activity.
        val myPage = myPageOfSignedInDemoUser(app)
        // Alex's shared profile link: the user follows him there.
        val activity = mainActivityOpening("zendelix://user/200")
        val profile = screenShown<UserProfileFragment>(activity)!!
        // The click is held back until the follow button is visible.
        idleUntil { profile.view?.findViewById<View>(R.id.button_follow)?.visibility == View.VISIBLE }
        profile.requireView().findViewById<View>(R.id.button_follow).performClick()
        val sync = OAX(app).communityX().synchronization()
        // Following is confirmed through the SDK's following ids, so the follow must have been
        // stored and not only drawn; the list must be exactly ["200"].
        idleUntil { sync.loadFollowingIds().sync()?.ids == listOf("200") }
        assertEquals(listOf("200"), sync.loadFollowingIds().sync()?.ids)

        // My Page › Following lists him; the user search finds him by name, and nobody for a name no user has.
        myPage.requireView().findViewById<View>(R.id.layout_following).performClick()
        val followingNow = screenShown<SocialFollowingFragment>(myPage.requireActivity())!!
        // The list is the child fragment tagged following_fragment, and its view is polled because
        // the name appears only after loading.
        val list = followingNow.childFragmentManager.findFragmentByTag("following_fragment")!!
        idleUntil { list.view?.let { viewShowing(it, "Alex Alpine") } != null }
        assertNotNull(viewShowing(list.requireView(), "Alex Alpine"))
        assertTrue(followingNow.toolbar!!.menu.findItem(R.id.item_social_following_search).isVisible)
        followingNow.toolbar!!.menu.performIdentifierAction(R.id.item_social_following_search, 0)
        val searchNow = screenShown<UserSearchFragment>(myPage.requireActivity())!!
        val query = searchNow.requireView().findViewById<SearchToolbar>(R.id.search_view).editText
        query.setText("Olga")
        // Waits for both an empty suggestion list and loading set to false, so an empty list left
        // over from before the query finished does not pass.
        idleUntil { searchNow.viewModel.observeSuggestions().value?.isEmpty() == true && searchNow.viewModel.loading.value == false }
        assertTrue(searchNow.viewModel.observeSuggestions().value!!.isEmpty())
        query.setText("Alex")
        // Suggestions are mapped to their titles so the whole list can be compared, which also
        // rules out extra matches.
        val shown = { searchNow.viewModel.observeSuggestions().value.orEmpty().map { it.title } }
        idleUntil(300) { shown() == listOf("Alex Alpine") }
        assertEquals(listOf("Alex Alpine"), shown())
        // His row opens his profile.
        val results = allFragments(searchNow.childFragmentManager).first { it.tag == "search_results_fragment" }
        val rows = allFragments(results.childFragmentManager).filterIsInstance<SnippetListFragment>().single().recyclerViewInstance
        // Polls until the adapter has at least one row; a missing adapter counts as zero rows.
        idleUntil { (rows.adapter?.itemCount ?: 0) > 0 }
        // laid out at a phone's size (the default screen leaves the results no height below the suggested users)
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1080, 1920)
        // Child 0 is the first laid-out row, which the search above narrowed to Alex Alpine alone.
        rows.getChildAt(0).performClick()
        val found = screenShown<UserProfileFragment>(myPage.requireActivity())!!
        idleUntil { found.view?.let { viewShowing(it, "Alex Alpine") } != null }
        assertNotNull(viewShowing(found.requireView(), "Alex Alpine"))
        // The profile opened from the row must carry user_id 200, the same user who was followed
        // at the start.
        assertEquals("200", found.requireArguments().getString("user_id"))

        // Discover's community feed shows what he published.
        val discover = mainActivityOpening("zendelix://discover")
        val tabs = screenShown<DiscoverFragment>(discover)!!.requireView().findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout)
        // The feed is the second tab, so the test waits until both tabs exist before selecting
        // index 1.
        idleUntil { tabs.tabCount == 2 }
        tabs.getTabAt(1)!!.select()
        var feed: FeedFragment? = null
        // Collects every TextView text in a view tree, depth first; a view without children yields
        // its own text or nothing.
        fun texts(v: View): List<String> = if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? android.widget.TextView)?.text?.toString())
        val published = { feed?.view?.let(::texts).orEmpty().filter { it.startsWith("Alex Alpine published") } }
        // The feed fragment is looked up again on every poll, as it may not exist yet when the tab
        // is selected. The poll ends once a text starting with "Alex Alpine published" appears.
        idleUntil { feed = allFragments(discover.supportFragmentManager).filterIsInstance<FeedFragment>().firstOrNull(); published().isNotEmpty() }
        assertTrue(published().isNotEmpty())
    }
}
