package app.models

import android.content.Context

import app.map.GeoJsonOverlays
import app.map.MapFeature

import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.utils.CollectionUtils

import java.util.Objects

/**
 * A helper class that determines the overlay based on a list of snippets.
 * It allows to determine overlays for a given snippet.
 */
class WebcamOverlay(webcams: List<WebcamSnippet> = emptyList()) {

    /**
     * A defensive copy of [webcams] to avoid accidental modification.
     */
    val webcamSnippets: List<WebcamSnippet> = CollectionUtils.safeCopy(webcams)

    private var cachedOverlays: Map<WebcamSnippet, List<MapFeature>>? = null

    /**
     * Equality and the hash depend only on webcamSnippets, not on the cached overlays.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as WebcamOverlay

        return Objects.equals(this.webcamSnippets, that.webcamSnippets)
    }

    override fun hashCode(): Int {
        return Objects.hash(webcamSnippets)
    }

    /**
     * A mapping of webcams and map overlays.
     *
     * Note: This operation is potentially expensive, depending on how many items are part of
     * [webcamSnippets]. The result will be cached for successive calls to this method.
     */
    fun createOverlays(context: Context): Map<WebcamSnippet, List<MapFeature>> {
        // Built once per instance and kept; the Context passed on later calls is not used.
        if (cachedOverlays == null) {
            val map = HashMap<WebcamSnippet, List<MapFeature>>()
            // A snippet whose layer call returns null is left out of the result.
            webcamSnippets.forEach { snippet ->
                val layers = GeoJsonOverlays.snippetLayers(context, snippet)
                layers?.let {
                    val overlays = mutableListOf<MapFeature>()
                    // Feature ids are "<snippet id>_<layer index>", so snippets with equal ids
                    // would produce clashing feature ids.
                    it.forEachIndexed { i, overlay ->
                        overlays += overlay.toBuilder()
                            .setFeatureId("${snippet.id}_$i")
                            .build()
                    }
                    map[snippet] = overlays
                }
            }
            cachedOverlays = map
        }
        return cachedOverlays ?: hashMapOf()
    }
}
