/*
 * Runs type-ahead user suggestion searches and exposes the results and a loading flag as LiveData.
 * search sends each non-empty, trimmed query to the requester and registers this view model as its
 * listener. onUpdate and onError write into the private suggestions LiveData. observeSuggestions
 * wraps that LiveData in a registered composite, which resets loading whenever a non-null result
 * arrives. An empty query, or a false return from the requester, cancels the requester and empties
 * the list. The requester and the wrapper are released in onCleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.live.BroadcastLiveData
import app.live.CompositeLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.search.UserSuggestQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.ContinuousRequester
import com.zendelix.sdk.utils.FollowingSuggestionTypeAheadRequester

class FollowingSuggestionViewModel(application: Application) : AndroidViewModel(application),
    ContinuousRequester.Listener<List<OoiSnippet>> {

    private val oax = OAX(application)

    private val followingRequester = FollowingSuggestionTypeAheadRequester(oax.search())

    private val suggestions = MutableLiveData<List<OoiSnippet>>()
    /**
     * Starts at false. search sets it to the requester's return value, and the composite from
     * observeSuggestions sets it back to false on each non-null result.
     */
    val loading: MutableLiveData<Boolean> =  MutableLiveData<Boolean>().apply { value = false }

    private var suggestionsSource: BroadcastLiveData<List<OoiSnippet>>? = null

    override fun onCleared() {
        super.onCleared()
        followingRequester.cancel()
        suggestionsSource?.unregister()
    }

    fun search(query: String) {
        if (query.isEmpty()) {
            clearSuggestions()
            return
        }

        // The Boolean return decides both whether the list is cleared below and the new loading
        // value.
        val hasResult = followingRequester.query(
                UserSuggestQuery.builder()
                        .query(query.trim())
                        .count(20)
                        .build(), this
        )

        if (!hasResult) {
            clearSuggestions()
        }

        loading.value = hasResult
    }

    override fun onUpdate(update: List<OoiSnippet>) {
        suggestions.value = update
    }

    override fun onError() {
        suggestions.value = emptyList()
    }

    private fun clearSuggestions() {
        followingRequester.cancel()
        suggestions.value = emptyList()
    }

    /**
     * Builds the wrapper once and returns the same instance on later calls. It is registered here
     * and unregistered in onCleared.
     */
    fun observeSuggestions(): LiveData<List<OoiSnippet>> {
        // Wrap the suggestions so the loading state is reset once results arrive
        suggestionsSource?.let { return it }

        val suggestionsWrapper =
                CompositeLiveData<List<OoiSnippet>>(getApplication()).apply {
                    addSource(suggestions) { result ->
                        when {
                            // A null value is skipped, so loading keeps its current value.
                            result == null -> { }
                            result.isNotEmpty() -> {
                                value = result
                                loading.value = false
                            }
                            else -> {
                                value = emptyList()
                                loading.value = false
                            }
                        }
                    }
                }

        suggestionsSource = suggestionsWrapper
        suggestionsWrapper.register()

        return suggestionsWrapper
    }
}
