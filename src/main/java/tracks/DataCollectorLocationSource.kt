/*
 * Exposes a DataCollectorLocationLiveData, built from the route course manager, as the map
 * fragment's location stream.
 */
package tracks

import android.location.Location
import androidx.lifecycle.LiveData
import com.zendelix.navigation.DataCollectorLocationLiveData
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.showcase.map.MapBoxFragment

/**
 * Location source backed by a [DataCollectorLocationLiveData]
 */
class DataCollectorLocationSource(routeCourseManager: RouteCourseManager) : MapBoxFragment.LocationSource {
  private val locationData = DataCollectorLocationLiveData(routeCourseManager)

  override fun getLocationData(): LiveData<Location> = locationData

  /**
   * Reports active only while the live data is started.
   */
  override fun isActive(): Boolean = locationData.isStarted
}
