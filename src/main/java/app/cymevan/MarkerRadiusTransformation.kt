/*
 * Draws a zone preview. It copies the map snapshot onto a pooled bitmap, fills a translucent
 * circle for the radius at the output centre and puts the default marker icon on top. The radius
 * in pixels comes from the ratio of radiusInMeters to the map distance between the bounds centre
 * and its north edge. The disk cache key combines a fixed id with the bounds' north-east corner
 * and the radius.
 */
package app.cymevan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.gozo.R
import java.security.MessageDigest

class MarkerRadiusTransformation(
	private val context: Context,
	private val bounds: LatLngBounds,
	private val radiusInMeters: Float
) : BitmapTransformation() {

	override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
		val centerX = outWidth / 2f
		val centerY = outHeight / 2f
		// Example: a 400 px high snapshot with its north edge 110 m from the centre and a 100 m
		// radius gives 200 × 100 / 110 ≈ 182 px.
		val centerPoint = LatLng(bounds.center.latitude, bounds.longitudeWest + bounds.longitudeSpan / 2)
		// the map distance to the reference point corresponds to half the bitmap height
		val radiusPx =
			toTransform.height / 2f * (radiusInMeters / LatLng(bounds.latitudeNorth, centerPoint.longitude).distanceTo(centerPoint)).toFloat()

		val result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888)
		val canvas = Canvas(result)

		canvas.drawBitmap(toTransform, 0f, 0f, null)

		val fillPaint = Paint().apply {
			style = Paint.Style.FILL
			// Alpha 60 out of 255 keeps the map visible under the circle.
			color = ColorUtils.setAlphaComponent(ContextCompat.getColor(context, R.color.private_zone_radius), 60)
		}
		canvas.drawCircle(centerX, centerY, radiusPx, fillPaint)

		val markerBitmap =
			BitmapFactory.decodeResource(
				context.resources,
				com.zendelix.navigation.R.drawable.mapbox_marker_icon_default,
				null
			)
		// The marker is offset by half its width and height so that its centre sits on the
		// circle's centre.
		canvas.drawBitmap(markerBitmap, centerX - markerBitmap.width / 2f, centerY - markerBitmap.height / 2f, null)

		return result
	}

	override fun updateDiskCacheKey(messageDigest: MessageDigest) {
		messageDigest.update(COMMON_ID_BYTES)
		val keyData = "${bounds.northEast}-$radiusInMeters".toByteArray(Key.CHARSET)
		messageDigest.update(keyData)
	}

	companion object {
		private val COMMON_ID_BYTES =
			"com.zendelix.showcase.settings.cymevan.EditCymeVanPreferenceModuleFragment.MarkerRadiusTransformation".toByteArray(
				Key.CHARSET
			)
	}
}
