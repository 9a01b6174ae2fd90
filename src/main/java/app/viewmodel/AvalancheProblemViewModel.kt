/*
 * Holds one avalanche problem loader per view model. The loader is created and registered on first
 * request and unregistered when the view model is cleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.live.BroadcastLiveData
import com.zendelix.sdk.objects.platformdata.ValueHelpText

class AvalancheProblemViewModel(application: Application) : AndroidViewModel(application) {

    private var avalancheProblems: BroadcastLiveData<List<ValueHelpText>>? = null

    override fun onCleared() {
        super.onCleared()
        avalancheProblems?.unregister()
    }

    /**
     * Later calls return the same registered loader, so every observer shares one source.
     */
    fun getAvalancheProblems(): BroadcastLiveData<List<ValueHelpText>> =
        avalancheProblems ?: AvalancheProblemLoader(getApplication<Application>()).also {
            avalancheProblems = it
            it.register()
        }
}
