package app.fragments

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.action2.BasketBookmarkDialog
import app.action2.OoiAction
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.query.UserRecentlyQuery
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.myPageOfSignedInDemoUser
import com.zendelix.showcase.pressBack
import com.zendelix.showcase.saveScreenshot
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertEquals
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
class MyPageTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    private fun entries(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { entries(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.takeIf { it.id == R.id.text_entries }?.text?.toString())

    private fun toolbars(v: View): List<Toolbar> = if (v is ViewGroup) listOfNotNull(v as? Toolbar) + (0 until v.childCount).flatMap { toolbars(v.getChildAt(it)) } else emptyList()

    @Test
    fun myPageShowsTheSignedInUsersProfileFromTheServerAndOpensTheirLists() {
        val app = RuntimeEnvironment.getApplication()
        val page = myPageOfSignedInDemoUser(app)
        val name = page.requireView().findViewById<TextView>(R.id.text_username)
        assertEquals("Dana", name.text.toString())
        assertEquals("demo@example.invalid", page.requireView().findViewById<TextView>(R.id.text_email).text.toString())

        // The user bookmarks the chapel (a POI) from its page into their default list.
        val poi = detailsPageOnceLoaded(mainActivityOpening("zendelix://poi/1001"))!!
        poi.toolbar!!.menu.performIdentifierAction(R.id.ooi_menu_bookmark, 0)
        val dialog = { poi.childFragmentManager.findFragmentByTag(OoiAction.BOOKMARK.name) as BasketBookmarkDialog? }
        idleUntil { dialog()?.adapter?.basketSnippets.orEmpty().any { it.id == BasketsRepository.BasketId.DEFAULT.localId } }
        val default = dialog()!!.adapter.basketSnippets.indexOfFirst { it.id == BasketsRepository.BasketId.DEFAULT.localId }
        dialog()!!.recyclerView.findViewHolderForAdapterPosition(default)!!.itemView.performClick()
        idleUntil { dialog() == null }

        // After the user's sync (the page's sync button) the header counts are the server's: Alex follows Dana, she follows nobody.
        // (tapped once enabled: the button is off while the bookmark's own sync runs)
        fun synchronize() = page.requireView().findViewById<View>(R.id.button_synchronize).also { button -> idleUntil(300) { button.isEnabled } }.performClick()
        synchronize()
        val followers = page.requireView().findViewById<TextView>(R.id.text_follower_count)
        idleUntil(300) { followers.text.toString() == "1" }
        assertEquals("1", followers.text.toString())
        assertEquals("0", page.requireView().findViewById<TextView>(R.id.text_following_count).text.toString())
        // and her lists as many as the server keeps for her (the default list with the chapel among them)
        val sync = OAX(app).communityX().synchronization()
        val listsCount = page.requireView().findViewById<TextView>(R.id.text_collections_count)
        idleUntil { listsCount.text.toString() == sync.loadBasketIds().sync()!!.ids.size.toString() }
        assertEquals(sync.loadBasketIds().sync()!!.ids.size.toString(), listsCount.text.toString())

        // My lists: the list holding the chapel says so.
        clickOnceShown(page, app.getString(R.string.collections))
        val lists = screenShown<MyListsFragment>(page.requireActivity())!!
        idleUntil { entries(lists.requireView()).isNotEmpty() }
        assertTrue(entries(lists.requireView()).contains("1 entry"))

        // Recently viewed's List tab, once it shows [title] as a row (or the wait ends): whether it does.
        fun listTabShows(list: MapSearchFragment, title: String): Boolean {
            (viewShowing(list.requireView(), app.getString(R.string.list))!!.parent as View).performClick()
            val row = { list.getSnippetListFragment()?.view?.let { viewShowing(it, title) }?.isShown == true }
            idleUntil(300) { row() }
            saveScreenshot(list.requireActivity().window.decorView, "Recently viewed list $title")
            return row()
        }

        // My downloads, Recently viewed and Contributions open under a title bar with their buttons' words; Back returns to My Page.
        pressBack(page.requireActivity())
        for (button in listOf(R.string.my_downloads, R.string.basket_recently_viewed, R.string.contributions)) {
            clickOnceShown(screenShown<MyPageFragment>(page.requireActivity())!!, app.getString(button))
            val list = screenShown<MapSearchFragment>(page.requireActivity())!!
            saveScreenshot(list.requireActivity().window.decorView, app.getString(button))
            assertEquals(listOf(app.getString(button)), toolbars(list.requireView()).filter { it.isShown }.map { it.title?.toString() })
            // Recently viewed: its List tab shows the chapel, whose page she opened, as a row.
            if (button == R.string.basket_recently_viewed) assertTrue(listTabShows(list, "Chapel on the Hill"))
            pressBack(page.requireActivity())
        }

        // Without leaving the app: her track's page from My tracks, then My Page › Synchronize sends its view, and Recently viewed lists it.
        clickOnceShown(screenShown<MyPageFragment>(page.requireActivity())!!, app.getString(R.string.community_myTracks))
        clickOnceShown(screenShown<MapSearchFragment>(page.requireActivity())!!, "Morning Walk to the Lake")
        detailsPageOnceLoaded(page.requireActivity())
        repeat(2) { pressBack(page.requireActivity()) }
        synchronize()
        idleUntil(300) { OAX(app).community().recently().findIds(UserRecentlyQuery.builder().build()).sync()?.ids.orEmpty().contains("7501") }
        clickOnceShown(screenShown<MyPageFragment>(page.requireActivity())!!, app.getString(R.string.basket_recently_viewed))
        assertTrue(listTabShows(screenShown<MapSearchFragment>(page.requireActivity())!!, "Morning Walk to the Lake"))
    }
}
