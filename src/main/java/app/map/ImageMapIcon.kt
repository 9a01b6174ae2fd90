/*
 * Map icon from a URI: resource URIs, as IconResolver judges them, are returned as the string,
 * others as a built OAImage, and a null URI gives no image.
 */
package app.map

import android.content.Context
import com.zendelix.sdk.OAImage
import app.resources2.IconResolver
data class ImageMapIcon(
    val iconUri: String?,
    val iconColor: String?
) : MapIcon() {
    override fun getImage(context: Context): Any? {
        return iconUri?.let { uri ->
            if (IconResolver.isResource(uri)) {
                uri
            } else {
                OAImage.builder(uri).build()
            }
        }
    }

    override fun getCacheKey(context: Context): String {
        return "image:${iconUri ?: ""}:${iconColor ?: ""}"
    }
}
