/*
 * Keeps at most one registered loader per kind. Each getter unregisters the loader it replaces,
 * and onCleared unregisters all of them. The detail and content reach loaders are reused while the
 * id matches, the area and webcam loaders are replaced on every call, and the status is built once
 * by mapping the accounts list.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import app.live.OoiDetailLiveData
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.contentreach.ContentReachReport
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Backs a detail page and its sub-pages: the loaded ooi, its protected areas and whether the
 * user has a connected account that routes can be sent to.
 */
class ConnectedAccountsViewModel(application: Application) : AndroidViewModel(application) {

    enum class Status { UNKNOWN, HIDE, SHOW }

    private var detailSource: OoiDetailLiveData? = null
    private var areaSource: RelatedAreaLoader? = null
    private var accountsSource: ConnectedAccountsViewModel2.ConnectedAccountsLoader? = null
    private var status: LiveData<Status>? = null
    private var reachSource: ContentReachLoader? = null
    private var webcamSource: WebcamSnippetLoader? = null

    /** The same live data is returned while the id stays the same. */
    fun loadOoiDetailed(id: String, type: OoiType?, shareToken: String?): LiveData<OoiDetailed> {
        // Only the id is compared, so a call with the same id but another type or share token
        // returns the existing data.
        detailSource?.takeIf { it.id == id }?.let { return it }
        // The replaced loader is unregistered first, so it stops delivering to earlier observers.
        detailSource?.unregister()
        return OoiDetailLiveData(getApplication(), id, type, shareToken).also {
            it.register()
            detailSource = it
        }
    }

    fun refresh() {
        detailSource?.refreshData()
    }

    /** The same live data is returned while the id stays the same. */
    fun loadContentReachReport(id: String): LiveData<ContentReachReport> {
        reachSource?.takeIf { it.id == id }?.let { return it }
        reachSource?.unregister()
        return ContentReachLoader(id, getApplication()).also {
            it.register()
            reachSource = it
        }
    }

    fun reload() {
        // refresh asks only the detail loader for fresh data, while reload reloads both the detail
        // and the content reach loaders.
        detailSource?.reload()
        reachSource?.reload()
    }

    fun getProtectedAreas(snippet: OoiSnippet): LiveData<List<OoiSnippet>> {
        // No reuse check is made: every call registers a new loader even for the same snippet, and
        // the LiveData returned earlier stops updating.
        areaSource?.unregister()
        return RelatedAreaLoader(snippet, getApplication()).also {
            it.register()
            areaSource = it
        }
    }

    fun getWebcams(box: BoundingBox): LiveData<List<OoiSnippet>?> {
        webcamSource?.unregister()
        return WebcamSnippetLoader(box, getApplication()).also {
            it.register()
            webcamSource = it
        }
    }

    /**
     * Built once and cached in status, so the accounts loader is registered only on the first
     * call. For example, one disconnected and one connected account give SHOW, an empty list gives
     * HIDE, and a null list (not yet known) gives UNKNOWN.
     */
    fun getStatus(): LiveData<Status> = status ?: ConnectedAccountsViewModel2.ConnectedAccountsLoader(getApplication())
        .also {
            it.register()
            accountsSource = it
        }
        .map { accounts ->
            when {
                accounts == null -> Status.UNKNOWN
                accounts.any { it.isConnected } -> Status.SHOW
                else -> Status.HIDE
            }
        }
        .also { status = it }

    /**
     * The mapped status needs no release of its own; unregistering its accounts source is enough.
     */
    override fun onCleared() {
        super.onCleared()
        detailSource?.unregister()
        areaSource?.unregister()
        accountsSource?.unregister()
        reachSource?.unregister()
        webcamSource?.unregister()
    }
}
