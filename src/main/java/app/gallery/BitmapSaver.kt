package app.gallery

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.zendelix.gozo.R
import com.zendelix.sdk.OA
import com.zendelix.showcase.Analytics2
import dialog.BaseDialogFragment
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.JvmStatic

object BitmapSaver {

    /**
     * Try to get media folder.
     *
     * @param fragment                    to get context
     * @param useCacheDirectoryAsFallback if no shared folder available, get and create cache folder
     */
    @JvmStatic
    fun getMediaFolder(fragment: Fragment, useCacheDirectoryAsFallback: Boolean = true): File? {
        // Without an attached context no folder can be resolved, so null is returned even when the
        // fallback is requested.
        val context = fragment.context ?: return null
        var mediaFile: File? = null

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing preference counts as enabled because the default is true.
        if (preferences.getBoolean(context.getString(R.string.preference_key_app_general_save_images_to_storage), true))
            mediaFile = getPersistentMediaFolder(fragment)

        // Unable to provide folder on external storage and use cache dir is activated.
        if (mediaFile == null && useCacheDirectoryAsFallback) {
            // The cache folder is returned even if mkdirs fails; the failure is only logged.
            mediaFile = File(context.cacheDir, "images")
            if (!mediaFile.exists() && !mediaFile.mkdirs()) {
                OA.sharedConfiguration?.logger?.e(
                    "ImageIntent::getMediaFolder", "Could not create cache directory."
                )
            }
        }

        return mediaFile
    }

    /** If necessary, save camera image to gallery. */
    @JvmStatic
    fun saveCameraImageToGallery(context: Context, file: Uri) {
        // Nothing is copied when the save-to-storage preference is off. A missing source file is
        // logged, not thrown.
        if (isSaveToStorageEnabled(context)) {
            try {
                // copy from our file to gallery
                val inputStream = context.contentResolver.openInputStream(file)
                val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                if (bitmap != null) saveImageToGallery(context, bitmap)
            } catch (e: FileNotFoundException) {
                OA.sharedConfiguration?.logger?.e(
                    "ImageIntent::saveCameraImageToGallery", "Captured picture $file not found."
                )
            }
        }
    }

    @JvmStatic
    fun saveImageToGallery(
        context: Context, bitmap: Bitmap, filename: String = createFilename()
    ): Boolean {
        // RELATIVE_PATH and IS_PENDING exist only from Android 10 (Q). Older versions write a
        // plain file into the app's external media directory instead.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            saveToMediaDir(context, bitmap, filename)
        else
            saveToMediaStore(context, bitmap, filename)
    }

    /**
     * True, if images should be saved to storage based on preference.
     */
    @JvmStatic
    fun isSaveToStorageEnabled(context: Context): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getBoolean(
            context.getString(R.string.preference_key_app_general_save_images_to_storage), true
        )
    }

    private fun saveToMediaDir(context: Context, bitmap: Bitmap, filename: String): Boolean {
        // With no external media directory available there is nowhere to write, and the caller
        // gets false.
        val mediaDir = context.externalMediaDirs?.firstOrNull()
        if (mediaDir == null) {
            return false
        }

        if (!mediaDir.exists() && !mediaDir.mkdirs()) {
            return false
        }

        val image = File(mediaDir, filename)
        var success = false

        try {
            val outputStream = FileOutputStream(image)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.close()

            // Tell the media scanner about the new file so that it is immediately available to the user.
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(image)))
            // Only reached after compress, close and the scanner broadcast all ran without
            // throwing.
            success = true
        } catch (e: Exception) {
            OA.sharedConfiguration?.logger?.e(
                "javaClass", "Exception when saving image in mediaDir", e
            )
            e.printStackTrace()
        }

        return success
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun saveToMediaStore(context: Context, bitmap: Bitmap, filename: String): Boolean {
        val resolver = context.contentResolver
        val contentValues = ContentValues()
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        contentValues.put(
            MediaStore.MediaColumns.RELATIVE_PATH,
            Environment.DIRECTORY_PICTURES + File.separator + context.getString(R.string.app__display_name)
        )
        // The pending flag hides the entry from other apps while the bytes are written. It is
        // reset to 0 once the write completes.
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1)

        // If insert returns null, nothing is written and the result is false.
        val imageUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues)
            ?: return false

        var success = true
        try {
            val outputStream = resolver.openOutputStream(imageUri)
                ?: throw IOException("ContentResolver returned null stream")
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.close()

            contentValues.clear()
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(imageUri, contentValues, null, null)
        } catch (e: Exception) {
            e.printStackTrace()
            OA.sharedConfiguration?.logger?.e(
                "javaClass", "Exception when writing image to MediaStore", e
            )
            // On failure the pending row is removed, so no empty entry stays in the gallery.
            resolver.delete(imageUri, null, null)
            success = false
        }

        return success
    }

    private fun createFilename(): String {
        // The pattern yields 8 date digits, 6 time digits and 3 millisecond digits. Locale.US
        // keeps the digits ASCII whatever the device locale is. Two calls within the same
        // millisecond produce the same name.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        return "image_$timeStamp.jpg"
    }

    /** Target file uri in the cache directory for a copy named [fileName] (a generated name when null). */
    fun copyToCache(fragment: Fragment, fileName: String?): Uri? =
        fragment.context?.cacheDir?.let { Uri.fromFile(File(it, fileName ?: createFilename())) }

    /** Takes back the access granted to other apps on the content uri of the file [fileUri]. */
    fun revokeUriPermission(context: Context, fileUri: Uri) {
        val file = File(fileUri.path ?: return)
        runCatching { FileProvider.getUriForFile(context, "com.zendelix.gozo.files", file) }.getOrNull()?.let {
            context.revokeUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
    }

    fun startImageCapture(fragment: BaseDialogFragment, imageFileUri: Uri?, requestCode: Int) {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(fragment.requireActivity().packageManager) != null) {
            Analytics2.onImageCaptureStarted()
            // Provide file so that camera app can store image at file location
            if (imageFileUri != null) {
                // The camera app receives a FileProvider content URI rather than the file path.
                // The authority string must match the provider declared for the app. Capture
                // starts only when a URI with a path was given.
                val imageFile = File(imageFileUri.path ?: return)
                takePictureIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(
                        fragment.requireContext(),
                        "com.zendelix.gozo.files",
                        imageFile
                    )
                )

                fragment.startActivityForResult(takePictureIntent, requestCode)
            }
        }
    }

    /**
     * Add suffix to imagename and create URI. If [getMediaFolder] fails to create a folder toast is shown
     *
     * @return Uri or null
     */
    fun createImageUri(fragment: Fragment): Uri? {
        return createImageUri(fragment, null)
    }

    /**
     * Add suffix to imagename and create URI. If [getMediaFolder] fails to create a folder toast is shown
     *
     * @param name String
     * @return Uri or null
     */
    fun createImageUri(fragment: Fragment, name: String?): Uri? {
        var imageFileName = SimpleDateFormat("yyyy-MM-dd'_'HHmmss", Locale.getDefault()).format(Date(System.currentTimeMillis()))
        if (name != null) {
            imageFileName += name
        }

        // ".jpg" is appended unless the name already contains a dot past the first character. For
        // example, stamp + "trip.png" is kept as is, while a null name gives stamp + ".jpg".
        if (!(imageFileName.indexOf(".") != -1 && imageFileName.indexOf(".") != 0)) {
            imageFileName += ".jpg"
        }

        // Uses the default cache fallback, so null here means no context or no folder at all.
        val storageDir = getMediaFolder(fragment)
        if (storageDir == null) {
            Toast.makeText(fragment.requireContext(), fragment.requireContext().getString(R.string.error_unknown), Toast.LENGTH_LONG).show()
            return null
        }

        return Uri.fromFile(File(storageDir, imageFileName))
    }

    /**
     * Try to get media folder.
     *
     * @param fragment   to get context
     * @return file or null
     */
    fun getPersistentMediaFolder(fragment: Fragment): File? {
        val context = fragment.context ?: return null
        var mediaFile: File? = null

        // Index 0 is the primary external storage. Entries can be null for volumes that are not
        // mounted, which the null check below covers.
        val mediaDirs = context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES)
        if (mediaDirs != null && mediaDirs.isNotEmpty()) {
            mediaFile = mediaDirs[0]
        }

        // A folder that cannot be created is reported as null rather than returned.
        if (mediaFile != null && !mediaFile.exists() && !mediaFile.mkdirs()) {
            // Unable to provide folder on external storage.
            OA.sharedConfiguration?.logger?.e(
                "ImageIntent::getMediaFolder", "Could not create persistent media directory."
            )
            mediaFile = null
        }

        return mediaFile
    }

    /**
     * @return a list of Urls
     */
    fun queryImageUrisBetween(context: Context, minTimestamp: Long, maxTimestamp: Long): List<Uri> {
        val imageList = ArrayList<Uri>()

        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.Media._ID)
        // DATE_TAKEN is in milliseconds since the epoch, and both bounds are inclusive. The values
        // go through selection arguments, not string concatenation.
        val selection = MediaStore.Images.Media.DATE_TAKEN + " >= ? AND " + MediaStore.Images.Media.DATE_TAKEN + " <= ?"
        val selectionArgs = arrayOf(minTimestamp.toString(), maxTimestamp.toString())
        val sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC"

        // A null cursor yields an empty list; use closes the cursor even if reading throws.
        context.contentResolver.query(collection, projection, selection, selectionArgs, sortOrder)?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                val contentUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    id
                )
                imageList.add(contentUri)
            }
        }

        return imageList
    }
}
