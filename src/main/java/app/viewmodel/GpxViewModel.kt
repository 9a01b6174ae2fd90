/*
 * Starts and caches asynchronous GPX imports and exports, each held as one registered live data
 * that onCleared unregisters. An import is reused only while the same Uri is requested again; a
 * new Uri unregisters the old import and replaces it. An export writes a file under the app's
 * external files directory and publishes the repository's result, or an INVALID_FILE error when no
 * folder can be used.
 */
package app.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import app.live.GpxImportLiveData
import app.shell.ShareTokenCache
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.RoutesRepository
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import java.io.File

class GpxViewModel(application: Application) : AndroidViewModel(application) {

    private var gpxImport: GpxImportLiveData? = null
    private var gpxExport: BroadcastLiveData<RoutesRepository.GPXExport>? = null

    override fun onCleared() {
        super.onCleared()

        gpxImport?.unregister()
        gpxExport?.unregister()
    }

    fun importGpx(uri: Uri): LiveData<ToursRepository.GPXImport> {
        // Uris are compared with equals, so a request for the same Uri returns the running import
        // instead of starting a second one.
        gpxImport
            ?.takeIf { uri == it.getUri() }
            ?.let { return it }

        gpxImport?.unregister()

        val result = GpxImportLiveData(
            getApplication(),
            uri
        )
        result.register()

        gpxImport = result
        return result
    }

    fun exportGpx(
        id: String,
        type: OoiType,
        title: String?
    ): LiveData<RoutesRepository.GPXExport> {
        // Once created, this export is returned for every later call, whatever id, type or title
        // are passed.
        gpxExport?.let { return it }

        val result = GpxExportLiveData(title, this, id, type, getApplication())
        result.register()

        gpxExport = result
        return result
    }

    private fun sanitizeFileName(name: String): String {
        val trimmedName = name.trim()
        // Each run of / : " * ? < > | or dots becomes one underscore, so " My.Tour: A/B " is
        // trimmed and becomes "My_Tour_ A_B".
        val characterFilter = Regex("[/:\"*?<>|.]+")
        return characterFilter.replace(trimmedName, "_")
    }

    private class GpxExportLiveData(
        private val title: String?,
        private val viewModel: GpxViewModel,
        private val id: String, private val type: OoiType, application: Application
    ) :
        BroadcastLiveData<RoutesRepository.GPXExport>(application) {

        override fun refreshData() {
            // getExternalFilesDir returns null when shared storage is unavailable, and that is
            // published as INVALID_FILE with no file.
            val appDir = getApplication().getExternalFilesDir(null)
            if (appDir == null) {
                value = RoutesRepository.GPXExport(null, RoutesRepository.GPXExport.Error.INVALID_FILE)
                return
            }

            val gpxFolder = File(appDir, "GPX")
            // mkdirs is tried only when the folder is missing, and a failed mkdirs ends the export
            // with the same error.
            if (!gpxFolder.exists() && !gpxFolder.mkdirs()) {
                value = RoutesRepository.GPXExport(null, RoutesRepository.GPXExport.Error.INVALID_FILE)
                return
            }

            // A null title falls back to the id, so id abc with no title gives abc.gpx.
            val fileName = "${title?.let(viewModel::sanitizeFileName) ?: id}.gpx"
            val file = File(gpxFolder, fileName)

            // The share token cached for this id is sent with the request, and the callback
            // publishes the repository's result as the new value.
            RepositoryManager.instance(getApplication())
                .routes
                .exportGPXTrack(
                    id,
                    ShareTokenCache.getToken(viewModel.getApplication<Application>(), id),
                    file,
                    type
                )
                .async { value = it }
        }
    }
}
