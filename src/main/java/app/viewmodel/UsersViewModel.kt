/*
 * Loads a list of users by id into a cached, broadcast-driven loader that is unregistered when the
 * view model is cleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.User

class UsersViewModel(application: Application) : AndroidViewModel(application) {

    override fun onCleared() {
        super.onCleared()
        users?.unregister()
    }

    /**
     * Only the first call's ids are used: the loader is created once, and later calls return it
     * whatever ids they pass.
     */
    fun loadUsers(ids: List<String>): LiveData<List<User?>?> =
        users ?: UsersLoader(ids, getApplication<Application>()).also {
            users = it
            it.register()
        }

    class UsersLoader(private val ids: List<String>, application: Application) :
        BroadcastLiveData<List<User?>?>(application, null) {

        /**
         * Loads with the default caching; refresh repeats the load with the UPDATE policy, and
         * both post the list, or null, as the value.
         */
        override fun refreshData() {
            oax.contents().loadUsers(ids).async {
                postUsers(this, it)
            }
        }

        override fun refresh() {
            oax.contents().loadUsers(ids, CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
                .async {
                    postUsersUpdated(this, it)
                }
        }

        companion object {

            private fun postUsers(loader: UsersLoader, users: List<User?>?) {
                loader.value = users
            }

            private fun postUsersUpdated(loader: UsersLoader, users: List<User?>?) {
                loader.value = users
            }
        }
    }

    private var users: UsersLoader? = null
}
