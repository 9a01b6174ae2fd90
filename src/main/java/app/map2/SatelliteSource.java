/*
 * Adds a satellite raster source to a map style when an access token is present. addToStyle puts a
 * 256-pixel raster source named "raster-hybrid", pointing at the satellite tile JSON with the
 * token, on the style root and marks the hybrid source group to keep; without a token it only
 * logs.
 */
package app.map2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.jetbrains.annotations.NotNull;

import java.util.Set;

import app.ui.fragments.Logger2;

public class SatelliteSource extends MapSource {
    /**
     * May be null, in which case addToStyle adds nothing.
     */
    public final String accessToken;

    @JsonCreator
    public SatelliteSource(
            @Nullable final String accessToken
    ) {
        this.accessToken = accessToken;
    }

    @Override
    public void addToStyle(
            @NonNull final ObjectNode root,
            @NonNull final ArrayNode layers,
            @NonNull final Set<String> sourcesToKeep
    ) {

        if (accessToken != null) {
            sourcesToKeep.add(SourceGroup.RASTER_HYBRID.mRawValue);
            // The token is concatenated into the URL without encoding.
            root.set(
                    "raster-hybrid",
                    JsonNodeFactory.instance.objectNode()
                            .put("type", "raster")
                            .put("tileSize", 256)
                            .put("url", "https://api.mapbox.com/v4/mapbox.satellite.json?access_token=" + accessToken + "&secure")
            );
        }else{
            Logger2.log(SatelliteSource.class.getName(), "SatelliteSource: Missing Mapbox access token. Cannot create raster-hybrid source");
        }

    }

    @Override
    public SourceType getSourceType() {
        return SourceType.SATELLITE;
    }

    @NotNull
    @JsonIgnore
    @Override
    public String toString() {
        // Leaves the access token out of the text.
        return "SatelliteSource{" +
                '}';
    }
}
