/*
 * Glide target that receives a square bitmap and adds it to the map style of a data source under a
 * fixed image name.
 */
package app.map

import android.graphics.Bitmap
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

/**
 * Simple custom target to update an [OoiDataSource]'s image cache
 */
internal class BitmapTarget(
        size: Int,
        private val dataSource: OoiDataSource,
        private val imageName: String
) : com.bumptech.glide.request.target.SimpleTarget<Bitmap>(size, size) {

    override fun onResourceReady(resource: Bitmap, transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?) {
        val mapbox: MapboxMap? = dataSource.map
        // The image is added only if the style is fully loaded when the bitmap arrives, and
        // otherwise the bitmap is dropped.
        if (mapbox?.style?.isFullyLoaded == true) {
            dataSource.handler.post { addBitmapToStyle(dataSource, imageName, resource) }
        }
    }

    companion object {
        private fun addBitmapToStyle(dataSource: OoiDataSource, imageName: String, bitmap: Bitmap) {
            // The map and style are read again when the posted task runs, so the image goes into
            // whatever style is current at that time.
            val mapbox: MapboxMap? = dataSource.map
            val style: Style? = mapbox?.style
            style?.addImage(imageName, bitmap)
        }
    }
}
