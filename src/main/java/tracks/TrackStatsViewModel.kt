/*
 * Holds, for a track stats screen, the track category tree and the list of track stats categories,
 * both loaded in the view model's scope. It also keeps the selected index, starting at -1, and the
 * selected category tree.
 */
package tracks

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.live.BroadcastStateFlow
import app.live.CategoryTreeLiveData
import app.live.CategoryFilterType
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.platformdata.TrackStatsCategory
import kotlinx.coroutines.CoroutineScope

class TrackStatsViewModel(application: Application) : AndroidViewModel(application) {

  val categoryTreeFlow = CategoryTreeLiveData(application, viewModelScope, CategoryFilterType.CategoryTypesCompanion.TRACK_TREE)

  /**
   * Index of the selected stats category
   */
  var selectedIndex = -1

  val statsCategoriesFlow = TrackStatsCategoryLoader(application, viewModelScope)

  var selectedCategory: CategoryTree? = null

  class TrackStatsCategoryLoader(application: Application, coroutineScope: CoroutineScope) : BroadcastStateFlow<List<TrackStatsCategory>>(application, coroutineScope) {
    override fun refresh() {
      // The categories load asynchronously and the result is published to the flow's collectors.
      oax.platformData().loadTrackStatsCategories().async { publish(it) }
    }
  }
}
