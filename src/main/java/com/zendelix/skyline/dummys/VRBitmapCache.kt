package com.zendelix.skyline.dummys

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.ContextCompat

/**
 * Icons of skyline markers: the drawable named by the marker's icon key (its subtitle), drawn
 * into a bitmap of the wanted size, optionally on a white or dark circle.
 */
class VRBitmapCache {
    fun getVRIconWithoutCaching(context: Context, iconName: String?, sizePx: Int, darkBackground: Boolean, grayscale: Boolean, withBackground: Boolean): Bitmap? {
        if (iconName.isNullOrEmpty() || sizePx <= 0) return null
        val id = context.resources.getIdentifier(iconName, "drawable", context.packageName).takeIf { it != 0 } ?: return null
        val drawable = ContextCompat.getDrawable(context, id)?.mutate() ?: return null
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        if (withBackground) {
            canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (darkBackground) Color.DKGRAY else Color.WHITE })
        }
        val inset = if (withBackground) sizePx / 6 else 0
        drawable.setBounds(inset, inset, sizePx - inset, sizePx - inset)
        if (grayscale) drawable.setTint(Color.GRAY)
        drawable.draw(canvas)
        return bitmap
    }
}
