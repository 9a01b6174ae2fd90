/*
 * Draws the features a subclass collects on a Mapbox map. bind runs collectFeatures on one
 * background worker shared by every query and turns each MapFeature's GeoJSON into Mapbox features
 * grouped by GeoJsonLayer. It also renders one icon bitmap per cache key, then posts the result to
 * the main thread, where apply writes it into the map's style. A per-map generation count, kept in
 * a weak map, lets only the latest bind of a map reach the style.
 */
package app.map

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import app.map2.MapConfig
import com.google.gson.JsonParser
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import java.util.concurrent.Executors

/**
 * A snapshot of map content. [bind] draws its features on the map: one GeoJSON source per
 * [GeoJsonLayer] ("oa-<layer>"), with a line layer and, for point features, an icon layer. The
 * features and icon bitmaps are built off the main thread; a newer bind of the same map wins.
 */
abstract class BaseMapQuery(@Suppress("UNUSED_PARAMETER") previous: BaseMapQuery?) {

    /**
     * Runs on the background worker, not on the main thread.
     */
    abstract fun collectFeatures(context: Context): Set<MapFeature>

    /** A query is complete once constructed; subclasses may wait for more. */
    open fun isReady(): Boolean = true

    fun bind(fragment: Fragment, mapConfig: MapConfig?, map: MapboxMap, mode: AsyncLoader.Mode) {
        val context = fragment.context?.applicationContext ?: return
        // Each bind bumps the map's count. If binds 1 and 2 both start before result 1 is posted,
        // result 1 finds 2 stored and is dropped.
        val generation = synchronized(generations) { (generations[map] ?: 0) + 1 }.also { synchronized(generations) { generations[map] = it } }
        worker.execute {
            val collections = LinkedHashMap<GeoJsonLayer, MutableList<Feature>>()
            // Every layer gets a list, even an empty one, so apply also clears a layer whose
            // features are gone.
            GeoJsonLayer.values().forEach { collections[it] = mutableListOf() }
            val images = HashMap<String, Bitmap>()
            for (feature in collectFeatures(context)) {
                val features = toFeatures(feature.getGeoJson().asJson()) ?: continue
                // Only the first tag serves as the icon, and a bitmap is made once per cache key.
                // When no bitmap can be made, the features carry no icon property.
                val icon = feature.getTags().firstOrNull()
                val key = icon?.getCacheKey(context)
                if (icon != null && key != null && key !in images) {
                    MarkerFactory.createMapIconBitmap(context, icon)?.let { images[key] = it }
                }
                // The MapFeature's featureId, when set, replaces the id parsed from its GeoJSON.
                for (f in features.map { Feature.fromGeometry(it.geometry(), it.properties(), feature.featureId ?: it.id()) }) {
                    if (key != null && key in images) f.addStringProperty("icon", key)
                    collections.getValue(feature.getLayer()).add(f)
                }
            }
            main.post {
                // Drops results from an older bind of this map and results for a fragment that is
                // no longer added.
                if (synchronized(generations) { generations[map] } != generation || !fragment.isAdded) return@post
                map.getStyle { style -> apply(style, collections, images) }
            }
        }
    }

    private fun apply(style: Style, collections: Map<GeoJsonLayer, List<Feature>>, images: Map<String, Bitmap>) {
        images.forEach { (key, bitmap) -> if (style.getImage(key) == null) style.addImage(key, bitmap) }
        for ((layer, features) in collections) {
            val id = "oa-" + layer.name.lowercase()
            val collection = FeatureCollection.fromFeatures(features)
            val source = style.getSourceAs<GeoJsonSource>(id)
            // Once the source exists, only its data is swapped; the layers made below on first use
            // stay as they are.
            if (source != null) {
                source.setGeoJson(collection)
                continue
            }
            style.addSource(GeoJsonSource(id, collection))
            // Line colour comes from the feature's stroke property, falling back to a fixed
            // colour; the filter keeps points and polygons out of this layer.
            style.addLayer(LineLayer("$id-line", id).withProperties(
                PropertyFactory.lineWidth(4f),
                PropertyFactory.lineColor(Expression.coalesce(Expression.toColor(Expression.get("stroke")), Expression.color(0xFF2E7D32.toInt())))
            ).withFilter(Expression.eq(Expression.geometryType(), "LineString")))
            val symbol = SymbolLayer("$id-icon", id).withProperties(
                PropertyFactory.iconImage(Expression.get("icon")),
                PropertyFactory.iconAllowOverlap(true)
            ).withFilter(Expression.eq(Expression.geometryType(), "Point"))
            layer.anchor?.let { symbol.setProperties(PropertyFactory.iconAnchor(it)) }
            layer.offset?.let { symbol.setProperties(PropertyFactory.iconOffset(arrayOf(it[0], it[1]))) }
            style.addLayer(symbol)
        }
    }

    /**
     * A FeatureCollection gives its features and a Feature gives itself. Anything else is taken as
     * a bare geometry and wrapped in a Feature with empty properties. Blank or unparseable JSON
     * yields null, so the caller skips it.
     */
    private fun toFeatures(json: String?): List<Feature>? {
        if (json.isNullOrEmpty()) return null
        return try {
            when (JsonParser.parseString(json).asJsonObject.get("type")?.asString) {
                "FeatureCollection" -> FeatureCollection.fromJson(json).features()
                "Feature" -> listOf(Feature.fromJson(json))
                else -> listOf(Feature.fromJson("{\"type\":\"Feature\",\"geometry\":$json,\"properties\":{}}"))
            }
        } catch (e: RuntimeException) {
            null
        }
    }

    private companion object {
        val worker = Executors.newSingleThreadExecutor()
        val main = Handler(Looper.getMainLooper())
        val generations = java.util.WeakHashMap<MapboxMap, Int>()
    }
}
