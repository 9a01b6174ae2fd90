package app.shell

import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.loadedDetailsPage
import com.zendelix.showcase.mainActivityOpening
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** From the program's start: a tour's link as the launch intent opens its page with its details loaded. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class DetailLinkColdStartTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun aTourLinkAtColdStartLoadsItsPage() {
        val page = loadedDetailsPage(mainActivityOpening("gozo://tour/2002"))
        assertEquals("Summit Trail", page?.detailed?.title)
    }
}
