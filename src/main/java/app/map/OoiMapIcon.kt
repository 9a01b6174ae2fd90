/*
 * Gives a URL icon as the raw string and any other icon value as a built OAImage. A null iconUri
 * gives no image.
 */
package app.map

import android.content.Context
import app.resources2.IconResolver
import com.zendelix.sdk.OAImage

/**
 * Icon and color of an OOI on the map
 */
data class OoiMapIcon @JvmOverloads constructor(
        val iconUri: String?,
        val iconColor: String?,
        val preview: Boolean = false,
        val swapColors: Boolean = false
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
        // Every property is part of the key, and a null text value becomes empty, so null and ""
        // give the same key.
        return "ooi:${iconUri.orEmpty()}:${iconColor.orEmpty()}:$preview:$swapColors"
    }
}
