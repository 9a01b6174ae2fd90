package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeature;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;

import java.util.List;

/**
 * Turns a plain GeoJSON object (as stored by the legacy route editor) into a {@link TourPath}.
 */
public class EditGeoJsonConverter {

    /**
     * Each feature with coordinates becomes one segment starting at its first coordinate; a last
     * segment without route marks the end, its point taken from the previous segment. Null when
     * the object is no GeoJSON or has no coordinates.
     */
    public static TourPath asPath(ObjectNode geoJson) {
        GeoJson parsed;
        try {
            parsed = ObjectMappers.getSharedValidatingMapper().treeToValue(geoJson, GeoJson.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            return null;
        }
        if (parsed == null) {
            return null;
        }

        TourPath.Builder builder = TourPath.builder();
        boolean hasSegments = false;
        for (GeoJsonFeature feature : GeoJsonUtils.normalize(parsed).getFeatures()) {
            List<ApiLocation> coordinates = feature.joinedCoordinates();
            if (coordinates == null || coordinates.isEmpty()) {
                continue;
            }
            builder.add(Segment.builder()
                .from(feature)
                .meta(Segment.Meta.builder().point(coordinates.get(0)).build())
                .build());
            hasSegments = true;
        }
        if (!hasSegments) {
            return null;
        }
        return builder.add(Segment.builder().build()).build();
    }
}
