/*
 * Loads the list of responsible users from the CMS community addon and exposes it as snippets
 * through a lazily created, registered ResponsiblesLoader; refresh reloads it and onCleared
 * unregisters it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.User

public class UserResponsiblesViewModel(application: Application) : AndroidViewModel(application) {

    private var responsibles: BroadcastLiveData<List<UserSnippet>?>? = null

    override fun onCleared() {
        super.onCleared()
        responsibles?.unregister()
    }

    fun refresh() {
        responsibles?.refreshData()
    }

    fun getResponsibles(): LiveData<List<UserSnippet>?> {
        return responsibles ?: ResponsiblesLoader(getApplication()).also {
            responsibles = it
            it.register()
        }
    }

    internal class ResponsiblesLoader(application: Application) : BroadcastLiveData<List<UserSnippet>?>(application) {

        override fun refreshData() {
            oax.cms()
                .communityAddon()
                .fetchResponsibles()
                .async {
                    postResponsibles(it)
                }
        }

        private fun postResponsibles(users: List<User>?) {
            // Users whose asSnippet returns null are dropped; a null result from the API posts
            // null rather than an empty list.
            val snippets = users?.mapNotNull { it.asSnippet() }

            value = snippets
        }
    }
}
