/*
 * Writes the chosen season into the style's root metadata and removes each layer whose own
 * metadata holds a text season that differs from it. Layers without such a season stay.
 */
package app.map2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;

/** The season a style shows: layers with a "season" metadata entry of another season are dropped. */
public enum Season2 {
    SUMMER("summer"), WINTER("winter"), OVERLAY("overlay");

    public final String mRawValue;

    Season2(String rawValue) {
        this.mRawValue = rawValue;
    }

    public static void applyTo(ObjectNode root, Season2 season) {
        root.with("metadata").put("season", season.mRawValue);
        for (Iterator<JsonNode> it = root.withArray("layers").iterator(); it.hasNext(); ) {
            JsonNode layerSeason = it.next().path("metadata").path("season");
            // A missing or non-text season keeps the layer, because path() returns a missing node
            // rather than null.
            if (layerSeason.isTextual() && !season.mRawValue.equals(layerSeason.textValue())) {
                it.remove();
            }
        }
    }
}
