package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.community.ForYouAnswer

/**
 * A ViewModel class for retrieving "for you" recommendations.
 *
 * Instances of this class hold the data without knowing any UI details,
 * in that sense part of the MVVM (Model-View-ViewModel) architecture pattern.
 *
 * The LiveData holding the recommendations will only be initialized if requested,
 * then persist until the ViewModel is cleared.
 */
class ForYouViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The recommendations are reloaded when the sources named by these intent filters broadcast: a
     * user profile update or a sync manager reset.
     */
    class ForYouSource(application: Application, intentFilters: Array<IntentFilter>) :
        BroadcastLiveData<ForYouAnswer>(application, intentFilters = intentFilters) {
        override fun refreshData() {
            oax()
                .community()
                .recommendations()
                .loadRecommendedForYou()
                .async { applyRecommendations(it) }
        }

        private fun applyRecommendations(forYouAnswer: ForYouAnswer) {
            value = forYouAnswer
        }
    }

    private var forYouSource: BroadcastLiveData<ForYouAnswer>? = null

    override fun onCleared() {
        super.onCleared()
        forYouSource?.unregister()
    }

    /**
     * Returns the recommendations, creating the source on first use.
     */
    fun observeForYou(): LiveData<ForYouAnswer> {
        // Created on first use and reused; the source stays registered until onCleared.
        forYouSource?.let { return it }

        // The user profile filter uses "*" as its id, so updates to any profile trigger a reload.
        val forYouWrapper = ForYouSource(
            getApplication(),
            intentFilters = arrayOf(
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.USER_PROFILE, "*"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET")
            )
        )

        forYouSource = forYouWrapper
        forYouWrapper.register()
        return forYouWrapper
    }

    /**
     * Loads the recommendations again.
     */
    fun refreshForYou() {
        // Does nothing before observeForYou has created the source.
        forYouSource?.refreshData()
    }
}
