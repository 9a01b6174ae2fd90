package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.objects.ooi.verbose.Challenge

class ChallengeViewModel(application: Application) : AndroidViewModel(application) {

    private val challenges = mutableListOf<BroadcastLiveData<Challenge>>()

    override fun onCleared() {
        super.onCleared()

        challenges.forEach { it.unregister() }
        challenges.clear()
    }

    /**
     * A new source is created and registered on each call; every source is unregistered only when
     * the view model is cleared, so the caller should keep the returned LiveData instead of
     * calling again.
     */
    fun getChallenge(id: String): LiveData<Challenge> {
        val liveData = ChallengeLiveData(id, getApplication())
        challenges.add(liveData)
        liveData.register()

        return liveData
    }

    private class ChallengeLiveData(
        private val id: String,
        application: Application
    ) : BroadcastLiveData<Challenge>(application) {

        override fun refreshData() {
            oax.contents().loadChallenge(id).async {
                setValue(it)
            }
        }
    }
}
