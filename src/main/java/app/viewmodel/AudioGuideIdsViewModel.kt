/*
 * Turns device location updates into a list of audio guide ids for the area around the user. The
 * audioGuideIds getter builds one CompositeLiveData on first access, feeds it from the shared
 * AdaptiveLocationLiveData instance, and caches it. Each location then goes through onLocation,
 * which either publishes a result at once or queries the map API through the view model's OAX
 * object and publishes through postIds. onCleared cancels that OAX object and unregisters the
 * cached data.
 */
package app.viewmodel

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.geo.ProjectRegionChecker
import app.location.AdaptiveLocationLiveData
import app.live.CompositeLiveData
import app.extensions.toApiLocation
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.BoundingBox

class AudioGuideIdsViewModel(application: Application) : AndroidViewModel(application) {

    override fun onCleared() {
        super.onCleared()
        oax.cancel()
        audioGuideIdsData?.unregister()
    }

    val audioGuideIds: LiveData<List<String>?>
        get() {
            // Returns the cached instance when there is one, so every caller observes the same
            // data and only one location source is ever added.
            return audioGuideIdsData ?: CompositeLiveData<List<String>?>(getApplication<Application>()).also { liveData ->
                liveData.addSource(AdaptiveLocationLiveData.getInstance(getApplication<Application>())) { location ->
                    AudioGuideIdsViewModel.onLocation(liveData, this, location)
                }
                this.audioGuideIdsData = liveData
                liveData.register()
            }
        }

    private var audioGuideIdsData: CompositeLiveData<List<String>?>? = null
    private val oax = OAX(application)

    companion object {
        private fun onLocation(
            liveData: CompositeLiveData<List<String>?>,
            viewModel: AudioGuideIdsViewModel,
            location: Location?
        ) {
            // A missing location clears the ids to null, while an out-of-region location below
            // gives an empty list, so observers can tell the two cases apart.
            if (location == null) {
                liveData.value = null
                return
            }

            if (ProjectRegionChecker.isOutsideRegion(viewModel.getApplication<Application>(), location.toApiLocation())) {
                liveData.value = emptyList()
                return
            }

            BoundingBox
                .builder()
                .points(listOf(location.toApiLocation()))
                .padding(5000L)
                .build()
                .let {
                    viewModel.oax.map().loadAudioGuideIds(MapQuery.builder().boundingBox(it).build()).async { response ->
                        AudioGuideIdsViewModel.postIds(liveData, response)
                    }
                }
        }

        private fun postIds(liveData: CompositeLiveData<List<String>?>, response: IdListResponse?) {
            liveData.value = response?.ids
        }
    }
}
