/*
 * Keeps the registration video in the app cache. copyRegistrationVideo copies it from the assets
 * once, and getCachedVideoPath returns the file's absolute path, or null while no copy exists.
 */
package app.auth

import android.content.Context
import com.zendelix.sdk.api.util.StreamUtils
import java.io.File
import kotlin.jvm.JvmStatic

object VideoCache {

    /**
     * Copies the bundled registration video into the cache directory unless it is already there.
     */
    @JvmStatic
    fun copyRegistrationVideo(context: Context) {
        val path = File(context.cacheDir, "video")
        val file = File(path, "registration_video.mp4")
        // An existing file is never copied again.
        if (file.exists()) return

        try {
            val assets = context.assets
            val assetFileDescriptor = assets.openFd("community/registration_video.mp4")
            val inputStream = assetFileDescriptor.createInputStream()
            StreamUtils.writeStreamToFile(inputStream, file)
        } catch (ex: Exception) {
            // Deleting the file on any failure removes a partial copy, so getCachedVideoPath
            // returns null instead of a path to a truncated file.
            file.delete()
            ex.printStackTrace()
        }
    }

    fun getCachedVideoPath(context: Context): String? {
        val path = File(context.cacheDir, "video")
        if (!path.exists()) return null

        val file = File(path, "registration_video.mp4")
        if (!file.exists()) return null

        return file.absolutePath
    }
}
