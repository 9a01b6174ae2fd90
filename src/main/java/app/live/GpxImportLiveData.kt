/*
 * Imports a GPX track from the given URI through the routes repository and publishes the resulting
 * import as this LiveData's value once the asynchronous call returns; persistImport is passed
 * straight through to the import.
 */
package app.live

import android.app.Application
import android.net.Uri
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.ToursRepository

class GpxImportLiveData(
    application: Application,
    private val uri: Uri,
    private val persistImport: Boolean = true
) : BroadcastLiveData<ToursRepository.GPXImport>(application) {

    override fun refreshData() {
        RepositoryManager.instance(application).routes.importGPXTrack(uri, persistImport).async { gpxImport ->
            value = gpxImport
        }
    }

    fun getUri(): Uri {
        return uri
    }
}
