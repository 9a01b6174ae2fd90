/*
 * Writes configured raster tile sources into a style json. Each tile source with at least one
 * template URL becomes a 256-pixel raster source, named by the top or bottom group prefix and its
 * own name and carrying its zoom range and URLs. Each also gets a full-opacity raster layer of the
 * same id. Top layers are appended above all others; bottom ones are placed just above the leading
 * background layers.
 */
package app.map2;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Raster tiles of the base map (bottom) or of an overlay (top), one style source per tile source. */
public class RasterSource extends MapSource {

    public enum LayerPosition {BOTTOM, TOP}

    public static class RasterTileSource {
        private final String name;
        private final int minZoom;
        private final int maxZoom;
        private final List<String> templateUrls;
        private final String tileListUrl;

        @JsonCreator
        public RasterTileSource(
                @JsonProperty("name") String name,
                @JsonProperty("minZoom") int minZoom,
                @JsonProperty("maxZoom") int maxZoom,
                @JsonProperty("templateUrls") List<String> templateUrls,
                @JsonProperty("tileListUrl") String tileListUrl
        ) {
            this.name = name;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
            // Copied, and null becomes empty, so later changes to the caller's list don't reach
            // this object.
            this.templateUrls = templateUrls != null ? new ArrayList<>(templateUrls) : new ArrayList<>();
            this.tileListUrl = tileListUrl;
        }

        public String getName() { return name; }

        public int getMinZoom() { return minZoom; }

        public int getMaxZoom() { return maxZoom; }

        public List<String> getTemplateUrls() { return templateUrls; }

        public String getTileListUrl() { return tileListUrl; }
    }

    private final LayerPosition layerPosition;
    private final List<RasterTileSource> sources;

    @JsonCreator
    public RasterSource(@JsonProperty("layerPosition") LayerPosition layerPosition, @JsonProperty("sources") List<RasterTileSource> sources) {
        this.layerPosition = layerPosition;
        // Copied the same way; an empty list writes nothing.
        this.sources = sources != null ? new ArrayList<>(sources) : new ArrayList<>();
    }

    public LayerPosition getLayerPosition() { return layerPosition; }

    public List<RasterTileSource> getSources() { return sources; }

    @Override
    public void addToStyle(@NonNull ObjectNode root, @NonNull ArrayNode layers, @NonNull Set<String> sourcesToKeep) {
        // A null position counts as bottom.
        boolean top = layerPosition == LayerPosition.TOP;
        String prefix = (top ? SourceGroup.RASTER_TOP : SourceGroup.RASTER_BOTTOM).mRawValue;
        // bottom layers go in reverse so the first configuration ends up lowest
        List<RasterTileSource> ordered = new ArrayList<>(sources);
        // With sources [A, B], B is inserted first at the slot above the backgrounds, then A at
        // the same slot, which pushes B up.
        if (!top) {
            java.util.Collections.reverse(ordered);
        }
        for (RasterTileSource tileSource : ordered) {
            // A tile source without template URLs adds no source or layer, and its name is not
            // recorded.
            if (tileSource.getTemplateUrls().isEmpty()) {
                continue;
            }
            String sourceName = prefix + "-" + tileSource.getName();
            // putObject replaces an entry of the same name already in the sources node, even when
            // insertLayer below skips the existing layer.
            ObjectNode source = root.putObject(sourceName)
                    .put("type", "raster")
                    .put("tileSize", 256)
                    .put("minzoom", tileSource.getMinZoom())
                    .put("maxzoom", tileSource.getMaxZoom());
            ArrayNode tiles = source.putArray("tiles");
            for (String url : tileSource.getTemplateUrls()) {
                tiles.add(url);
            }
            sourcesToKeep.add(sourceName);
            insertLayer(layers, rasterLayer(sourceName, sourceName), top);
        }
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.RASTER;
    }
}
