package com.zendelix.sdk

import android.content.Context
import android.content.res.AssetManager
import app.display.SingletonHolder
import com.zendelix.sdk.api.util.StreamUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

/**
 * Simple Disk Cache for the API
 *
 * Caches come from two different locations:
 *
 * * Files from the `assets` folder:
 *   Those files are delivered with the app and are read-only
 * * Cached files from the user's app-private data folder
 *   New files can be added and existing ones updated
 *
 * Cache keys are directly used as file names.
 */
internal class ApiCache private constructor(context: Context) {

    /**
     * The return value for the get method.
     *
     * The InputStream is closed after successful cloning, either the cloned stream or the
     * one from the asset manager will be returned.
     */
    class Entry internal constructor(
        val key: String,
        val stream: InputStream,
        val lastModified: Long
    )

    /**
     * Holding the application context keeps this process-wide singleton from pinning an Activity.
     */
    private val context: Context = context.applicationContext
    private val assetManager: AssetManager = context.assets

    @Synchronized
    operator fun get(cacheKey: String): Entry? {
        try {
            val cachedDataFolder = File(context.filesDir, API_CACHE_BASE_DIR)
            val cachedFile = File(cachedDataFolder, cacheKey)

            // A zero-length file counts as invalid and is deleted, so an empty write never shadows
            // the bundled asset.
            if (cachedFile.exists() && cachedFile.isFile && cachedFile.canRead() && cachedFile.length() > 0) {
                val fis = FileInputStream(cachedFile)
                // The file is copied into a new stream so the descriptor can be closed here while
                // the caller still reads the data.
                val stream = fis.use { StreamUtils.cloneStream(it) }
                val lastModified = cachedFile.lastModified()
                return Entry(cacheKey, stream, lastModified)
            } else {
                // Cache file is missing, not readable or invalid (0 length),
                // try the bundled assets instead
                cachedFile.delete()
                // Thrown only to reach the catch below and fall through to the assets lookup.
                throw IOException("Cache file was invalid, drop to AssetManager")
            }
        } catch (ex1: IOException) {
            ex1.printStackTrace()
        }

        // Could not be found in the data location, try the bundled assets
        try {
            // Assets use the same "apicache/<key>" layout as the data folder, e.g. key
            // "regions.json" opens "apicache/regions.json".
            val assetsStream = assetManager.open(createFilePath(cacheKey))
            // Bundled assets have no modification time; 0 marks the entry as having no age, which
            // the delegate treats as always stale.
            return Entry(cacheKey, assetsStream, 0)
        } catch (ex2: IllegalArgumentException) {
            ex2.printStackTrace()
        } catch (ex2: IOException) {
            ex2.printStackTrace()
        }

        // Null only when neither the data folder nor the assets hold the key.
        return null
    }

    @Synchronized
    fun set(cacheKey: String, inputStream: InputStream): Boolean {
        val cachedDataFolder = File(context.filesDir, API_CACHE_BASE_DIR)

        // mkdirs() can return false when another path created the folder first, so existence is
        // checked before giving up.
        if (!cachedDataFolder.exists() && !cachedDataFolder.mkdirs()) {
            return false
        }

        try {
            // An existing file for the key is overwritten; assets are never touched.
            val cachedFile = File(cachedDataFolder, cacheKey)
            val fos = FileOutputStream(cachedFile)
            try {
                fos.use {
                    StreamUtils.copyStream(inputStream, it)
                    it.flush()
                }
            } catch (ex: IOException) {
                cachedFile.delete()
                throw ex
            }

            // The input stream is closed only on success; on failure the caller keeps ownership of
            // it.
            inputStream.close()
            return true
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

        return false
    }

    @Synchronized
    fun evictAll() {
        val cachedDataFolder = File(context.filesDir, API_CACHE_BASE_DIR)
        if (cachedDataFolder.exists()) {
            // Only the writable data folder is cleared; bundled assets still answer get()
            // afterwards.
            cachedDataFolder.deleteRecursively()
        }
    }

    private fun createFilePath(cacheKey: String): String {
        return String.format(Locale.ENGLISH, "%s/%s", API_CACHE_BASE_DIR, cacheKey)
    }

    companion object : SingletonHolder<ApiCache, Context>(::ApiCache) {
        private const val API_CACHE_BASE_DIR = "apicache"
    }
}
