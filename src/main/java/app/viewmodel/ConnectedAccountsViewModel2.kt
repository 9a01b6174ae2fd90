/*
 * Exposes a user profile and the list of connected accounts as LiveData. The profile comes from
 * the UserProfileLoader returned by getInstance, and the accounts come from a
 * ConnectedAccountsLoader owned by this view model; each is registered on first request and kept
 * in a field. refreshAccounts reloads both, updateUser passes a changed user to the profile
 * loader, and onCleared saves any pending profile change before unregistering.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import app.live.UserProfileLoader
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.ConnectedAccount
import com.zendelix.sdk.objects.ooi.verbose.User

public class ConnectedAccountsViewModel2(application: Application) : AndroidViewModel(application) {
    private var profileSource: UserProfileLoader? = null
    private var accountsSource: BroadcastLiveData<List<ConnectedAccount>?>? = null

    override fun onCleared() {
        super.onCleared()
        // A profile change still pending when the view model is cleared is saved here, before
        // unregister runs.
        if (profileSource?.isPending == true) {
            profileSource?.save()
        }
        profileSource?.unregister()
        accountsSource?.unregister()
    }

    fun refreshAccounts() {
        profileSource?.refreshData()
        accountsSource?.refreshData()
    }

    fun updateUser(updatedData: User) {
        profileSource?.saveAndSet(updatedData)
    }

    fun getProfile(): LiveData<User?> {
        return profileSource ?: (UserProfileLoader.getInstance(getApplication()) as UserProfileLoader)
            .also {
                it.register()
                profileSource = it
            }
    }

    fun getAccounts(): LiveData<List<ConnectedAccount>?> {
        return accountsSource ?: ConnectedAccountsLoader(getApplication()).also {
            accountsSource = it
            it.register()
        }
    }

    internal class ConnectedAccountsLoader(application: Application) : BroadcastLiveData<List<ConnectedAccount>?>(application) {

        /**
         * refreshData and refresh both run the same fetch, so either trigger reloads the accounts.
         */
        override fun refreshData() {
            fetchAccounts()
        }

        override fun refresh() {
            fetchAccounts()
        }

        fun fetchAccounts() {
            oax.communityX()
                .synchronization()
                .loadConnectedAccounts(CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
                .async { postAccounts(it) }
        }

        private fun postAccounts(result: List<ConnectedAccount>?) {
            value = result
        }
    }
}
