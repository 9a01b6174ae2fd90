/*
 * Exposes the project's content types as LiveData that is created on first read, refreshed on
 * demand and unregistered when the view model is cleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.objects.project.ContentType

class ContentTypesViewModel(application: Application) : AndroidViewModel(application) {

    private var contentTypes: BroadcastLiveData<List<ContentType>?>? = null

    override fun onCleared() {
        super.onCleared()
        contentTypes?.unregister()
    }

    /**
     * Later reads return the cached instance, and reload() does nothing until this getter has run
     * once.
     */
    val myContentTypes: LiveData<List<ContentType>?>
        get() = contentTypes ?: ContentTypesLiveData(getApplication<Application>()).also {
            it.register()
            this.contentTypes = it
        }

    fun reload() {
        contentTypes?.refreshData()
    }

    private class ContentTypesLiveData(application: Application) : BroadcastLiveData<List<ContentType>?>(application) {

        /**
         * Each refresh loads asynchronously and publishes the result, which may be null.
         */
        override fun refreshData() {
            oax().project()
                .contentTypes()
                .async { value = it }
        }
    }
}
