package app.gallery

import android.os.Looper
import android.widget.TextView
import app.action2.OoiAction
import com.zendelix.gozo.R
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class ImageViewerFragmentTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theGalleryOfAnItemOpensItsGalleryImageInTheViewer() {
        val activity = mainActivityOpening("zendelix://poi/1001")
        val page = detailsPageOnceLoaded(activity)

        OoiAction.OPEN_GALLERY.execute(page!!, page!!.detailed!!, null)
        shadowOf(Looper.getMainLooper()).idle()

        val viewer = activity.supportFragmentManager.fragments.filterIsInstance<ImageViewerFragment>().single()
        assertEquals(1, ImageViewerFragment.viewPagerOf(viewer).adapter!!.count)
        assertTrue(viewer.requireView().findViewById<TextView>(R.id.text_title).text.contains("The chapel at dusk"))
    }
}
