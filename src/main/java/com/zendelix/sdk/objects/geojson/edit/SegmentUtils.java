package com.zendelix.sdk.objects.geojson.edit;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Values derived from a path's {@link Segment}s, computed on every call.
 */
public class SegmentUtils {

    /**
     * The main routes of all segments merged into one collection, in segment order.
     */
    public static GeoJsonFeatureCollection asGeoJson(List<Segment> segments) {
        List<GeoJsonFeatureCollection> mains = new ArrayList<>();
        for (Segment segment : segments) {
            if (segment != null && segment.asGeoJson() != null) {
                mains.add(segment.asGeoJson());
            }
        }
        return GeoJsonUtils.merge(mains);
    }

    /**
     * The smallest box enclosing the boxes of all segments; null when no segment has one.
     */
    public static BoundingBox getBbox(List<Segment> segments) {
        List<ApiLocation> borderPoints = new ArrayList<>();
        for (Segment segment : segments) {
            BoundingBox bbox = segment != null ? segment.getBbox() : null;
            if (bbox != null && bbox.isValid()) {
                borderPoints.add(bbox.getNorthEast());
                borderPoints.add(bbox.getSouthWest());
            }
        }
        return borderPoints.isEmpty() ? null : BoundingBox.builder().points(borderPoints).build();
    }

    /**
     * The point of the first segment that has one, i.e. where the path starts.
     */
    public static ApiLocation getPoint(List<Segment> segments) {
        for (Segment segment : segments) {
            ApiLocation point = segment != null ? segment.getPoint() : null;
            if (point != null) {
                return point;
            }
        }
        return null;
    }
}
