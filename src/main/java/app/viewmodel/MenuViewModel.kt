/*
 * Exposes the project's menus as LiveData created lazily on first read, with two refresh paths
 * that differ only in the caching options passed to the load.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.project.menu.Menu

class MenuViewModel(application: Application) : AndroidViewModel(application) {

    private var menus: BroadcastLiveData<List<Menu>>? = null

    override fun onCleared() {
        super.onCleared()
        menus?.unregister()
    }

    /**
     * The instance is stored before register() runs, so later reads reuse it; reload() is a no-op
     * until the first read.
     */
    val myMenus: LiveData<List<Menu>>
        get() = menus ?: MenuLiveData(getApplication<Application>()).let {
            menus = it
            it.register()
            it
        }

    fun reload() {
        menus?.refreshData()
    }

    private class MenuLiveData(application: Application) : BroadcastLiveData<List<Menu>>(application, null) {

        override fun refreshData() {
            loadMenus()
        }

        /**
         * refresh() forces the UPDATE caching policy, whereas refreshData() passes null options to
         * the loader.
         */
        override fun refresh() {
            loadMenus(CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
        }

        private fun loadMenus(cachingOptions: CachingOptions? = null) {
            oax().project()
                .loadMenus(cachingOptions)
                .async { value = it }
        }
    }
}
