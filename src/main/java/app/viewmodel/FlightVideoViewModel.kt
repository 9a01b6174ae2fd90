package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.live.OoiDetailLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.MediaValue
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.project.FlightWelveFenResponse

/**
 * The 3D flight video order: the chosen music and options, the ooi it is made of, publishing that
 * ooi first when it is private, and the answer of the video request.
 */
class FlightVideoViewModel(application: Application) : AndroidViewModel(application) {

    enum class PublishStatus { SUCCESS, ERROR }

    private val oax = OAX(application)
    private val selectedMusic = MutableLiveData<Pair<String, String>>()
    private val responses = MutableLiveData<List<FlightWelveFenResponse>?>()
    private val publishStatus = MutableLiveData<PublishStatus?>()
    private var musicSource: FlightVideoAudiosLiveData? = null
    private var ooiSource: OoiDetailLiveData? = null
    var oneMinuteVideo = false
        private set
    var publishToYoutube = false
        private set

    /** The chosen music as (title, name). */
    fun getSelectedMusic(): LiveData<Pair<String, String>> = selectedMusic

    fun selectMusic(title: String, name: String) {
        selectedMusic.value = title to name
    }

    fun setOneMinuteVideo(oneMinute: Boolean) {
        oneMinuteVideo = oneMinute
    }

    fun setPublishToYoutube(publish: Boolean) {
        publishToYoutube = publish
    }

    fun musicList(): LiveData<List<MediaValue>?> = musicSource ?: FlightVideoAudiosLiveData(getApplication()).also {
        it.register()
        musicSource = it
    }

    fun reload() {
        musicSource?.refreshData()
    }

    fun loadOoi(id: String, type: OoiType?): LiveData<OoiDetailed> {
        ooiSource?.takeIf { it.id == id }?.let { return it }
        ooiSource?.unregister()
        return OoiDetailLiveData(getApplication(), id, type).also {
            it.register()
            ooiSource = it
        }
    }

    /** Orders the video; pro plus users may download it directly. The answer arrives in [getFlightVideoResponses]. */
    fun createFlightVideo(ooiId: String, ooiType: String, music: String?, oneMinute: Boolean, publishYoutube: Boolean, isProPlus: Boolean) {
        oax.projectX().requestFlightWelveFen(ooiId, ooiType, music ?: "", oneMinute, publishYoutube, isProPlus)
            .async { responses.value = it ?: emptyList() }
    }

    fun getFlightVideoResponses(): LiveData<List<FlightWelveFenResponse>?> = responses

    fun clearFlightVideoResponses() {
        responses.value = null
    }

    /** Publishes the loaded tour or track, which a video needs. */
    fun publishOoi() {
        val context = getApplication<Application>()
        when (val ooi = ooiSource?.value) {
            is Tour -> ToursRepository.concreteRepositoryById(context, ooi.id)
                ?.tryUpdate(ooi.newBuilder().meta(ooi.meta.newBuilder().workflow(Meta.WorkflowState.PUBLISHED).build()).build())
                ?.async { onPublished(it != null, Repository.Type.ROUTES) }
                ?: run { publishStatus.value = PublishStatus.ERROR }
            is Track -> RepositoryManager.instance(context).tracks
                .tryUpdate(ooi.newBuilder().meta(ooi.meta.newBuilder().workflow(Meta.WorkflowState.PUBLISHED).build()).build())
                .async { onPublished(it != null, Repository.Type.TRACKS) }
            else -> publishStatus.value = PublishStatus.ERROR
        }
    }

    private fun onPublished(success: Boolean, type: Repository.Type) {
        if (success) RepositoryManager.instance(getApplication()).requestSync(type)
        publishStatus.value = if (success) PublishStatus.SUCCESS else PublishStatus.ERROR
    }

    fun getPublishStatus(): LiveData<PublishStatus?> = publishStatus

    fun clearPublishStatus() {
        publishStatus.value = null
    }

    /**
     * Forgets the switches and answers, as when the screen is left. The chosen music stays: the screen's observer takes only
     * a chosen pair, and the screen is also left (removed) while the music list replaces it.
     */
    fun reset() {
        responses.value = null
        publishStatus.value = null
        oneMinuteVideo = false
        publishToYoutube = false
    }

    override fun onCleared() {
        super.onCleared()
        oax.cancel()
        musicSource?.unregister()
        ooiSource?.unregister()
    }
}
