/*
 * Turns a document, given either as a repository document or as a URI, into a PDF file in the app
 * cache and exposes that file as live data. Both sources follow the same chain. They get an input
 * stream, write it to a new file inside a blocking request through blockForFile, and then post the
 * file as their value. Only one source is kept: whichever load method runs first creates it, and
 * later calls to either method return it whatever arguments they pass.
 */
package app.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.utils.extensions.ensureHttpUrl
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import okhttp3.Request

class DocumentViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Shared by both load methods. It is set on the first load and is not reset by this class.
     */
    var documentFile: BroadcastLiveData<File>? = null

    fun loadDocument2(document: Document): LiveData<File> {
        return documentFile ?: DocumentFileLiveData(document, getApplication()).also {
            it.register()
            documentFile = it
        }
    }

    fun loadFromUri(uri: Uri): LiveData<File> {
        return documentFile ?: UriDocumentData(uri, this, getApplication()).also {
            it.register()
            documentFile = it
        }
    }

    private class UriDocumentData(
        private val uri: Uri,
        private val viewModel: DocumentViewModel,
        application: Application,
    ) : BroadcastLiveData<File>(application) {

        override fun refreshData() {
            oax.util().inputStream(Request.Builder().url(uri.toString().ensureHttpUrl()).build()).chain { documentInputStream ->
                viewModel.blockForFile(oax, documentInputStream)
            }.async { value = it }
        }
    }

    /**
     * Wraps the file write in a blocking request, so it can be chained after the stream request;
     * the result of writeDocumentFile becomes the request's result.
     */
    private fun blockForFile(oax: OAX, documentInputStream: InputStream): BaseRequest<File> {
        return oax.util().block {
            getApplication<Application>().writeDocumentFile(documentInputStream)
        }
    }

    private inner class DocumentFileLiveData(
        private val document: Document,
        application: Application,
    ) : BroadcastLiveData<File>(application) {

        override fun refreshData() {
            RepositoryManager.instance(this@DocumentViewModel.getApplication<Application>()).run {
                val document = document

                // A stored copy from the repository is preferred. chainOptional hands a missing
                // copy on as null, and documentRequest then falls back to the document's URL.
                loadDocument(document.id).chainOptional { documentInputStream ->
                    documentRequest(document, documentInputStream)
                }.chain { documentInputStream ->
                    blockForFile(
                        oax,
                        documentInputStream
                    )
                }.async { value = it }
            }
        }

        // Without a stored copy the document is fetched from its URL
        private fun documentRequest(
            document: Document,
            documentInputStream: InputStream?
        ): BaseRequest<InputStream> {
            return if (documentInputStream != null) {
                RequestFactory.createResultRequest(documentInputStream)
            } else {
                // A document with neither a stored copy nor a URL yields a failed request that
                // carries an IllegalArgumentException.
                document.url?.let {
                    oax.util().inputStream(Request.Builder().url(it.ensureHttpUrl()).build())
                } ?: RequestFactory.createResultRequest(IllegalArgumentException("Document.url must not be null"))
            }
        }
    }

    override fun onCleared() {
        super.onCleared()

        documentFile?.unregister()
    }

    private companion object {
        /**
         * On IOException the stack trace is printed and null is returned, so the caller gets no
         * file rather than an exception.
         */
        private fun Application.writeDocumentFile(documentInputStream: InputStream): File? {
            return try {
                // Every load is written to its own path, so concurrent loads do not share a file.
                val documentsCacheDir = File(cacheDir, "documents")
                val documentFile = File(documentsCacheDir, "Document-${UUID.randomUUID()}.pdf")
                StreamUtils.writeStreamToFile(documentInputStream, documentFile)
                documentFile
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }
    }
}
