/*
 * Checks that sending a tour to connected accounts is only possible for a user who has them. It
 * also checks that sending replaces the page's loaded tour with a fresh copy from the server. The
 * page is opened once signed out, where the menu tap fails, and once after sign-in, where it
 * succeeds.
 */
package app.action2

import app.live.UserProfileLoader
import org.junit.Assert.assertTrue
import com.zendelix.showcase.tapPageMenuItem
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.loadedDetailsPage
import com.zendelix.showcase.mainActivityOpening
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class SendRouteToConnectedAccountsTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun sendingATourIsOfferedOnlyWithConnectedAccountsAndReloadsTheTourFromTheServer() {
        // Signed out, the send item cannot be tapped, so tapPageMenuItem returns false.
        assertFalse(tapPageMenuItem(loadedDetailsPage(mainActivityOpening("gozo://tour/2001"))!!, R.id.ooi_menu_connected_accounts_send_route))

        // The demo user has connected accounts.
        signInWithSyncedProfile(RuntimeEnvironment.getApplication())
        // Waits until the loaded profile lists at least one connected account. Without this, the
        // page could open before the item is offered.
        idleUntil { UserProfileLoader.getInstance(RuntimeEnvironment.getApplication()).value?.connectedAccounts?.isNotEmpty() == true }
        val page = loadedDetailsPage(mainActivityOpening("gozo://tour/2001"))
        val before = page!!.detailed!!
        assertTrue(tapPageMenuItem(page, R.id.ooi_menu_connected_accounts_send_route))
        // The reload is detected by identity (!==), so a new object with the same content still
        // counts. The test waits up to 50 steps.
        idleUntil(50) { page!!.detailed !== before }

        assertNotSame(before, page!!.detailed)
        // The reloaded tour is a new instance with the same title.
        assertEquals("Lake Loop", page!!.detailed!!.title)
    }
}
