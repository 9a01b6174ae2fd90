/*
 * Resolves a drawable resource id into an image; the cache key depends only on the id, not on
 * intrinsicHeight.
 */
package app.map

import android.content.Context
import app.resources2.IconResolver
/**
 * Image resource, Android-only
 */
data class DrawableIcon(
    val id: Int,
    val intrinsicHeight: Int
) : MapIcon() {

    override fun getImage(context: Context): Any? {
        return IconResolver.resolveDrawable(context, id)
    }

    override fun getCacheKey(context: Context): String? {
        return "drawable:$id"
    }
}
