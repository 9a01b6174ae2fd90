package app.fragments

import android.graphics.Bitmap
import android.util.Base64
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import app.gallery.ImageDownloadDialog
import app.gallery.ImageViewerFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.idleUntilSynced
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.sdk.allFragments
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.myPageOfSignedInDemoUser
import com.zendelix.showcase.pressBack
import com.zendelix.showcase.screenShown
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** An image the signed-in user has on the server shows in My Page › My images, and its row opens it in the image viewer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class MyImagesTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun anImageTheUserUploadedOnAnotherDeviceShowsInMyImagesAndOpens() {
        val app = RuntimeEnvironment.getApplication()
        val page = myPageOfSignedInDemoUser(app)

        // The user's other device uploads a photo to the gallery, as the app's image sync does.
        val jpeg = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val image = ObjectMapper().createObjectNode().put("title", "Summit View").put("mimeType", "image/jpeg")
            .put("data", Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT))
        image.putArray("relations").add("isGallery")
        OAX(app).communityX().synchronization().createImage(image as ObjectNode).sync()

        clickOnceShown(page, app.getString(R.string.community_myImages))
        val images = screenShown<MapSearchFragment>(page.requireActivity())!!
        val list = allFragments(images.childFragmentManager).filterIsInstance<app.gallery2.SnippetListFragment>().first()
        val rows = list.recyclerViewInstance
        // The section opens on its map tab (MapListDestination: tabs Map, List; start tab 0 unless offline); the user
        // switches to the list tab, where the list shows once the images sync has stored the upload.
        images.getTabLayout()!!.getTabAt(1)!!.view.performClick()
        idleUntilSynced(app, Repository.Type.IMAGES) { rows.childCount > 0 && rows.getChildAt(0) !is com.zendelix.showcase.framework.views.LoadingStateView }
        // Long-press › Download saves the image's original size to the device's pictures.
        rows.getChildAt(0).performLongClick()
        list.adapter.actionMode!!.menu.performIdentifierAction(R.id.item_download, 0)
        val saved = { org.robolectric.Shadows.shadowOf(app.contentResolver).insertStatements.mapNotNull { it.contentValues?.getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME) } }
        idleUntil { saved().isNotEmpty() }
        assertEquals(1, saved().count { it.endsWith(".jpg") })
        // Image rows show no titles; the user taps the image's tile.
        rows.getChildAt(0).performClick()
        val viewer = screenShown<ImageViewerFragment>(page.requireActivity())!!
        val title = { viewer.view?.findViewById<android.widget.TextView>(R.id.text_title)?.text?.toString() }
        idleUntil { title()?.contains("Summit View") == true }
        assertTrue(title().toString(), title()!!.contains("Summit View"))
        // The viewer shows the image itself.
        val shown = { (ImageViewerFragment.viewPagerOf(viewer).getChildAt(0) as? android.widget.ImageView)?.drawable }
        idleUntil(100) { shown() != null }
        assertTrue(shown() != null)

        // The other device uploads a second photo and deletes it while the list still shows it; its download
        // fails, and the progress dialog, which the user cannot close, still closes.
        pressBack(page.requireActivity())
        val lost = OAX(app).communityX().synchronization().createImage(image.deepCopy().put("title", "Lost View")).sync()!!
        val lostRow = { list.adapter.indexOfItem { it.title == "Lost View" } }
        idleUntilSynced(app, Repository.Type.IMAGES) { lostRow() >= 0 }
        OAX(app).communityX().synchronization().deleteImage(lost.id).sync()
        list.recyclerViewInstance.findViewHolderForAdapterPosition(lostRow())!!.itemView.performLongClick()
        list.adapter.actionMode!!.menu.performIdentifierAction(R.id.item_download, 0)
        list.childFragmentManager.executePendingTransactions()
        val download = list.childFragmentManager.findFragmentByTag(ImageDownloadDialog::class.java.name)!!
        idleUntil { !download.isAdded }
        assertFalse(download.isAdded)
    }
}
