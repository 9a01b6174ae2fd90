/*
 * Supplies a user as live data. For the local default id it uses the shared profile loader; for
 * any other id it uses a composite that wraps an object-detail source. The first call fixes the
 * source, and later calls return it whatever id they pass. refreshUser and cancelLoad act on that
 * source and, when it is a composite, also on its inner sources.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import app.live.CompositeLiveData
import app.live.OoiDetailLiveData
import app.live.UserProfileLoader
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User

class UserProfileViewModel(application: Application) : AndroidViewModel(application) {

    private var userSource: BroadcastLiveData<User>? = null

    override fun onCleared() {
        super.onCleared()

        userSource?.unregister()
    }

    fun loadUser(id: String): LiveData<User> {
        return userSource ?: if (id == UserProfileRepository.userProfileDefaultLocalId()) {
            UserProfileLoader.getInstance(getApplication()).apply {
                register()
                userSource = this
            }
        } else {
            val detailesData = OoiDetailLiveData(getApplication(), id, OoiType.USER)

            CompositeLiveData<User>(getApplication()).apply {
                // A detail that is not a User sets the value to null.
                addSource(detailesData) { data: OoiDetailed? ->
                    value = data as? User
                }
                register()
                userSource = this
            }
        }
    }

    fun refreshUser() {
        userSource?.refreshData()
        (userSource as? CompositeLiveData<User>)?.refreshSources()
    }

    fun cancelLoad() {
        userSource?.oax()?.cancel()
        (userSource as? CompositeLiveData<User>)?.reloadSources()
    }
}
