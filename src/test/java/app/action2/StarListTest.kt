/*
 * Signs in, opens a list's page, checks that its entries show, and then stars and unstars the list
 * from its toolbar. The star state is read from the menu item's icon resource. The page fragment
 * is looked up again on each use because every check polls the current fragment manager.
 */
package app.action2

import androidx.appcompat.widget.Toolbar
import app.fragments.OoiDetailsFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.saveScreenshot
import com.zendelix.showcase.tapPageMenuItem
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StarListTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun aSignedInUserStarsAListAndUnstarsItAgain() {
        signInWithSyncedProfile(app, 100)
        val activity = mainActivityOpening("zendelix://list/4001")
        // Returns the first details fragment in the activity, or null before one is added, so the
        // later polls can run before the page exists.
        val page = { activity.supportFragmentManager.fragments.filterIsInstance<OoiDetailsFragment>().firstOrNull() }
        idleUntil(100) { page()?.detailed != null }
        // The list's page shows its entries: the stand-in's list 4001 holds a tour, a sight and a hut.
        val entries = listOf("Lake Loop", "Chapel on the Hill", "Alpine Hut")
        // Waits until all three entry titles show, then saves a screenshot and checks each one
        // with its own failure message.
        idleUntil(100) { entries.all { viewShowing(page()!!.requireView(), it) != null } }
        saveScreenshot(page()!!.requireView(), "list")
        entries.forEach { assertTrue(it, viewShowing(page()!!.requireView(), it) != null) }
        val star = { page()!!.requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.ooi_menu_following) }
        // Starred means the item's icon was created from the filled-star drawable; any other icon
        // counts as not starred.
        val starred = { shadowOf(star().icon).createdFromResId == R.drawable.ic_faved_star_32dp }
        assertTrue(star().isVisible)
        assertFalse(starred())

        // The user taps the list page's star item.
        assertTrue(tapPageMenuItem(page()!!, R.id.ooi_menu_following))
        idleUntil(100) { starred() }
        assertTrue(starred())

        assertTrue(tapPageMenuItem(page()!!, R.id.ooi_menu_following))
        idleUntil(100) { !starred() }
        assertFalse(starred())
    }
}
