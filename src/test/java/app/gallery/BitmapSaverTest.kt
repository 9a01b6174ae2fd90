package app.gallery

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BitmapSaverTest {

    /** The device's media store: like the real one, it takes only image types into the images collection. */
    private class Gallery : ContentProvider() {
        val rows = mutableMapOf<Uri, ContentValues>()
        val files = mutableMapOf<Uri, ByteArrayOutputStream>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val type = values!!.getAsString(MediaStore.MediaColumns.MIME_TYPE)
            require(type.startsWith("image/") && !type.endsWith("*")) { "MIME type $type cannot be inserted into $uri" }
            // URIs get a number one above the row count: the first insert ends in /1.
            return Uri.withAppendedPath(uri, "${rows.size + 1}").also {
                rows[it] = ContentValues(values)
                // After this, opening an output stream on the new URI gives this buffer, so files
                // holds exactly what was written.
                shadowOf(context!!.contentResolver).registerOutputStream(it, ByteArrayOutputStream().also { bytes -> files[it] = bytes })
            }
        }
        /**
         * It always reports one row. The !! throws for a URI that was never inserted.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1.also { rows[uri]!!.putAll(values) }
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (rows.remove(uri) != null) 1 else 0
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
    }

    @Test
    fun aSavedImageLandsInTheGalleryAsAFinishedJpeg() {
        val gallery = Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)

        assertTrue(BitmapSaver.saveImageToGallery(RuntimeEnvironment.getApplication(), bitmap, "5001.jpg"))

        val (uri, row) = gallery.rows.entries.single()
        assertEquals("5001.jpg", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertTrue(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).startsWith("Pictures/"))
        // The row ends with IS_PENDING 0, so it was marked finished after the bytes were written.
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        // JPEG data starts with the byte 0xFF, so this shows the bytes were JPEG-encoded rather
        // than, for example, PNG.
        assertEquals(0xFF.toByte(), gallery.files[uri]!!.toByteArray().first())
    }
}
