/*
 * Adds one fixed-URL raster overlay to a style: a 256-pixel raster source and a full-opacity
 * raster layer with the same id, drawn above all other layers.
 */
package app.map2;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Set;

/** A raster overlay layer (avalanche terrain, snow depth, terrain aspect) drawn on top of the map. */
public class ExternalRasterSource extends MapSource {
    public final RasterOverlay overlay;

    @JsonCreator
    public ExternalRasterSource(@JsonProperty("overlay") RasterOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void addToStyle(@NonNull ObjectNode root, @NonNull ArrayNode layers, @NonNull Set<String> sourcesToKeep) {
        // The name joins the external raster group's raw value and the overlay's, so the avalanche
        // overlay's name ends in -athm. It is also recorded so that applySources keeps it.
        String name = SourceGroup.RASTER_EXTERNAL.mRawValue + "-" + overlay.mRawValue;
        root.putObject(name).put("type", "raster").put("tileSize", 256).putArray("tiles").add(overlay.getTemplateUrl());
        sourcesToKeep.add(name);
        insertLayer(layers, rasterLayer(name, name), true);
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.EXTERNAL_RASTER;
    }
}
