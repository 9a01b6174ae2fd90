/*
 * Holds one LiveData of UiState, which pairs a BasketsState with the last payload, so observers
 * keep seeing the previous user and lists during loading, bookmarking and errors. reloadBaskets
 * loads the first page of list snippets inside the user profile callback. bookmark either adds the
 * items to an existing list or creates a list first and then adds them. The payload field changes
 * only after a successful load. The BOOKMARKED state carries a separate payload that also holds
 * the resulting basket.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.observeForeverOnce
import app.live.UserProfileLoader
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * The user's lists for the bookmark sheet: loads them with the user, and adds items to a list or
 * to a new list of a given name.
 */
class BasketsViewModel(application: Application) : AndroidViewModel(application) {

    enum class BasketsState { LOADING_BASKETS, LOADED_BASKETS, BOOKMARKING, BOOKMARKED, ERROR }

    class BasketsPayload(val user: User?, val basketSnippets: List<BasketSnippet>?, val basket: Basket? = null)

    private val state = MutableLiveData<UiState<BasketsState, BasketsPayload>>()
    private var payload: BasketsPayload? = null

    private val repository: BasketsRepository get() = RepositoryManager.instance(getApplication()).baskets

    /** Loads the lists once; later calls return the same state. */
    fun loadBaskets(): LiveData<UiState<BasketsState, BasketsPayload>> {
        // The value is null only before the first reload, so a later ERROR state is returned as it
        // is; call reloadBaskets to retry.
        if (state.value == null) reloadBaskets()
        return state
    }

    fun reloadBaskets(): LiveData<UiState<BasketsState, BasketsPayload>> {
        // LOADING carries the previous payload, which is null on the first load.
        state.value = UiState.create(BasketsState.LOADING_BASKETS, payload)
        UserProfileLoader.getInstance(getApplication()).observeForeverOnce { user ->
            repository.loadBasketSnippets(BasketsRepositoryQuery.builder().build()).pager(PAGE_SIZE).next()?.async { baskets ->
                if (baskets == null) {
                    // A null page result is reported as ERROR. When the pager has no next request,
                    // the elvis branch below also reports ERROR. In both cases the old payload is
                    // kept.
                    state.value = UiState.create(BasketsState.ERROR, payload)
                } else {
                    // filterNotNull drops null entries, and the basket field stays null until a
                    // bookmark succeeds.
                    payload = BasketsPayload(user, baskets.filterNotNull())
                    state.value = UiState.create(BasketsState.LOADED_BASKETS, payload)
                }
            } ?: run { state.value = UiState.create(BasketsState.ERROR, payload) }
        }
        return state
    }

    /** Adds [ooiIds] to the list [basketId], or to a new list called [basketName] when no id is given. */
    fun bookmark(basketId: String?, basketName: String?, ooiIds: Set<String>) {
        state.value = UiState.create(BasketsState.BOOKMARKING, payload)
        // Made into an array so addItems can spread it into the vararg call.
        val ids = ooiIds.toTypedArray()
        if (basketId != null) {
            addItems(basketId, ids)
            return
        }
        // With no id, a list is built whose bundle holds only the title; the items are added only
        // after the created list returns its id.
        val basket = repository.newItem(Bundle().apply { putString(BasketsRepository.ARG_TITLE, basketName) })
        val request = repository.create(basket)
        // When create gives no request, ERROR is set and nothing is sent.
        if (request == null) {
            state.value = UiState.create(BasketsState.ERROR, payload)
            return
        }
        request.async { created ->
            if (created == null) state.value = UiState.create(BasketsState.ERROR, payload) else addItems(created.id, ids)
        }
    }

    private fun addItems(basketId: String, ids: Array<String>) {
        // BOOKMARKED builds a new payload with the current user, snippets and the basket, but the
        // payload field is not updated, so the next state (for example LOADING from reloadBaskets)
        // no longer carries the basket.
        repository.updateItems(basketId, BasketsRepository.Utils.BasketOp.ADD, *ids).async { basket ->
            state.value = if (basket == null) UiState.create(BasketsState.ERROR, payload)
            else UiState.create(BasketsState.BOOKMARKED, BasketsPayload(payload?.user, payload?.basketSnippets, basket))
        }
    }

    private companion object {
        /**
         * Only one page of this size is requested, so at most this many snippets reach the
         * payload.
         */
        const val PAGE_SIZE = 100
    }
}
