/*
 * Removes layers from a parsed style json in place, in one pass. Each layer's metadata is compared
 * with the overlay names, the chosen base layer set and the style name. Layers without a metadata
 * object stay.
 */
package app.map2;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Filters the layers of a style json by their metadata: "overlay" names the overlay a layer belongs
 * to, "baseStyle" the base layer set ("base" or "hybrid"), "styles" the style names showing it.
 */
public final class MapStyleLayers {

    public enum BaseStyleType {
        NONE(null), BASE("base"), HYBRID("hybrid");

        public final String mRawValue;

        BaseStyleType(String rawValue) {
            this.mRawValue = rawValue;
        }
    }

    private MapStyleLayers() {
    }

    public static void filterLayers(Context context, ObjectNode root, BaseMapStyle.Name styleName,
                                    List<BaseMapOverlay> overlays, List<BaseMapOverlay> activeOverlays, BaseStyleType layerMode) {
        Set<String> active = names(activeOverlays);
        Set<String> available = names(overlays);
        for (Iterator<JsonNode> it = root.withArray("layers").iterator(); it.hasNext(); ) {
            JsonNode metadata = it.next().path("metadata");
            if (!metadata.isObject()) {
                continue;
            }
            String overlay = metadata.path("overlay").asText(null);
            String baseStyle = metadata.path("baseStyle").asText(null);
            JsonNode styles = metadata.path("styles");
            boolean keep;
            // An overlay layer stays only if its overlay is both offered and active. Other layers
            // stay when they name no base layer set or the one asked for. With NONE, whose raw
            // value is null, every layer that names a set is removed.
            if (overlay != null) {
                keep = available.contains(overlay) && active.contains(overlay);
            } else {
                keep = baseStyle == null || baseStyle.equals(layerMode.mRawValue);
            }
            // A styles list can only narrow the result: a kept layer listing styles A and B is
            // removed for style C. With no style name, the list is ignored.
            if (keep && styles.isArray() && styleName != null) {
                boolean listed = false;
                for (JsonNode style : styles) {
                    listed |= styleName.mRawValue.equals(style.asText());
                }
                keep = listed;
            }
            if (!keep) {
                it.remove();
            }
        }
    }

    /**
     * Null overlays and overlays without a name are skipped.
     */
    private static Set<String> names(List<BaseMapOverlay> overlays) {
        Set<String> names = new HashSet<>();
        for (BaseMapOverlay overlay : overlays) {
            if (overlay != null && overlay.getOverlayName() != null) {
                names.add(overlay.getOverlayName().mRawValue);
            }
        }
        return names;
    }
}
