package app.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.deviceKeyStoreAndServerRule
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.initializedRepositories
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.signInAsDemoUser
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ImageUploadTest {

    private val server = ContentServer()

    @get:Rule
    val deviceKeyStoreAndServer = deviceKeyStoreAndServerRule(server)

    @Test
    fun aPickedPhotoIsUploadedToTheGalleryOnlyOnceMobileDataIsAllowed() {
        val context = RuntimeEnvironment.getApplication()
        val oa = signInAsDemoUser(context, server)
        val manager = initializedRepositories(context)
        @Suppress("UNCHECKED_CAST")
        val images = manager.getRepositoryByType(Repository.Type.IMAGES) as Repository<Image>
        val photo = java.io.File(context.cacheDir, "photo.jpg")
        // A 4 by 4 bitmap compressed as JPEG gives the upload a real image file in the cache
        // directory.
        photo.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }

        // Over mobile data a photo waits for WiFi unless the user allows otherwise.
        manager.set(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA, false)
        val model = ImageUploadViewModel(context)
        model.uploadImage(Uri.fromFile(photo))
        // Waits up to 100 steps of 100 ms for the model to report the uploaded image. The server
        // still lists no id for it after the next sync, as checked below.
        idleUntil(100) { model.uploadedImage.value != null }
        images.sync(SyncTrigger.USER, false)
        // With mobile data disallowed, the user-triggered sync leaves the server's image id list
        // empty.
        assertTrue(oa.communityX().synchronization().loadImageIds().sync()!!.ids.isEmpty())

        manager.set(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA, true)
        // With the setting on, the same sync is expected to return null.
        assertNull(images.sync(SyncTrigger.USER, false))
        val ids = oa.communityX().synchronization().loadImageIds().sync()!!.ids
        // single() fails unless exactly one image reached the server, and that image must carry
        // the gallery relation.
        assertTrue(oa.contents().loadImages(ids).sync()!!.single().hasRelation(ImageSnippet.Relation.IS_GALLERY))
    }
}
