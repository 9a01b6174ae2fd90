package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.fragments.GeoPickerFragment
import com.zendelix.sdk.objects.geojson.GeoJson

/**
 * Holds the point handed to the geo picker and remembers whether a valid point was loaded.
 */
class LocationPointViewModel(application: Application) : AndroidViewModel(application) {

    private var point: LiveData<GeoJson?>? = null

    var isPointLoaded = false
        private set

    fun getPoint(geometryType: GeoPickerFragment.GeometryType, bundle: Bundle?): LiveData<GeoJson?> =
        point ?: LocationPointLiveData(geometryType, bundle, this, getApplication()).also { point = it }

    fun onPointLoaded() {
        isPointLoaded = true
    }
}
