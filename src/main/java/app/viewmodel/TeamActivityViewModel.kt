/*
 * Serves three loaders: cached activity durations, a related tour's details and a tour. Each is
 * created and registered on first request. The related-tour and tour loaders are replaced when a
 * different id is asked for. Two selections, the chosen duration and time, are held in
 * MutableLiveData that callers read through read-only LiveData. onCleared unregisters all three
 * loaders.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.live.BroadcastLiveData
import app.live.OoiDetailLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.TeamActivityDuration
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour

class TeamActivityViewModel(application: Application) : AndroidViewModel(application) {

  class DurationsLoader(application: Application) :
    BroadcastLiveData<List<TeamActivityDuration>>(application, null) {

    override fun refreshData() {
      // maxStale is 24 * 3600 = 86400, so cached durations up to that age are accepted.
      val options = CachingOptions.builder().maxStale(24 * 3600).build()
      oax.platformData().loadTeamActivityDurations(options).async { durations ->
        postDurations(durations)
      }
    }

    private fun postDurations(durations: List<TeamActivityDuration>?) {
      value = durations
    }

  }

  class TourLoader(private val tourId: String, application: Application) :
    BroadcastLiveData<Tour>(application) {

    override fun refreshData() {
      oax.contents().loadTour(tourId).async { tour ->
        postTour(tour)
      }
    }

    override fun refresh() {
      // Unlike refreshData, this loads with the UPDATE policy and a maxStale of -1, then publishes
      // the result the same way.
      val cachingOptions = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(-1).build()
      oax.contents().loadTour(tourId, cachingOptions).async { tour ->
        postRefreshedTour(tour)
      }
    }

    private fun postTour(tour: Tour?) {
      value = tour
    }

    private fun postRefreshedTour(tour: Tour?) {
      value = tour
    }

  }

  private var durationsLoader: BroadcastLiveData<List<TeamActivityDuration>>? = null
  private var relatedTourLoader: OoiDetailLiveData? = null
  private var tourLoader: BroadcastLiveData<Tour>? = null

  public override fun onCleared() {
    super.onCleared()
    durationsLoader?.unregister()
    tourLoader?.unregister()
    relatedTourLoader?.unregister()
  }

  fun getDurations(): LiveData<List<TeamActivityDuration>> {
    durationsLoader?.let { return it }

    return DurationsLoader(getApplication()).also {
      durationsLoader = it
      it.register()
    }
  }

  fun getRelatedTour(relatedTourId: String): LiveData<OoiDetailed> {
    relatedTourLoader?.let {
      // Reused only when the id matches; otherwise the old loader is unregistered before the new
      // one takes its place.
      if (it.id == relatedTourId) {
        return it
      }
    }

    relatedTourLoader?.unregister()

    return OoiDetailLiveData(getApplication(), relatedTourId).also {
      it.register()
      relatedTourLoader = it
    }
  }

  private val selectedDurationData = MutableLiveData<Pair<String, String>>()

  /**
   * The pair is (display name, name), in the order passed to selectDuration.
   */
  val selectedDuration: LiveData<Pair<String, String>>
    get() = selectedDurationData

  fun selectDuration(durationDisplayName: String, durationName: String) {
    selectedDurationData.value = Pair(durationDisplayName, durationName)
  }

  private val selectedTimeData = MutableLiveData<Long?>()

  val selectedTime: LiveData<Long?>
    get() = selectedTimeData

  fun selectTime(time: Long?) {
    selectedTimeData.value = time
  }

  fun getTour(tourId: String): BroadcastLiveData<Tour> {
    tourLoader?.let {
      // Matches on the loaded tour's id. A loader whose tour has not arrived yet has a null value,
      // so a repeat call before loading finishes builds a new loader.
      if (it.value?.id == tourId) {
        // Re-use the loader.
        return it
      }
    }

    tourLoader?.unregister()

    return TourLoader(tourId, getApplication()).also { loader ->
      tourLoader = loader
      loader.register()
    }
  }

  fun refresh() {
    // Only the durations and related-tour loaders reload here; the tour loader is left as it is.
    durationsLoader?.refreshData()
    relatedTourLoader?.refreshData()
  }

}
