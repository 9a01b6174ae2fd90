/*
 * Base of the sources written into a Mapbox style json, together with the shared steps they use.
 * Each addToStyle puts its entries in the sources node, adds layers through insertLayer and
 * records its names. applySources runs all sources and then prunes what no source claimed. The
 * static factories build the concrete sources from configuration values.
 */
package app.map2;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.project.map.BaseMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** One source of a map style: it adds its source entry (and layers) to the style json. */
public abstract class MapSource {

    public enum SourceType {VECTOR, RASTER, SATELLITE, EXTERNAL_RASTER}

    /** Raster overlays served by the tile server outside the base map's configuration. */
    public enum RasterOverlay {
        AVALANCHE_TERRAIN_HAZARD_MAP("athm"),
        EXOLABS_SNOWDEPTH("exolabs"),
        TERRAIN_ASPECT("terrain_aspect");

        public final String mRawValue;

        RasterOverlay(String rawValue) {
            this.mRawValue = rawValue;
        }

        /**
         * The renderer fills the placeholders for each tile; TERRAIN_ASPECT gives a path ending in
         * terrain_aspect/{z}/{x}/{y}/t.png.
         */
        public String getTemplateUrl() {
            return "http://tileserver/map/v1/png/" + mRawValue + "/{z}/{x}/{y}/t.png";
        }
    }

    /** Adds this source to the style's sources node, its layers to layers, and its source names to sourcesToKeep. */
    public abstract void addToStyle(@NonNull ObjectNode root, @NonNull ArrayNode layers, @NonNull Set<String> sourcesToKeep);

    @JsonIgnore
    public abstract SourceType getSourceType();

    public static RasterSource.RasterTileSource createRasterSourceEntry(String name, int minZoom, int maxZoom, List<String> templateUrls, String tileListUrl) {
        return new RasterSource.RasterTileSource(name, minZoom, maxZoom, templateUrls, tileListUrl);
    }

    public static MapSource createRasterSource(RasterSource.LayerPosition layerPosition, List<RasterSource.RasterTileSource> sources) {
        return new RasterSource(layerPosition, sources);
    }

    public static VectorSource createVectorSource(List<String> layerNames) {
        return new VectorSource(layerNames);
    }

    public static SatelliteSource createSatelliteSource(String accessToken) {
        return new SatelliteSource(accessToken);
    }

    /**
     * A null list gives an empty list; null entries are skipped and the order is kept.
     */
    public static List<String> convertSources(List<BaseMap.Source> sources) {
        List<String> names = new ArrayList<>();
        if (sources != null) {
            for (BaseMap.Source source : sources) {
                if (source != null) {
                    names.add(source.mRawValue);
                }
            }
        }
        return names;
    }

    /** Adds all sources to the style root, then drops the app's source entries nobody added and the layers using missing sources. */
    public static void applySources(ObjectNode root, List<MapSource> sources) {
        // Jackson creates the sources node and the layers array when the style has none;
        // subclasses receive the sources node as their root.
        ObjectNode sourcesNode = root.with("sources");
        ArrayNode layers = root.withArray("layers");
        Set<String> keep = new HashSet<>();
        for (MapSource source : sources) {
            source.addToStyle(sourcesNode, layers, keep);
        }
        // Pruning waits until every source has run, so a name recorded by any of them survives.
        // Entries that SourceGroup.isManaged rejects stay in any case.
        for (Iterator<Map.Entry<String, JsonNode>> it = sourcesNode.fields(); it.hasNext(); ) {
            String name = it.next().getKey();
            if (SourceGroup.isManaged(name) && !keep.contains(name)) {
                it.remove();
            }
        }
        // Runs after the source pruning, so layers of just-removed sources are removed too. Layers
        // without a text source, such as a background layer, stay.
        for (Iterator<JsonNode> it = layers.iterator(); it.hasNext(); ) {
            JsonNode source = it.next().get("source");
            if (source != null && source.isTextual() && !sourcesNode.has(source.textValue())) {
                it.remove();
            }
        }
    }

    static ObjectNode rasterLayer(String id, String source) {
        ObjectNode layer = JsonNodeFactory.instance.objectNode().put("id", id).put("type", "raster").put("source", source);
        layer.putObject("paint").put("raster-opacity", 1.0);
        return layer;
    }

    static void insertLayer(ArrayNode layers, ObjectNode layer, boolean top) {
        for (JsonNode existing : layers) {
            // A layer whose id is already present is not added again, so the first one wins.
            if (layer.path("id").equals(existing.path("id"))) {
                return;
            }
        }
        if (top) {
            layers.add(layer);
        } else {
            // Places the layer below everything but the leading background layers: with
            // [background, water, roads] the index is 1, between background and water.
            int index = 0;
            while (index < layers.size() && "background".equals(layers.get(index).path("type").asText())) {
                index++;
            }
            layers.insert(index, layer);
        }
    }
}
