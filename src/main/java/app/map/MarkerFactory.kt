/*
 * Renders map marker bitmaps for the different MapIcon kinds and reports the pixel sizes and label
 * offsets that belong to them. MarkerTransformation connects this to Glide: it passes a loaded
 * image to createBitmap, which dispatches on the icon type to the pin, square, rounded, flagged or
 * labeled drawing routine, while drawable and avalanche report icons pass through unchanged. Most
 * routines take their canvas from a BitmapPool bitmap sized by getMarkerSize, so changing a size
 * there changes both the drawing and the label offset. createCircleBitmap and createSignBitmap
 * draw fixed preview and start/finish markers with their own dp sizes and no loaded image.
 */
package app.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import androidx.annotation.ColorRes
import androidx.annotation.Px
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import androidx.core.content.ContextCompat
import app.colors.AgeColorProvider
import app.display.DimensionUtils
import app.ui.fragments.toColorInt
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import app.extensions.findFittingTextSize
import app.extensions.scale
import app.extensions.tint
import java.security.MessageDigest
import kotlin.math.roundToInt

internal object MarkerFactory {

    /**
     * Glide transformation that turns a loaded image into the finished marker for one MapIcon,
     * with its identity tied to that icon for caching.
     */
    internal class MarkerTransformation(
        context: Context, private val mapIcon: MapIcon
    ) : BitmapTransformation() {
        /**
         * The application context is kept instead of the given one, so the transformation does not
         * hold on to the caller's context.
         */
        private val appContext = context.applicationContext

        /**
         * Two transformations are equal exactly when their icons are equal, and hashCode uses the
         * same field; Glide compares these for memory cache hits, so both must stay in line with
         * the disk key below.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MarkerTransformation) return false
            if (mapIcon != other.mapIcon) return false
            return true
        }

        override fun hashCode(): Int {
            return mapIcon.hashCode()
        }

        /**
         * The requested outWidth and outHeight are ignored; for every other icon type the loaded
         * image becomes the content of the drawn marker, and its size comes from getMarkerSize.
         */
        override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap? {
            return when (mapIcon) {
                is DrawableIcon -> toTransform
                is AvalancheReportIcon -> toTransform
                else -> createBitmap(appContext, mapIcon, pool, toTransform)
            }
        }

        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update(ID_BYTES)
            // The fixed suffix is part of every disk cache key, so changing it makes earlier
            // cached results stop matching.
            val cacheKey = mapIcon.getCacheKey(appContext) + "-4136282"
            messageDigest.update(cacheKey.toByteArray(Key.CHARSET))
        }

        private companion object {
            val ID_BYTES = "com.zendelix.showcase.map.content.MarkerFactory.MarkerTransformation".toByteArray(Key.CHARSET)
        }
    }

    /**
     * Gets the vertical offset for labels from the top of a marker image.
     */
    @JvmStatic
    @Px
    fun getLabelOffset(context: Context, snippet: OoiSnippet): Int {
        val layers = GeoJsonOverlays.snippetLayers(context, snippet)

        var mapIcon: MapIcon? = null
        var layer: GeoJsonLayer? = null
        // Takes the first tag of each layer as the icon, overwriting the previous one, and stops
        // at the first layer that has an overlay layer; if no layer has one, the icon found is
        // dropped by the fallback below.
        for (snippetLayer in layers ?: emptyList()) {
            val icon = snippetLayer.tags.toList()?.firstOrNull() ?: continue
            mapIcon = icon
            val overlayLayer = snippetLayer.layer
            if (overlayLayer != null) {
                layer = overlayLayer
                break
            }
        }

        // Falls back to the default icon and layer unless both were found.
        val markerType: MapIcon
        val renderLayer: GeoJsonLayer
        if (mapIcon != null && layer != null) {
            markerType = mapIcon
            renderLayer = layer
        } else {
            markerType = OoiMapIcon(null, null)
            renderLayer = GeoJsonLayer.GEOJSON_MAP_ICONS
        }

        // A result of Integer.MIN_VALUE, which a drawable's intrinsic height can give, falls back
        // to a fixed 20 dp offset.
        val markerSize = getMarkerSize(context, markerType).takeUnless { it == Integer.MIN_VALUE }
                ?: return DimensionUtils.dpToPixelSize(context, 20f)

        val offset = renderLayer.offset?.get(1) ?: 0f
        // Offset is measured from the top of the marker, with the second offset value subtracted;
        // if the marker size yields 72 and the offset yields 8, "bottom" gives 72 * 2 - 8 = 136,
        // "top" gives -8 and the default gives 72 / 2 - 8 = 28.
        return when (renderLayer.anchor) {
            "bottom", "bottom-left", "bottom-right" -> markerSize * 2 - DimensionUtils.dpToPixelSize(context, offset)
            "top", "top-left", "top-right" -> 0 - DimensionUtils.dpToPixelSize(context, offset)
            // Anchor is "center", not set or anything else.
            else -> markerSize / 2 - DimensionUtils.dpToPixelSize(context, offset)
        }
    }

    @JvmStatic
    @WorkerThread // creates a new bitmap
    internal fun createMapIconBitmap(context: Context, mapIcon: MapIcon): Bitmap? {
        // No image is passed, so waypoint, drawable and avalanche report icons give null here, and
        // the other types draw without content.
        val bitmapPool = OAGlide.get(context).bitmapPool
        return createBitmap(context, mapIcon, bitmapPool, null)
    }

    /**
     * Creates a preview circle with a border around the chosen color.
     */
    @JvmStatic
    @WorkerThread // creates a new bitmap
    internal fun createCircleBitmap(context: Context, @ColorRes color: Int = R.color.oa_gray_3f): Bitmap {
        val markerSize = DimensionUtils.dpToPixelSize(context, 18f)
        // Half the marker size serves as the centre coordinate and the outer radius, and intColor
        // is two thirds of it as the inner radius; a 36 px marker gives 18 and 12.
        val borderWidth = (markerSize / 2f).roundToInt().toFloat()
        val intColor = (borderWidth / 3f * 2).roundToInt().toFloat()

        val bitmapPool = OAGlide.get(context).bitmapPool
        // Glide's BitmapPool.get hands back a bitmap cleared to transparent, so any recycled
        // bitmap starts empty before drawing.
        val bitmap = bitmapPool.get(markerSize, markerSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val paint = Paint()
        paint.color = ContextCompat.getColor(context, R.color.oa_white)
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        // The white ring is drawn at 191 of 255 alpha; setting the new colour afterwards brings in
        // that colour's own alpha for the inner circle.
        paint.alpha = 191
        canvas.drawCircle(borderWidth, borderWidth, borderWidth, paint)

        paint.alpha = 255
        paint.color = ContextCompat.getColor(context, color)
        canvas.drawCircle(borderWidth, borderWidth, intColor, paint)

        return bitmap
    }

    /**
     * Creates a start ("S") or finish sign marker.
     */
    @JvmStatic
    @WorkerThread // creates a new bitmap
    internal fun createSignBitmap(
        context: Context,
        leftMarker: Boolean = false,
        @ColorRes backgroundColorRes: Int = R.color.oa_gray_3f,
        @ColorRes foregroundColorRes: Int = R.color.oa_white
    ): Bitmap {
        val markerSize = DimensionUtils.dpToPixelSize(context, 20f)
        // For a 40 px marker the radius is 20, which is also the centre of the circle on both
        // axes.
        val radius = (markerSize / 2f).roundToInt().toFloat()

        val bitmapPool = OAGlide.get(context).bitmapPool
        val bitmap = bitmapPool.get(markerSize, markerSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val paint = Paint()
        paint.color = ContextCompat.getColor(context, backgroundColorRes)
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        paint.alpha = 255

        val markerColor = ContextCompat.getColor(context, foregroundColorRes)
        canvas.drawCircle(radius, radius, radius, paint)

        if (leftMarker) {
            val textPaint = Paint()
            textPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            textPaint.color = markerColor
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.isAntiAlias = true

            val textBounds = Rect()
            val dummyText = "S"
            // The text size is fitted to the radius, then reduced by one as a margin before
            // measuring.
            textPaint.findFittingTextSize(dummyText, radius.toFloat())

            // The text needs to fit inside the circle. Use a little margin to get better results.
            textPaint.textSize = textPaint.textSize - 1
            textPaint.getTextBounds(dummyText, 0, 1, textBounds)
            // drawText places the baseline, so adding half the text bounds height moves the
            // letter's vertical middle onto the circle centre.
            canvas.drawText(dummyText, radius.toFloat(), radius.toFloat() + textBounds.height() / 2, textPaint)
        } else {
            val rightMarkerBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_sign_finish)
            val tintedBitmap = rightMarkerBitmap.tint(markerColor)

            // The finish icon is scaled to 1.5 times the radius, three quarters of the marker; a
            // radius of 20 gives 30 px, drawn from 20 - 15 = 5 on both axes so it sits centred.
            val scaledSize = (radius * 1.5).toInt()
            val scaledBitmap = tintedBitmap.scale(scaledSize, scaledSize)

            canvas.drawBitmap(scaledBitmap, radius - scaledBitmap.width / 2, radius - scaledBitmap.height / 2, null)
        }

        return bitmap
    }

    /**
     * Gets the marker size for [mapIcon].
     */
    @JvmStatic
    @Px
    internal fun getMarkerSize(context: Context, mapIcon: MapIcon): Int {
        // These pixel sizes set the bitmap dimensions of the drawing routines and the label
        // offset; for drawable icons the drawable's own intrinsic height is returned.
        return when (mapIcon) {
            is AvalancheReportIcon -> DimensionUtils.dpToPixelSize(context, 60f)
            is WaypointMapIcon -> DimensionUtils.dpToPixelSize(context, 50f)
            is ImageMapIcon -> DimensionUtils.dpToPixelSize(context, 54f)
            is DrawableIcon -> mapIcon.intrinsicHeight // Drawables are excluded from the transformation.
            is PelvaNixMapIcon -> DimensionUtils.dpToPixelSize(context, 60f)
            is OoiMapIcon -> if (mapIcon.preview) DimensionUtils.dpToPixelSize(context, 18f) else DimensionUtils.dpToPixelSize(context, 36f)
            else -> DimensionUtils.dpToPixelSize(context, 36f)
        }
    }

    /**
     * Marker pin with a color circle at its center. A marker can have an optional image as its circle content.
     * This style also supports a status dot below the pin.
     */
    @VisibleForTesting
    @WorkerThread // creates a new bitmap
    internal fun createPinBitmap(
        context: Context,
        mapIcon: MapIcon,
        bitmapPool: BitmapPool,
        iconColor: String?,
        dotColor: String?,
        image: Bitmap?
    ): Bitmap {
        val markerSize = getMarkerSize(context, mapIcon)
        // A missing or unparsable colour string falls back to the accent colour, as in the other
        // routines.
        val resultColor = iconColor.toColorInt(ContextCompat.getColor(context, R.color.colorAccent))
        val borderWidth = DimensionUtils.dpToPixelSize(context, 3f)

        val bitmap = bitmapPool.get(markerSize, markerSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        //Outer Circle - Actual Marker. 70% from the top to make space for the pin
        val clipPaint = Paint()
        clipPaint.isAntiAlias = true
        clipPaint.color = resultColor

        // The circle fills the top 70% of the canvas and its radius is reduced by half the border
        // so the stroke stays inside; a 120 px canvas with a 6 px border gives maxHeight 84,
        // centre y 42 and radius 39.
        val maxHeight = canvas.height * 0.70f
        val cX = canvas.width / 2f
        val outerCircleCenterY = maxHeight / 2f
        val cY = outerCircleCenterY - borderWidth / 2f
        val outerRadius = cY

        canvas.drawCircle(cX, outerCircleCenterY, cY, clipPaint)

        // Optional image clipped to the circle.
        if (image != null) {
            // Fit destination bounds for inner circle
            val left = cX - outerRadius
            val top = outerCircleCenterY - outerRadius
            val right = cX + outerRadius
            val bottom = outerCircleCenterY + outerRadius
            val destRect = RectF(left, top, right, bottom)

            // Apply image in clip shape
            clipPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(image, null, destRect, clipPaint)
        }

        // Border lines & outline of circle
        val borderPaint = Paint()
        borderPaint.color = resultColor
        borderPaint.isAntiAlias = true
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = borderWidth.toFloat()

        // The pin is a stroked triangle below the circle, five percent of the height wide and
        // tall; at 120 px its corners are (57, 84), (63, 84) and a tip at 84 + 6 - 3 = 87.
        val pinPadding = canvas.height * 0.05f
        val halfPinPadding = pinPadding / 2f

        // Half of the border width
        val borderOffset = borderWidth / 2f

        val leftPoint = PointF(cX - halfPinPadding, maxHeight)
        val rightPoint = PointF(cX + halfPinPadding, maxHeight)
        val centerPoint = PointF(cX, maxHeight + pinPadding - borderOffset)

        val path = Path()
        path.moveTo(leftPoint.x, leftPoint.y)
        path.lineTo(rightPoint.x, rightPoint.y)
        path.lineTo(centerPoint.x, centerPoint.y)
        path.lineTo(leftPoint.x, leftPoint.y)
        path.close()

        canvas.drawPath(path, borderPaint)
        canvas.drawCircle(cX, outerCircleCenterY, outerRadius, borderPaint)

        // Status dot below the pin
        val statusOvalPaint = Paint()

        // Use the default color if no dot color was provided
        val dotColorResolved = dotColor.toColorInt(ContextCompat.getColor(context, AgeColorProvider.OLD.colorRes))

        statusOvalPaint.color = dotColorResolved
        statusOvalPaint.style = Paint.Style.FILL
        statusOvalPaint.isAntiAlias = true

        // The status dot has a diameter of a quarter of the height and touches the bottom edge; at
        // 120 px the radius is 15 and the centre y is 105.
        val statusOvalRadius = canvas.height * 0.25f / 2
        val statusOvalPositionY = canvas.height - statusOvalRadius

        canvas.drawCircle(canvas.width / 2f, statusOvalPositionY, statusOvalRadius, statusOvalPaint)

        statusOvalPaint.style = Paint.Style.STROKE
        statusOvalPaint.color = ContextCompat.getColor(context, R.color.oa_white)
        statusOvalPaint.strokeWidth = DimensionUtils.dpToPixelSize(context, 2f).toFloat()

        // We need to reduce the radius by half of the stroke width so it keeps on the actual vector
        canvas.drawCircle(canvas.width / 2f, statusOvalPositionY, statusOvalRadius - statusOvalPaint.strokeWidth / 2f, statusOvalPaint)

        return bitmap
    }

    /**
     * Rounded square filled with the chosen color, with an optional image inset.
     */
    @WorkerThread // creates a new bitmap
    internal fun createSquareBitmap(
        context: Context,
        mapIcon: MapIcon,
        bitmapPool: BitmapPool,
        iconColor: String?,
        image: Bitmap?
    ): Bitmap {
        val markerSize = getMarkerSize(context, mapIcon)
        val resultColor = iconColor.toColorInt(ContextCompat.getColor(context, R.color.colorAccent))
        val cornerRadius = DimensionUtils.dpToPixelSize(context, 3f)

        val bitmap = bitmapPool.get(markerSize, markerSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val clipPaint = Paint()
        clipPaint.isAntiAlias = true
        clipPaint.color = resultColor

        val cornerRect = RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
        canvas.drawRoundRect(cornerRect, cornerRadius.toFloat(), cornerRadius.toFloat(), clipPaint)

        if (image != null) {
            canvas.drawBitmap(image, null, RectF(
                canvas.width * 0.05f,
                canvas.height * 0.05f,
                canvas.width * 0.95f,
                canvas.height * 0.95f
            ), clipPaint)
        }

        return bitmap
    }

    /**
     * Picks the bitmap factory for [mapIcon]. Drawable and avalanche report icons are not drawn here.
     */
    private fun createBitmap(context: Context, mapIcon: MapIcon, bitmapPool: BitmapPool, markerIcon: Bitmap?): Bitmap? {
        // This when has no else branch, so a new MapIcon subtype will not compile until it is
        // handled here.
        return when (mapIcon) {
            is OoiMapIcon -> createFlaggedRoundRectBitmap(context, mapIcon, bitmapPool, mapIcon.iconColor, markerIcon)
            is TourMapIcon -> createRoundedIconBitmap(context, mapIcon, bitmapPool, mapIcon.iconColor, markerIcon)
            is PelvaNixMapIcon -> createPinBitmap(context, mapIcon, bitmapPool, mapIcon.iconColor, mapIcon.dotColor, markerIcon)
            is ImageMapIcon -> createSquareBitmap(context, mapIcon, bitmapPool, mapIcon.iconColor, markerIcon)
            is WaypointMapIcon -> createLabeledBitmap(context, mapIcon, bitmapPool, mapIcon.text, markerIcon)
            is AvalancheReportIcon, is DrawableIcon -> null
        }
    }

    /**
     * Rounded square with an icon. If the colors are swapped, the square is white and the icon is tinted with the chosen color.
     */
    @WorkerThread // creates a new bitmap
    internal fun createFlaggedRoundRectBitmap(
        context: Context,
        mapIcon: MapIcon,
        bitmapPool: BitmapPool,
        iconColor: String?,
        icon: Bitmap?
    ): Bitmap {
        // Colour swapping applies only to OoiMapIcon; for every other type the square takes the
        // parsed colour.
        val swapColors = mapIcon is OoiMapIcon && mapIcon.swapColors
        val markerSize = getMarkerSize(context, mapIcon)
        val resultColor = iconColor.toColorInt(ContextCompat.getColor(context, R.color.colorAccent))
        val cornerRadius = DimensionUtils.dpToPixelSize(context, 3f)

        val bitmap = bitmapPool.get(markerSize, markerSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val clipPaint = Paint()
        clipPaint.isAntiAlias = true
        clipPaint.color = if (swapColors) Color.WHITE else resultColor

        val cornerRect = RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
        canvas.drawRoundRect(cornerRect, cornerRadius.toFloat(), cornerRadius.toFloat(), clipPaint)

        if (icon != null) {
            if (swapColors) {
                // SRC_IN with the marker colour recolours every visible icon pixel while keeping
                // the icon's alpha shape, so the icon shows in colour on the white square.
                clipPaint.colorFilter = PorterDuffColorFilter(resultColor, PorterDuff.Mode.SRC_IN)
            }

            // The icon fills the middle 70% of each side; a 72 px marker gives the bounds 10.8 to
            // 61.2.
            canvas.drawBitmap(icon, null, RectF(
                canvas.width * 0.15f,
                canvas.height * 0.15f,
                canvas.width * 0.85f,
                canvas.height * 0.85f
            ), clipPaint)
        }

        return bitmap
    }

    /**
     * Draws a text label on top of the marker image.
     */
    @WorkerThread // creates a new bitmap
    internal fun createLabeledBitmap(
        context: Context,
        mapIcon: MapIcon,
        bitmapPool: BitmapPool,
        text: String,
        markerIcon: Bitmap?
    ): Bitmap? {
        // Without a marker image nothing can be labeled, so null is returned instead of a bitmap.
        if (markerIcon == null) {
            return null
        }

        val size = getMarkerSize(context, mapIcon)
        // The image is only scaled down when either side is larger than the marker size, and then
        // stretched to a square without filtering; smaller images keep their own size.
        val scaledIcon = if (markerIcon.width <= size && markerIcon.height <= size) {
            markerIcon
        } else {
            Bitmap.createScaledBitmap(markerIcon, size, size, false)
        }

        // The result takes the size of the possibly scaled image, not the marker size.
        val bitmap = bitmapPool.get(scaledIcon.width, scaledIcon.height, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.isAntiAlias = true

        val canvas = Canvas(bitmap)
        canvas.drawBitmap(scaledIcon, 0f, 0f, paint)

        paint.color = Color.WHITE
        // The label is 20 sp converted to pixels for the current display metrics.
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, context.resources.displayMetrics)
        paint.textAlign = Paint.Align.CENTER

        // Text is drawn centered on the horizontal center, with
        // its baseline about 77% down.
        canvas.drawText(text, canvas.width / 2f, canvas.height / 1.3f, paint)

        return bitmap
    }

    /**
     * Rounded square filled with the chosen color, with an optional icon inset.
     */
    @VisibleForTesting
    @WorkerThread // creates a new bitmap
    internal fun createRoundedIconBitmap(
        context: Context,
        mapIcon: MapIcon,
        bitmapPool: BitmapPool,
        iconColor: String?,
        icon: Bitmap?
    ): Bitmap {
        val markerSize = getMarkerSize(context, mapIcon)
        val resultColor = iconColor.toColorInt(ContextCompat.getColor(context, R.color.colorAccent))
        val cornerRadius = DimensionUtils.dpToPixelSize(context, 3f)

        val bitmap = bitmapPool.get(markerSize, markerSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val clipPaint = Paint()
        clipPaint.isAntiAlias = true
        clipPaint.color = resultColor

        val cornerRect = RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
        canvas.drawRoundRect(cornerRect, cornerRadius.toFloat(), cornerRadius.toFloat(), clipPaint)

        if (icon != null) {
            // Same 15% inset as the flagged variant, but the icon is drawn without any colour
            // filter.
            canvas.drawBitmap(icon, null, RectF(
                canvas.width * 0.15f,
                canvas.height * 0.15f,
                canvas.width * 0.85f,
                canvas.height * 0.85f
            ), clipPaint)
        }

        return bitmap
    }
}
