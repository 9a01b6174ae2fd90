package app.action2

import app.fragments.OoiDetailsFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.tapPageMenuItem
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class BasketBookmarkDialogTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun aSignedInUserBookmarksAnItemIntoOneOfTheirLists() {
        signInWithSyncedProfile(app, 100)
        val manager = RepositoryManager.instance(app)
        val activity = mainActivityOpening("zendelix://tour/2001")
        val page = { activity.supportFragmentManager.fragments.filterIsInstance<OoiDetailsFragment>().firstOrNull() }
        idleUntil(100) { page()?.detailed != null }
        val baskets = manager.baskets
        // This is the precondition: the tour is not yet in the default basket, so the final
        // assertion shows that the tap added it.
        assertFalse(baskets.getContainingBaskets("2001").contains(BasketsRepository.BasketId.DEFAULT.localId))

        // The user taps the tour page's Bookmark item.
        assertTrue(tapPageMenuItem(page()!!, R.id.ooi_menu_bookmark))
        // The dialog is looked up by the bookmark action's name in the page's child fragment
        // manager. It is fetched again on each call because it appears later and goes away after
        // the pick.
        val dialog = { page()!!.childFragmentManager.findFragmentByTag(OoiAction.BOOKMARK.name) as BasketBookmarkDialog? }
        // Waits until the adapter lists the default basket before its position is looked up.
        idleUntil(100) { dialog()?.adapter?.basketSnippets.orEmpty().any { it.id == BasketsRepository.BasketId.DEFAULT.localId } }
        val default = dialog()!!.adapter.basketSnippets.indexOfFirst { it.id == BasketsRepository.BasketId.DEFAULT.localId }
        // The row must already be laid out at that position; otherwise
        // findViewHolderForAdapterPosition gives null and the !! throws.
        dialog()!!.recyclerView.findViewHolderForAdapterPosition(default)!!.itemView.performClick()
        // The dialog dismissing itself marks the pick as done before the repository is checked.
        idleUntil(100) { dialog() == null }

        assertTrue(baskets.getContainingBaskets("2001").contains(BasketsRepository.BasketId.DEFAULT.localId))
    }
}
