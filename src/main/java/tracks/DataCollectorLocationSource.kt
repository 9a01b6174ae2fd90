package tracks

import com.zendelix.navigation.DataCollectorLocationLiveData
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.showcase.map.MapBoxFragment

/**
 * Location source backed by a [DataCollectorLocationLiveData]
 */
class DataCollectorLocationSource(routeCourseManager: RouteCourseManager) : MapBoxFragment.LocationSource {
  override val locationData = DataCollectorLocationLiveData(routeCourseManager)

  /**
   * True only while the live data is started.
   */
  override val isActive: Boolean
    get() = locationData.isStarted
}
