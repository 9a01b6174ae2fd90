package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.live.OfflineMapsLiveData
import app.models.OfflineMapOverlay
import app.live.UserMapConfigViewModel
import app.map2.MapConfig
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.OfflineUtils

/**
 * One offline map of the user: its snippet, the map style it was saved with, and removing it from
 * the device or the account or renaming it.
 */
class OfflineMapViewModel(application: Application) : AndroidViewModel(application) {

    enum class ViewState { IDLE, BUSY, DELETED }

    private val oax = OAX(application)
    private val stateData = MutableLiveData(ViewState.IDLE)
    private val snippetData = MutableLiveData<Pair<OtherSnippet, OfflineMapSnippetData>?>()

    val state: LiveData<ViewState> get() = stateData
    val snippet: LiveData<Pair<OtherSnippet, OfflineMapSnippetData>?> get() = snippetData

    /** Setting it publishes the snippet with its offline map data. */
    var selectedSnippet: OtherSnippet? by SnippetObserver(null, this)

    val offlineMapId: String? get() = snippetData.value?.first?.id

    /** The map's entry as the offline maps hold it now: its local region after a download or a removal. */
    private val offlineMaps = OfflineMapsLiveData.getInstance(application)
    private val offlineMapsObserver = Observer<OfflineMapOverlay?> { overlay ->
        val id = offlineMapId ?: return@Observer
        (overlay?.getSnippets()?.firstOrNull { it.id == id } as? OtherSnippet)?.let { selectedSnippet = it }
    }

    init {
        offlineMaps.observeForever(offlineMapsObserver)
    }

    /** The map style the map was saved with, as configured for the user; null while unknown. */
    val mapConfig: MapConfig?
        get() {
            val offlineMap = snippetData.value?.second?.offlineMap ?: return null
            return UserMapConfigViewModel.getInstance(getApplication()).value
                ?.createMapConfig(getApplication(), offlineMap.mapConfig?.name, offlineMap.mapConfig?.style)
        }

    fun selectedSnippetLiveData(): MutableLiveData<Pair<OtherSnippet, OfflineMapSnippetData>?> = snippetData

    /** Reads the offline map snippet; arguments without one are rejected. */
    fun loadArguments(arguments: Bundle?) {
        val snippet = arguments?.let { BundleUtils.getOoiSnippet(it, "ooi_snippet") } as? OtherSnippet
        require(snippet?.data is OfflineMapSnippetData) { "Must not be started without an offline map snippet" }
        selectedSnippet = snippet
    }

    /** A download of this map changed; the snippet is published again so its local state shows. */
    fun updateDownloadState(downloadState: DownloadState) {
        stateData.value = ViewState.IDLE
        selectedSnippet = selectedSnippet
    }

    fun removeFromDevice() {
        val localId = snippetData.value?.second?.localOfflineMapId ?: return
        OfflineUtils.deleteRegionsById(getApplication(), listOf(localId))
        snippetData.value?.let { (snippet, data) ->
            selectedSnippet = snippet.newBuilder().data(data.newBuilder().localOfflineMapId(null).build()).build()
        }
    }

    fun removeFromAccount() {
        val id = offlineMapId ?: return
        snippetData.value?.second?.localOfflineMapId?.let { OfflineUtils.deleteRegionsById(getApplication(), listOf(it)) }
        stateData.value = ViewState.BUSY
        // Deleted in the repository, whose sync deletes it on the server: a delete sent to the server alone was
        // undone by the next sync, which uploaded the map still stored here again.
        RepositoryManager.instance(getApplication()).offlineMaps.deleteByIds(listOf(id)).async {
            RepositoryManager.instance(getApplication()).requestSync(Repository.Type.OFFLINE_MAPS)
            stateData.value = ViewState.DELETED
        }
    }

    fun renameMap(title: String) {
        val (snippet, data) = snippetData.value ?: return
        val offlineMap = data.offlineMap?.newBuilder()?.title(title)?.build() ?: return
        stateData.value = ViewState.BUSY
        // Renamed in the repository, whose sync sends it: a rename sent to the server alone left the stored map's old name.
        RepositoryManager.instance(getApplication()).offlineMaps.update(offlineMap)?.async {
            RepositoryManager.instance(getApplication()).requestSync(Repository.Type.OFFLINE_MAPS)
            selectedSnippet = snippet.newBuilder().title(title).data(data.newBuilder().offlineMap(offlineMap).build()).build()
            stateData.value = ViewState.IDLE
        }
    }

    override fun onCleared() {
        super.onCleared()
        offlineMaps.removeObserver(offlineMapsObserver)
        oax.cancel()
    }
}
