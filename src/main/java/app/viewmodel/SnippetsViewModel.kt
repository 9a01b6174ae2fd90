/*
 * Loads snippets for a list of ids and keeps a single loader tied to the last list requested. An
 * equal list reuses that loader. A different list unregisters the old loader and registers a new
 * one. refresh asks the current loader to reload, and onCleared unregisters it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

class SnippetsViewModel(application: Application) : AndroidViewModel(application) {
  private var snippetsLoader: BroadcastLiveData<List<OoiSnippet>>? = null

  private var ids: List<String>? = null

  public override fun onCleared() {
    super.onCleared()
    snippetsLoader?.unregister()
  }

  fun refresh() {
    snippetsLoader?.refreshData()
  }

  fun loadSnippets(ids: List<String>): LiveData<List<OoiSnippet>> {
    // Try to re-use existing loader
    val currentLoader = snippetsLoader
    // List equality depends on order, so the same ids in another order build a new loader.
    if (currentLoader != null && this.ids != null && this.ids == ids) {
      return currentLoader
    }

    snippetsLoader?.unregister()

    val loader = SnippetsLoader(ids, getApplication())
    loader.register()
    this.ids = ids
    snippetsLoader = loader

    return loader
  }

  internal class SnippetsLoader(private val ids: List<String>, application: Application) :
    BroadcastLiveData<List<OoiSnippet>>(application) {

    override fun refreshData() {
      oax.contents().loadOoiSnippets(ids).async {
        postSnippets(it)
      }
    }

    private fun postSnippets(pair: List<OoiSnippet>?) {
      value = pair
    }

  }

}
