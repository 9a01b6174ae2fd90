/*
 * Runs type-ahead user searches and exposes the matches and a loading flag as read-only LiveData.
 * search passes each non-empty, trimmed query to the requester, with this view model as listener.
 * onUpdate and onError end loading and publish the list, which is empty on error. An empty query
 * cancels the requester and clears both the list and the loading flag.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.search.UserSuggestQuery
import com.zendelix.sdk.objects.search.UserSuggestion
import com.zendelix.sdk.utils.ContinuousRequester
import com.zendelix.sdk.utils.UserTypeAheadRequester

class UserSuggestionViewModel(application: Application) : AndroidViewModel(application),
    ContinuousRequester.Listener<MutableList<UserSuggestion>> {

    private val oax = OAX(application)

    private val userRequester = UserTypeAheadRequester(oax.search())

    private val _users = MutableLiveData<List<UserSuggestion>>()
    val users : LiveData<List<UserSuggestion>> get() = _users

    private val _loading=  MutableLiveData<Boolean>().apply { value = false }
    val loading : LiveData<Boolean> get() = _loading

    override fun onCleared() {
        super.onCleared()
        userRequester.cancel()
    }

    fun search(query: String) {
        if (query.isEmpty()) {
            clearUsers()
            _loading.setValue(false)
            return
        }

        val hasResult = userRequester.query(
                UserSuggestQuery.builder()
                        .query(query.trim())
                        .build(), this
        )

        // A false return from query cancels the requester, empties the list and leaves loading
        // false.
        if (!hasResult) {
            clearUsers()
        }

        _loading.setValue(hasResult)
    }

    override fun onUpdate(update: MutableList<UserSuggestion>) {
        _loading.setValue(false)
        _users.setValue(update)
    }

    override fun onError() {
        _loading.setValue(false)
        _users.setValue(emptyList())
    }

    private fun clearUsers() {
        userRequester.cancel()
        _users.setValue(emptyList())
    }
}
