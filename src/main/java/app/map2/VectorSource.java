/*
 * Holds the names of the data layers the base map combines. When it is added to a style, it writes
 * one vector source whose tile template puts those names, joined with "_", into a single tile
 * server path. It then records that source's name in sourcesToKeep, the set the caller passes in
 * for the sources the style keeps.
 */
package app.map2;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The vector tiles of the base map's data sources, served by the tile server as one tile set. */
public class VectorSource extends MapSource {
    private final List<String> layerNames;

    @JsonCreator
    public VectorSource(@JsonProperty("layerNames") List<String> layerNames) {
        this.layerNames = layerNames != null ? new ArrayList<>(layerNames) : new ArrayList<>();
    }

    public List<String> getLayerNames() {
        return layerNames;
    }

    public String getTemplateUrl() {
        return "http://tileserver/map/v1/pbf/" + UriBuilder.joinTokens("_", layerNames) + "/{z}/{x}/{y}/t.pbf";
    }

    @Override
    public void addToStyle(@NonNull ObjectNode root, @NonNull ArrayNode layers, @NonNull Set<String> sourcesToKeep) {
        // With no layer names, no source is written and nothing is added to sourcesToKeep.
        if (layerNames.isEmpty()) {
            return;
        }
        String name = SourceGroup.VECTOR.mRawValue;
        // Gets the object under root named by the group, or creates it, so a source already there
        // is updated in place.
        ObjectNode source = root.with(name);
        source.put("type", "vector");
        // A maxzoom already in the style wins, and 14 is only the fallback.
        if (!source.has("maxzoom")) {
            source.put("maxzoom", 14);
        }
        // Dropping url and putting a fresh tiles array leaves the template as the only tile
        // location. putArray replaces any earlier tiles.
        source.remove("url");
        source.putArray("tiles").add(getTemplateUrl());
        sourcesToKeep.add(name);
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.VECTOR;
    }
}
