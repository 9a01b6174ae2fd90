package app.gallery

import android.widget.ImageView
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.tapHeaderImage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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

        // The header image of the page opens the gallery.
        tapHeaderImage(page!!)

        // single() fails the test if the tap opened no viewer or more than one.
        val viewer = activity.supportFragmentManager.fragments.filterIsInstance<ImageViewerFragment>().single()
        // The item has one gallery image, so the pager's adapter counts exactly one page.
        assertEquals(1, ImageViewerFragment.viewPagerOf(viewer).adapter!!.count)
        assertTrue(viewer.requireView().findViewById<TextView>(R.id.text_title).text.contains("The chapel at dusk"))
        // Its toolbar has a back arrow.
        assertTrue(viewer.requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).navigationIcon != null)
        // The viewer shows the image itself (its largest size).
        val shown = { (ImageViewerFragment.viewPagerOf(viewer).getChildAt(0) as ImageView).drawable }
        // The image loads after the viewer opens, so the test idles until the pager's first child
        // has a drawable before asserting it.
        idleUntil(100) { shown() != null }
        assertTrue(shown() != null)
    }
}
