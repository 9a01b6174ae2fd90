/*
 * Gives a URL icon as the raw string and any other icon value as a built OAImage. A null iconUri
 * gives no image.
 */
package app.map

import android.content.Context
import app.resources2.IconResolver
import com.zendelix.sdk.OAImage

/**
 * Icon and color of a tour on the map
 */
data class TourMapIcon(
        val iconUri: String?,
        val iconColor: String?
) : MapIcon() {

    override fun getImage(context: Context): Any? {
        return iconUri?.let {
            if (IconResolver.isUrl(it)) {
                iconUri
            } else {
                OAImage.builder(it).build()
            }
        }
    }

    override fun getCacheKey(context: Context): String? {
        // A null value becomes empty, so null and "" give the same key.
        return "tour:${iconUri.orEmpty()}:${iconColor.orEmpty()}"
    }
}
