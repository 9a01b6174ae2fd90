/*
 * Encodes map snapshots as URIs and turns those URIs back into bitmaps for the pluggable bitmap
 * loader. The companion functions resolve an offline map, or a base map name and style, to a
 * MapConfig from the current user map config. They then swap the scheme of its local URL to
 * mapSnapshot and add a bounds query parameter. canLoad accepts only that scheme. load reverses
 * the encoding, looks the MapConfig up again, parses the bounds and queues a snapshot on
 * SnapshotQueue, and each failure path answers the listener with null.
 */
package app.shell

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.net.toUri
import app.live.UserMapConfigViewModel
import app.map2.MapConfig
import wear.SnapshotQueue
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import kotlin.jvm.JvmStatic
import app.extensions.toLatLngBounds
class MapSnapshotBitmapLoader(
        private val application: Application
) : PluggableBitmapCreatorFactory.PluggableBitmapLoader {

    companion object {

        @JvmStatic
        fun uriForOfflineMap(
                context: Context,
                offlineMap: OfflineMap
        ): Uri? {
            // Without a map config there is nothing to render, so no URI is produced.
            val config = offlineMap.mapConfig ?: return null

            // The corners of all the offline map's bounding boxes go into one builder; two boxes
            // give four points, for example. A null build yields no URI.
            val boundingBox = BoundingBox.builder()
                .points(
                    offlineMap.boundingBoxes
                    .map { boundingBox ->
                        listOf(boundingBox.northEast, boundingBox.southWest)
                    }
                    .flatten()
                )
                .build() ?: return null

            return uriForBaseMap(
                context, config.name, config.style, boundingBox.toLatLngBounds()
            )
        }

        @JvmStatic
        fun uriForSelectedMap(
                context: Context,
                selectedMap: MapConfig,
                bounds: LatLngBounds
        ): Uri {
            // Keeps the local URL's host, path and query and changes only the scheme. Bounds are
            // written as west,south,east,north, e.g. "8.1,46.2,8.9,46.7", and load reads them back
            // by index.
            val uriForSelectedMap = Uri.parse(selectedMap.getLocalUrl(context)).buildUpon()
                .scheme("mapSnapshot")
                .appendQueryParameter(
                    "bounds",
                    listOf(
                        bounds.southWest.longitude,
                        bounds.southWest.latitude,
                        bounds.northEast.longitude,
                        bounds.northEast.latitude
                    )
                        .joinToString(",")
                )
                .build()
            return uriForSelectedMap
        }

        @JvmStatic
        fun uriForBaseMap(
                context: Context,
                baseMapName: String,
                baseMapStyle: BaseMapStyle.Name?,
                bounds: LatLngBounds
        ): Uri? {
            // The Application is needed to reach the shared UserMapConfigViewModel, so a context
            // whose applicationContext is not an Application yields null.
            val application = context.applicationContext as? Application ?: return null

            val userMapConfig =
                    UserMapConfigViewModel.getInstance(application).value ?: return null
            // Tries the exact style first, then the same name with a null style, and gives up only
            // when both lookups miss.
            val selectedMap =
                    userMapConfig.findMapConfig(context, baseMapName, baseMapStyle)
                            ?: userMapConfig.findMapConfig(context, baseMapName, null) ?: return null
            return uriForSelectedMap(context, selectedMap, bounds)

        }
    }

    override fun canLoad(pluggableBitmapData: PluggableBitmapData): Boolean {
        // A null URI string gives a null scheme and so false.
        val uri = pluggableBitmapData.uri?.toUri()
        val scheme = uri?.scheme
        return when (scheme) {
            "mapSnapshot" -> true
            else -> false
        }
    }

    override fun load(
            pluggableBitmapData: PluggableBitmapData,
            maxWidth: Int,
            maxHeight: Int,
            resultListener: ResultListener<Bitmap>
    ) {
        val uri = pluggableBitmapData.uri?.toUri()
        val scheme = uri?.scheme
        when (scheme) {
            "mapSnapshot" -> {
                // Without a loaded user map config the MapConfig cannot be resolved, so the
                // request ends with null.
                val userMapConfig =
                        UserMapConfigViewModel.getInstance(application).value
                        ?: run {
                            resultListener.onResult(null)
                            return
                        }

                // Replaces the mapSnapshot scheme with https. This string is both the MapConfig
                // lookup key and the URL handed to SnapshotQueue.
                val mapUrl = uri.buildUpon().scheme("https").build().toString()
                val mapConfig =
                        MapConfig.fromLocalUrl(application, userMapConfig, mapUrl) ?: run {
                            resultListener.onResult(null)
                            return
                        }
                // mapNotNull drops non-numeric parts instead of failing, so the size check below
                // is what rejects them; "1,2,x,4" leaves three numbers and ends with null.
                val boundsUris =
                        uri.getQueryParameter("bounds")?.let {
                            it.split(",")
                                .mapNotNull { it.toDoubleOrNull() }
                        } ?: run {
                            resultListener.onResult(null)
                            return
                        }
                if (boundsUris.size != 4) {
                    resultListener.onResult(null)
                    return
                }
                // Indices reverse the west,south,east,north order, so from receives north
                // latitude, east longitude, south latitude and west longitude.
                val boundingBox = LatLngBounds.from(
                        boundsUris[3],
                        boundsUris[2],
                        boundsUris[1],
                        boundsUris[0]
                )
                // The snapshot is queued at the requested maximum size. Success hands its bitmap
                // to the listener, and the error callback answers with null.
                SnapshotQueue
                .enqueueSnapshot(
                    mapUrl,
                    boundingBox,
                    maxWidth,
                    maxHeight,
                    application,
                    {
                        resultListener.onResult(it.bitmap)
                    },
                    {
                        resultListener.onResult(null)

                    }
                )
            }

            else -> {
                // Any other scheme, such as https, is refused with null.
                if (uri != null) resultListener.onResult(null)
            }
        }
        // A null URI gets no result in the else branch, so its single null result is given here.
        uri ?: run {
            resultListener.onResult(null)
            return
        }
    }

    /**
     * Does nothing, so a snapshot already handed to SnapshotQueue is not withdrawn by this loader.
     */
    override fun cancel() {
    }
}
