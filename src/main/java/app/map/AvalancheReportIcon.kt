/*
 * Builds an avalanche map icon image at max size from its top and bottom values.
 */
package app.map

import android.content.Context
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage

/**
 * Avalanche report icon built from its top and bottom values
 */
data class AvalancheReportIcon(
        val top: Int,
        val bottom: Int
) : MapIcon() {

    override fun getImage(context: Context): Any? {
        return AvalancheIconImage.builder()
                .top(top)
                .bottom(bottom)
                .max()
                .build()
    }

    override fun getCacheKey(context: Context): String? {
        // The key contains both values under an avalanche_report prefix, so icons with different
        // values get different keys.
        return "avalanche_report:$top$bottom"
    }
}
