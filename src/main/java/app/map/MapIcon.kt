/*
 * Closed set of map icon kinds, each giving an image and cache key.
 */
package app.map

import android.content.Context

sealed class MapIcon {
    abstract fun getImage(context: Context) : Any?
    abstract fun getCacheKey(context: Context): String?
}
