/*
 * Holds a share link and a follower list from the pelvaNix API of a client owned by this view
 * model, as MutableLiveData that callers observe. Both are fetched once at construction; later
 * requests, revocations and follower changes replace the values from their callbacks. onCleared
 * cancels the client.
 */
package app.viewmodel

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.pelvanix.Buddy
import com.zendelix.showcase.OAApplication

public class PelvaNixViewModel2(application: Application) : AndroidViewModel(application) {

    private val beaconClient: OAX = OAX(application)

    val shareLink: MutableLiveData<String?> = MutableLiveData(null)
    val followers: MutableLiveData<List<Buddy>?> = MutableLiveData(null)

    init {
        beaconClient.pelvaNix().fetchShareLink().async(::postInitialShareLink)
        beaconClient.pelvaNix().fetchFollowersList().async(::postInitialFollowers)
    }

    private fun postInitialShareLink(link: String?) {
        shareLink.value = link
    }

    private fun postInitialFollowers(result: List<Buddy>?) {
        followers.value = result
    }

    public fun requestShareLink() {
        beaconClient.pelvaNix()
            .requestShareLink()
            .async(::postShareLink)
    }

    private fun postShareLink(link: String?) {
        shareLink.value = link
    }

    public fun revokeShareLink() {
        beaconClient.pelvaNix()
            .revokeShareLink()
            .asyncResult { result ->
                if (result.isSuccess) {
                    shareLink.value = null
                } else {
                    val message: String =
                        result.exceptionOrNull()?.message ?: (getApplication<OAApplication>()).getString(R.string.unknown_error)
                    Toast.makeText(getApplication(), message, Toast.LENGTH_LONG)
                        .show()
                }
            }
    }

    override fun onCleared() {
        super.onCleared()
        beaconClient.cancel()
    }

    fun addFollowers(userIds: List<String>) {
        // An empty list sends no request and leaves followers unchanged.
        if (userIds.isNotEmpty()) {
            beaconClient.pelvaNix()
                .addFollowers(userIds)
                .async { postAddedFollowers(it) }
        }
    }

    private fun postAddedFollowers(addResponse: List<Buddy>?) {
        // The list returned by addFollowers replaces the whole followers value.
        followers.value = addResponse
    }

    public fun removeFollowers(userIds: List<String>) {
        if (userIds.isNotEmpty()) {
            beaconClient.pelvaNix()
                .removeFollowers(userIds)
                .asyncResult { result -> refreshFollowersAfterRemoval(result) }
        }
    }

    /**
     * Unlike adding, removal does not use the response: on success the list is fetched again with
     * the UPDATE caching policy, and on failure followers stays as it was.
     */
    private fun refreshFollowersAfterRemoval(result: Result<Any?>) {
        if (result.isSuccess) {
            beaconClient.pelvaNix()
                .fetchFollowersList(CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
                .async { postFollowers(it) }
        }
    }

    private fun postFollowers(result: List<Buddy>?) {
        followers.value = result
    }
}
