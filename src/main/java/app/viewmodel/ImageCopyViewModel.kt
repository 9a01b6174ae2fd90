/*
 * Copies the content of source URIs into destination files and reports which destinations were
 * written. copyUris creates one CopyUrisTask on its first call, registers it and caches it; later
 * calls return that task and ignore their map. The task's refreshData runs copyAll inside
 * oax.util().block and sets the returned list as its value through postResult.
 */
package app.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.util.StreamUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class ImageCopyViewModel(application: Application) : AndroidViewModel(application) {

    override fun onCleared() {
        super.onCleared()
        copiedUris?.unregister()
    }

    fun copyUris(uris: Map<Uri, Uri>): LiveData<List<Uri?>?> =
        copiedUris ?: CopyUrisTask(uris, getApplication<Application>()).also {
            it.register()
            copiedUris = it
        }

    class CopyUrisTask(private val uris: Map<Uri, Uri>, application: Application) :
        BroadcastLiveData<List<Uri?>?>(application) {

        override fun refreshData() {
            oax.util().block {
                copyAll(uris, this)
            }.async {
                postResult(this, it)
            }
        }

        companion object {

            /**
             * An entry is dropped from the result when the destination URI has no path, when the
             * source stream is null or when an IOException occurs. For example, three entries
             * where one lacks a path and one source opens as null give a one-item list.
             */
            private fun copyAll(
                map: Map<Uri, Uri>,
                loader: CopyUrisTask
            ): List<Uri> = map.entries.mapNotNull { (fromUri, toUri) ->
                toUri.let { uri ->
                    File(uri.path ?: return@let null).let { file ->
                        try {
                            // The destination file is opened, and so created or truncated, before
                            // the source stream is fetched, so a null source still leaves an
                            // emptied file.
                            FileOutputStream(file).use { outputStream ->
                                val inputStream: InputStream? = StreamUtils.getStreamFromUri(loader.application, fromUri)
                                if (inputStream != null) {
                                    StreamUtils.copyStream(inputStream, outputStream)
                                    uri
                                } else {
                                    null
                                }
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                            null
                        }
                    }
                }
            }

            private fun postResult(loader: CopyUrisTask, list: List<Uri?>?) {
                loader.value = list
            }
        }
    }

    private var copiedUris: CopyUrisTask? = null
}
