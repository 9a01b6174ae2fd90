package app.map

import android.content.Context
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.geojson.Polygon
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.MountainLift
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack

/**
 * Builds the map features of contents: a marker (with the category icon) at a content's point,
 * and its track or area where it has one. A marker's feature id is its content's id; other ids are left to the callers.
 */
object GeoJsonOverlays {

    private fun feature(geoJson: GeoJson, layer: GeoJsonLayer, icon: MapIcon? = null, id: String? = null): MapFeature =
        MapFeature.builder().setGeoJson(geoJson).setLayer(layer).setFeatureId(id).also { builder -> icon?.let { builder.addTag(it) } }.build()

    /** The content's marker carries the content's id (its "id" property), by which a tap on it finds the content (MapQueryResult). */
    private fun marker(snippet: OoiSnippet, layer: GeoJsonLayer = GeoJsonLayer.GEOJSON_MAP_ICONS): MapFeature? {
        val point = snippet.point ?: return null
        val icon = snippet.category?.icon
        val geoJson = GeoJsonFeature.builder().geometry(Point.builder().coordinates(point).build()).addProperty("id", snippet.id).build()
        return feature(geoJson, layer, OoiMapIcon(icon?.id, icon?.color), snippet.id)
    }

    /** The track (or area) of a detailed content, if it has one. */
    private fun geometryOf(ooi: OoiSnippet): GeoJson? = when (ooi) {
        is Tour -> ooi.geoJson
        is SledgingTrack -> ooi.geoJson
        is SnowShoeingTrack -> ooi.geoJson
        is WinterHikingTrack -> ooi.geoJson
        is CrossCountrySkiRun -> ooi.geoJson
        is MountainLift -> ooi.geoJson
        else -> null
    }

    @JvmStatic
    fun lineOverlay(locations: List<ApiLocation>?, id: String?, layer: GeoJsonLayer): List<MapFeature> =
        locations?.takeIf { it.size > 1 }
            ?.let { listOf(MapFeature.builder().setGeoJson(LineString.builder().coordinates(it).build()).setLayer(layer).setFeatureId(id).build()) }
            ?: emptyList()

    @JvmStatic
    fun snippetLayers(context: Context, snippet: OoiSnippet): List<MapFeature>? = marker(snippet)?.let { listOf(it) }

    /** The lighter overlay for contents beyond the detail threshold: the marker only. */
    @JvmStatic
    fun snippetOverlay(context: Context, snippet: OoiSnippet): List<MapFeature>? = snippetLayers(context, snippet)

    @JvmStatic
    fun pointOverlay(context: Context, snippet: OoiSnippet, withIcon: Boolean): List<MapFeature>? =
        if (withIcon) snippetLayers(context, snippet)
        else snippet.point?.let { listOf(feature(Point.builder().coordinates(it).build(), GeoJsonLayer.GEOJSON_MAP_ICONS)) }

    @JvmStatic
    @JvmOverloads
    fun snippetLayersFull(
        context: Context, snippet: OoiSnippet, selected: Any? = null, showFirstTactical: Boolean = false, showPictograms: Boolean = true,
    ): List<MapFeature>? = detailedLayers(context, snippet)

    /** Marker plus the content's track or area. */
    @JvmStatic
    fun detailedLayers(context: Context, snippet: OoiSnippet?): List<MapFeature>? {
        snippet ?: return null
        val layers = listOfNotNull(geometryOf(snippet)?.let { feature(it, GeoJsonLayer.GEOJSON_SINGLE) }, marker(snippet))
        return layers.ifEmpty { null }
    }

    @JvmStatic
    fun segmentOverlays(context: Context, segment: Segment): List<MapFeature>? =
        segment.routes.orEmpty().map { feature(it, GeoJsonLayer.GEOJSON_SINGLE) }.ifEmpty { null }

    /** The track a buddy shares. */
    @JvmStatic
    fun pelvaNixTrackLayers(snippet: OoiSnippet): List<MapFeature>? =
        (snippet as? OoiDetailed)?.let { geometryOf(it) }?.let { listOf(feature(it, GeoJsonLayer.GEOJSON_TRACKING)) }
            ?: marker(snippet)?.let { listOf(it) }

    /** The area reachable from a lodging. */
    @JvmStatic
    fun reachabilityOverlay(ooi: OoiSnippet?): List<MapFeature>? =
        (ooi as? Lodging)?.reachabilityGeoJson?.let { listOf(feature(it, GeoJsonLayer.GEOJSON_TEMPLATE)) }

    /** The outline of a downloaded offline map; colour and opacity are the caller's. */
    @JvmStatic
    fun offlineMapOverlay(snippet: OoiSnippet, color: String?, opacity: Float): List<MapFeature>? =
        ((snippet as? OtherSnippet)?.data as? OfflineMapSnippetData)?.offlineMap?.boundingBoxes
            ?.map { feature(outline(it), GeoJsonLayer.GEOJSON_TEMPLATE) }?.ifEmpty { null }

    /** Not drawn: the project region is the map's own extent. */
    @JvmStatic
    fun projectRegionOverlay(context: Context): List<MapFeature>? = null

    private fun outline(box: BoundingBox): GeoJson {
        val sw = box.southWest
        val ne = box.northEast
        val ring = listOf(
            sw, ApiLocation.builder().latitude(sw.latitude).longitude(ne.longitude).build(), ne,
            ApiLocation.builder().latitude(ne.latitude).longitude(sw.longitude).build(), sw
        )
        return Polygon.builder().coordinates(listOf(ring)).build()
    }

    @JvmStatic
    fun createImageOverlay(context: Context, snippet: OoiSnippet, layer: GeoJsonLayer): List<MapFeature>? = marker(snippet, layer)?.let { listOf(it) }

    @JvmStatic
    fun createSnippetOverlay(context: Context, snippet: OoiSnippet): List<MapFeature>? = snippetLayers(context, snippet)

    @JvmStatic
    fun waypointOverlay(context: Context, selected: Any?, snippet: OoiSnippet): List<MapFeature>? = snippetLayers(context, snippet)

    /** A recorded track in [layer]. */
    @JvmStatic
    fun createTrackOverlays(context: Context, track: OoiSnippet, layer: GeoJsonLayer): List<MapFeature>? =
        (track as? OoiDetailed)?.let { geometryOf(it) }?.let { listOf(feature(it, layer)) }

    /** The route followed while recording. */
    @JvmStatic
    fun createTemplate(route: GeoJsonFeatureCollection): List<MapFeature> = listOf(feature(route, GeoJsonLayer.GEOJSON_TEMPLATE))

    /** The straight line from the raw to the matched location, shown while off the route. */
    @JvmStatic
    fun createBeeline(from: ApiLocation, to: ApiLocation, onRoute: Boolean): List<MapFeature> =
        listOf(feature(LineString.builder().coordinates(listOf(from, to)).build(), GeoJsonLayer.GEOJSON_TRACKING))
}
