package app.fragments

import androidx.appcompat.widget.Toolbar
import com.zendelix.gozo.R
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class OoiDetailsFragmentTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun anItemLinkOpensItsDetailPageLoadedFromTheServer() {
        val activity = mainActivityOpening("zendelix://tour/2001")
        // The page loads the item from the server on another thread.
        val page = detailsPageOnceLoaded(activity)
        assertEquals("2001", page!!.detailed!!.id)
        assertEquals("Lake Loop", page!!.requireView().findViewById<Toolbar>(R.id.toolbar).title)
    }
}
