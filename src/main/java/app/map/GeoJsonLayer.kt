package app.map

/**
 * The map layers GeoJSON features are drawn in; icon layers place their icon at [anchor],
 * moved by [offset] (x, y in dp).
 */
enum class GeoJsonLayer(val anchor: String? = null, val offset: FloatArray? = null) {
    GEOJSON_SINGLE,
    GEOJSON_TEMPLATE,
    GEOJSON_TRACKING,
    GEOJSON_MAP_ICONS("bottom", floatArrayOf(0f, 0f)),
    GEOJSON_TRACKING_IMAGE_ICONS("center", floatArrayOf(0f, 0f))
}
