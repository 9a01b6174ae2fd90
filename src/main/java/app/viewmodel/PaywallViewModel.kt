/*
 * Combines the session user and the paywall into one live pair, and separately exposes the pro
 * feature texts. Both sources are built lazily on first request, registered, cached in fields and
 * unregistered in onCleared; refresh reloads both.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import app.live.CompositeLiveData
import app.live.UserProfileLoader
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.paywall.Paywall
import com.zendelix.sdk.objects.platformdata.ValueHelpText

class PaywallViewModel(application: Application) : AndroidViewModel(application) {

    private val session = UserProfileLoader.getInstance(application)

    /**
     * Read by the paywall loader on each refresh; because isEnabled is fixed to true, these
     * filters are always sent.
     */
    var filters: List<String>? = null
    private var paywallSource: BroadcastLiveData<Pair<User?, Paywall?>?>? = null
    private var proFeaturesSource: BroadcastLiveData<List<ValueHelpText>?>? = null
    /**
     * Each flag is set by the first delivery from its source and never reset, so once both are
     * true every later delivery updates the pair.
     */
    private var paywallLoaded = false
    private var userLoaded = false

    override fun onCleared() {
        super.onCleared()
        paywallSource?.unregister()
        proFeaturesSource?.unregister()
    }
    fun getPaywall(): LiveData<Pair<User?, Paywall?>?> {
        val source = paywallSource
        if (source != null) return source

        val paywallLoader = object : BroadcastLiveData<Paywall?>(getApplication<Application>(), null) {
            override fun refreshData() {
                oax.paywall().loadPaywall(
                    isEnabled,
                    if (isEnabled) filters else null,
                ).async(::deliverResult)
            }

            private fun deliverResult(result: Paywall?) {
                value = result
            }
        }

        // Emits only once both the paywall and the user have been delivered
        val compositeSource = CompositeLiveData<Pair<User?, Paywall?>?>(getApplication<Application>()).apply {
            addSource(
                paywallLoader
            ) { paywall ->
                paywallLoaded = true
                if (!userLoaded) return@addSource
                // Pairs the paywall with the session's current user, and a null paywall sets the
                // whole pair to null. Example: the user arrives first and returns early, then the
                // paywall arrives and emits Pair(user, paywall).
                value = paywall?.let { Pair(session.value, it) }
            }

            addSource(session) { user ->
                userLoaded = true
                if (!paywallLoaded) return@addSource
                // This path reads the paywall loader's current value, so the pair stays null until
                // a non-null paywall exists.
                value = paywallLoader.value?.let { Pair(user, it) }
            }

            register()
        }

        return compositeSource.also { paywallSource = it }
    }

    fun getProFeatures(): LiveData<List<ValueHelpText>?> {
        val source = proFeaturesSource
        if (source != null) return source

        return ProFeaturesLoader(
            getApplication<Application>()
        ).also {
            proFeaturesSource = it
            it.register()
        }
    }

    fun refresh() {
        (paywallSource as CompositeLiveData<*>).refreshSources()
        proFeaturesSource?.refreshData()
    }


    val isEnabled: Boolean get() = true
}
