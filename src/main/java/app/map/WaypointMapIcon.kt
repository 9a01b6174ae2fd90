/*
 * Resolves a non-null waypoint icon into either a URL string or a built OAImage. Its cache key
 * includes the text, so pins with the same icon but different text get separate keys.
 */
package app.map

import android.content.Context
import app.resources2.IconResolver
import com.zendelix.sdk.OAImage

/**
 * A waypoint pin with text
 */
data class WaypointMapIcon(
    val iconUri: String,
    val text: String
) : MapIcon() {

    override fun getImage(context: Context): Any? {
        return if (IconResolver.isUrl(iconUri)) {
            iconUri
        } else {
            OAImage.builder(iconUri).build()
        }
    }

    override fun getCacheKey(context: Context): String? {
        return "waypoint:$iconUri:$text"
    }
}
