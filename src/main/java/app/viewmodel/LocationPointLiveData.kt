/*
 * Supplies the point a geo picker starts from, read once from the bundle's location entry, or an
 * empty point when there is none or the geometry is not a point.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.fragments.GeoPickerFragment
import app.live.BroadcastLiveData
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.utils.BundleUtils
import app.extensions.toPoint

internal class LocationPointLiveData(
    private val geometryType: GeoPickerFragment.GeometryType,
    private val bundle: Bundle?,
    private val viewModel: LocationPointViewModel,
    application: Application
) : BroadcastLiveData<GeoJson?>(application, null) {

    override fun refreshData() {
        // An existing value is kept; a non-point geometry type or a missing bundle yields an empty
        // point instead of reading the bundle.
        if (value != null) {
            return
        }
        if (geometryType != GeoPickerFragment.GeometryType.POINT || bundle == null) {
            value = Point.builder().build()
            return
        }

        val location = BundleUtils.getApiLocation(bundle, "location")
        // Only a valid stored location becomes a point and triggers onPointLoaded on the view
        // model; an invalid or absent one falls back to an empty point.
        if (location != null && location.isValid) {
            value = location.toPoint()
            viewModel.onPointLoaded()
        }
        else {
            value = Point.builder().build()
        }
    }

}
