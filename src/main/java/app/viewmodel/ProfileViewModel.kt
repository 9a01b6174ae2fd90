/*
 * Supplies profile screen data as LiveData: the current user, sync status, recommendations and a
 * single object detail. Each source except sync status is created on first request, registered
 * once and kept in a field, so later calls reuse it.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import app.live.OfflineMapsLiveData
import app.live.OoiDetailLiveData
import app.live.UserProfileLoader
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.workmanager.sync.SyncManager
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private var userSource: UserProfileLoader? = null
    private var mediator: OfflineMapsLiveData? = null
    private var ooiSource: OoiDetailLiveData? = null
    private var forYouSource: BroadcastLiveData<ForYouAnswer>? = null

    override fun onCleared() {
        super.onCleared()
        userSource?.unregister()
        mediator?.unregister()
        forYouSource?.unregister()
    }

    /**
     * The loader comes from a shared getInstance call and is cast to UserProfileLoader; it is
     * registered only the first time.
     */
    fun getUser(): LiveData<User?> {
        return userSource ?: ((UserProfileLoader.getInstance(getApplication<Application>()) as UserProfileLoader)
            .also { it.register() }
            .also { userSource = it })
    }

    /**
     * Not cached: each read asks SyncManager for its status LiveData again.
     */
    val syncStatus: LiveData<SyncStatus?>
        get() = SyncManager.getInstance(getApplication<Application>()).syncStatusLiveData

    fun getForYou(): LiveData<ForYouAnswer> {
        // Recommendations reload on user profile updates for any id and on either sync manager
        // reset action.
        return forYouSource ?: ForYouLiveData(
            getApplication<Application>(),
            arrayOf(
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.USER_PROFILE, "*"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET")
            )
        ).also { forYouSource = it }.also { it.register() }
    }

    /**
     * Only one detail source is kept: the same id returns it, e.g. getOoi("a") twice gives one
     * instance, while a later getOoi("b") unregisters the "a" source before registering and
     * storing the new one.
     */
    fun getOoi(id: String): LiveData<OoiDetailed?> {
        return ooiSource?.takeIf { it.id == id } ?: OoiDetailLiveData(getApplication<Application>(), id)
            .also { ooiSource?.unregister() }
            .also { it.register() }
            .also { ooiSource = it }
    }

    fun clearOoiSource() {
        ooiSource?.unregister()
        ooiSource = null
    }

    private class ForYouLiveData(application: Application, filters: Array<IntentFilter>?) : BroadcastLiveData<ForYouAnswer>(application, filters) {

        override fun refreshData() {
            oax().community()
                .recommendations()
                .loadRecommendedForYou()
                .async { value = it }
        }
    }
}
