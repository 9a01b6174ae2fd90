/*
 * Answers tile and map-detail requests from a wearable and pushes the map style to it. A tile
 * request is decoded, then turned on the main thread into a region covering the requested tile and
 * the tile below it. SnapshotQueue renders that region at 256 by 512 pixels, and the top half is
 * sent back as a bitmap payload. Invalid requests, render errors and timeouts are answered with a
 * null payload.
 */
package wear

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.BitmapPayload
import com.zendelix.wearcommunication.payloads.MapDetails
import com.zendelix.wearcommunication.requests.MapDetailsWearRequest
import com.zendelix.wearcommunication.requests.map.TileRequest
import app.map2.LocationFix
import app.live.UserMapConfigViewModel
import app.extensions.observeForeverOnce
import wearable.WearClient
import kotlin.jvm.JvmStatic
import java.io.File
import java.io.FileOutputStream

class MapTileSender(private val requestHandler: RequestHandler) {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun handleTileRequest(requestPackage: DataPackage, context: Context) {
        val mapDetails = TileRequest.TileDetails.fromBytes(requestPackage.payload)
        val url = mapDetails.mapStyle
        val tileX: Int? = mapDetails.x
        val tileY: Int? = mapDetails.y
        val tileZoom: Int? = mapDetails.step

        // All four fields must be present; if any is null, the request is answered at once with a
        // null payload.
        if (url != null && tileX != null && tileY != null && tileZoom != null) {
            mainHandler.post {
                val localFile: File? = null
                renderTile(requestPackage, localFile, url, tileX, tileY, tileZoom, 256, context)
            }
        } else {
            requestHandler.sendResponse(requestPackage, null)
        }
    }

    /**
     * Renders the tile together with the tile below it at double height;
     * the snapshot is cropped back to its upper half.
     */
    private fun renderTile(requestPackage: DataPackage, localFile: File?, style: String, x: Int, y: Int, z: Int, size: Int, context: Context) {
        // For z=10, x=5, y=7 the region runs from the north and east edges of tile (10, 5, 7) to
        // the south and west edges of tile (10, 5, 8), which is two tiles stacked vertically.
        val topLeft = LatLngBounds.from(z, x, y)
        val bottomLeft = LatLngBounds.from(z, x, y + 1)
        val bounds = LatLngBounds.from(topLeft.getLatNorth(), topLeft.getLonEast(), bottomLeft.getLatSouth(), bottomLeft.getLonWest())
        // Width stays at size and height is doubled to match the two-tile region, so the pixel
        // scale equals that of a single tile.
        requestSnapshot(requestPackage, localFile, style, bounds, size, size * 2, context, true)
    }

    /**
     * If cutBitmapInHalf is true, the returned-bitmap is only the top half of the rendering
     */
    private fun requestSnapshot(requestPackage: DataPackage, localFile: File?, style: String, bounds: LatLngBounds, width: Int, height: Int, context: Context, cutBitmapInHalf: Boolean) {
        // On success the response is sent before the optional JPEG copy is written, so a failed
        // file write does not affect the reply. Any error, including the queue's timeout, is
        // answered with a null payload.
        SnapshotQueue.enqueueSnapshot(style, bounds, width, height, context, { mapSnapshot ->
            var bm = mapSnapshot.bitmap
            if (cutBitmapInHalf)
                bm = cropToTopHalf(bm)
            val payload = BitmapPayload(bm)
            requestHandler.sendResponse(requestPackage, payload)

            localFile?.let { file ->
                try {
                    val out = FileOutputStream(file)
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    out.flush()
                    out.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, { s ->
            requestHandler.sendResponse(requestPackage, null)
        })
    }

    private fun cropToTopHalf(bm: Bitmap): Bitmap {
        // Integer division keeps the upper rows, so a 256 by 512 snapshot becomes 256 by 256.
        return Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height / 2)
    }

    companion object {
        @JvmStatic
        fun replyWithMapDetails(requestPackage: DataPackage, requestHandler: RequestHandler, context: Context) {
            val userMapConfigViewModel = UserMapConfigViewModel.getInstance(context.applicationContext as Application)
            // The callback passes the LocationFix it receives, which may be null, to
            // sendMapDetails.
            userMapConfigViewModel.observeForeverOnce { locationFix -> sendMapDetails(context, requestHandler, requestPackage, locationFix) }
        }

        fun sendMapDetails(context: Context, requestHandler: RequestHandler, requestPackage: DataPackage, locationFix: LocationFix?) {
            // A missing fix or an unresolved config gives a null response. Otherwise the config's
            // local URL is sent, and url!! throws if that URL is null.
            val mapConfig = locationFix?.resolveMapConfig(context)
            if (mapConfig != null) {
                val url = mapConfig.getLocalUrl(context)
                requestHandler.sendResponse(requestPackage, MapDetails(url!!))
            } else {
                requestHandler.sendResponse(requestPackage, null)
            }
        }

        @JvmStatic
        fun sendStyleIfConnected(context: Context, style: String?) {
            // A null style or a disconnected wear client ends the call silently.
            if (style == null)
                return

            if (!WearClient.getInstance(context).isConnected())
                return

            sendStyleRequest(context, style)
        }

        private fun sendStyleRequest(context: Context, style: String) {
            val mapDetails = MapDetails(style)
            val mapDetailsRequest = MapDetailsWearRequest(mapDetails)

            val sender = WearClient.getInstance(context).getRequestSender()
            sender.sendRequest(mapDetailsRequest)
        }
    }
}
