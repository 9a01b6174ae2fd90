package app.action2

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
        val activity = mainActivityOpening("gozo://tour/2001")
        val page = loadedDetailsPage(activity)
        val before = page!!.detailed!!
        assertFalse(OoiAction.CONNECTED_ACCOUNTS_SEND_ROUTE.isAvailable(activity, before))

        OoiAction.CONNECTED_ACCOUNTS_SEND_ROUTE.execute(page!!, before, null)
        idleUntil(50) { page!!.detailed !== before }

        assertNotSame(before, page!!.detailed)
        assertEquals("Lake Loop", page!!.detailed!!.title)
    }
}
