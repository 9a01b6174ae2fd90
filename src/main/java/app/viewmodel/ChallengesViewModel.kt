/*
 * Gives the UI a live list of challenges related to one snippet. The list is loaded from the
 * challenges repository through a BroadcastLiveData that is registered when it is created and
 * unregistered when the view model is cleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

class ChallengesViewModel(application: Application) : AndroidViewModel(application) {

    private var challenges: BroadcastLiveData<List<OoiDetailed>>? = null

    override fun onCleared() {
        super.onCleared()
        challenges?.unregister()
    }

    /**
     * The live data is built only on the first call, so the snippet passed then is kept for good;
     * later calls return the same instance whatever snippet they pass.
     */
    fun getRelatedChallenges(ooiSnippet: OoiSnippet): LiveData<List<OoiDetailed>> {
        if (challenges == null) {
            challenges = object : BroadcastLiveData<List<OoiDetailed>>(getApplication(), null) {
                private fun loadRelatedChallenges(cachingOptions: CachingOptions? = null) {
                    RepositoryManager.instance(this@ChallengesViewModel.getApplication<Application>()).challenges
                            .findRelatedChallenges(ooiSnippet, cachingOptions)
                            .async { value = it }
                }

                override fun refreshData() {
                    loadRelatedChallenges()
                }

                // Same load as refreshData, but with the UPDATE caching policy instead of null
                // options.
                override fun refresh() {
                    val options = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
                    loadRelatedChallenges(options)
                }
            }.apply { register() }
        }
        return challenges!!
    }
}
