/*
 * Gives a URL icon as the raw string and any other icon value as a built OAImage. A null iconUri
 * gives no image.
 */
package app.map

import android.content.Context
import app.resources2.IconResolver
import com.zendelix.sdk.OAImage

/**
 * Icon and colors of a buddy beacon on the map
 */
data class PelvaNixMapIcon(
        val iconUri: String?,
        val iconColor: String?,
        val dotColor: String?
) : MapIcon() {

    override fun getImage(context: Context): Any? {
        return iconUri?.let {
            if (IconResolver.isUrl(it)) {
                iconUri
            } else {
                val imageBuilder = OAImage.builder(it)
                imageBuilder.build()
            }
        }
    }

    override fun getCacheKey(context: Context): String? {
        // The icon, icon color and dot color make up the key, and a null value becomes empty, so
        // null and "" give the same key.
        return "image:${iconUri.orEmpty()}:${iconColor.orEmpty()}:${dotColor.orEmpty()}"
    }
}
