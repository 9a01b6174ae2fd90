package app.shell

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import app.gallery.ImagePickerSheet
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.newPoiEditorFromPlannerMap
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class CopyFileDialogTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    /** The device's media store, which says what type its pictures are. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/jpeg"
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun aGalleryPictureStillCopyingWhenTheScreenTurnsIsHandedOnAndThePleaseWaitCloses() {
        signInWithSyncedProfile(app)
        // A picture from the gallery that arrives only once [arrived] opens, as one still coming down from the cloud.
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val picture = Uri.parse("content://media/external/images/media/7")
        val arrived = CountDownLatch(1)
        shadowOf(app.contentResolver).registerInputStream(picture, object : InputStream() {
            val bytes = ByteArrayInputStream(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xD9.toByte()))
            override fun read(): Int = arrived.await().let { bytes.read() }
            override fun read(b: ByteArray, off: Int, len: Int): Int = arrived.await().let { bytes.read(b, off, len) }
        })

        // The map's callout for a picked place creates a POI; its editor's "+ Media" offers the gallery.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val editor = newPoiEditorFromPlannerMap(activity)
        val media = "+ " + app.getString(R.string.media)
        idleUntil { editor.view?.let { viewShowing(it, media) } != null }
        viewShowing(editor.requireView(), media)!!.performClick()
        var sheet: AlertDialog? = null
        idleUntil { sheet = allFragments(activity.supportFragmentManager).filterIsInstance<ImagePickerSheet>().firstOrNull()?.dialog as? AlertDialog; sheet?.isShowing == true }
        // Gallery; the picker stays for the picture to come back.
        sheet!!.listView.performItemClick(null, 1, 1)
        val gallery = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(picture))
        val pleaseWait = { activity: Activity -> allFragments((activity as MainActivity).supportFragmentManager).filterIsInstance<CopyFileDialog>() }
        idleUntil { pleaseWait(activity).firstOrNull()?.dialog?.isShowing == true }
        assertTrue(pleaseWait(activity).single().dialog!!.isShowing)

        // The screen turns while the picture is being copied; then it arrives.
        val turned = controller.recreate().get()
        arrived.countDown()

        // The picture is handed to the picker, which closes with the please-wait once it has passed it on.
        val picker = { allFragments(turned.supportFragmentManager).filterIsInstance<app.edit.ImagePickerDialog>() }
        idleUntil { pleaseWait(turned).isEmpty() && picker().isEmpty() }
        assertEquals(emptyList<CopyFileDialog>(), pleaseWait(turned))
        assertEquals(emptyList<app.edit.ImagePickerDialog>(), picker())
    }
}
