package com.zendelix.sdk.objects.geojson;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.utils.CollectionUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Utility class for GeoJson objects.
 */
public class GeoJsonUtils {

    /**
     * Determines the bounding box of the provided {@link GeoJson} objects.
     * Will return {@code null} if the boundaries can't be determined.
     *
     * @param geoJsons the GeoJson objects
     * @return the bounding box
     */
    public static BoundingBox bbox(List<? extends GeoJson> geoJsons) {
        // Collects only the two corners of each valid box; the builder then spans all of them, so
        // two boxes with corners (1,1)-(2,2) and (5,5)-(6,6) yield (1,1)-(6,6).
        List<ApiLocation> borderPoints = new ArrayList<>();

        for (GeoJson geoJson : geoJsons) {
            if (geoJson == null) {
                continue;
            }

            BoundingBox bbox = geoJson.getBbox();
            if (bbox != null && bbox.isValid()) {
                borderPoints.add(bbox.getNorthEast());
                borderPoints.add(bbox.getSouthWest());
            }
        }

        // Returns null when the list is empty, holds only nulls, or no element has a valid box;
        // the list itself must not be null.
        return borderPoints.isEmpty() ? null : BoundingBox.builder().points(borderPoints).build();
    }

    /**
     * Returns the value for the provided key in a {@code "meta"} member, if present.
     *
     * @param geoJson the {@link GeoJson} object
     * @param key the key to look for
     * @return the value
     */
    public static Object getMetaValue(GeoJson geoJson, String key) {
        // The visitor picks the "meta" member of whatever concrete type the object has; geometries
        // delegate to it through the adapter.
        MetaExtractorAction action = new MetaExtractorAction();
        geoJson.apply(action);

        Object meta = action.getMeta();
        // A non-map meta value, such as a string or a list, is treated as if no meta were present.
        if (meta != null && meta instanceof Map) {
            return ((Map<?, ?>) meta).get(key);
        }

        return null;
    }

    /**
     * Helper method to retrieve (numeric) meta values.
     *
     * @param geoJson the {@link GeoJson} object
     * @param key the key to look for
     * @return the value as {@link Double}
     * @see #getMetaValue(GeoJson, String)
     */
    public static Double getMetaValueAsDouble(GeoJson geoJson, String key) {
        // Only Integer, Double and BigDecimal are converted; Long, Float or a numeric string yield
        // null instead of a number.
        Object value = getMetaValue(geoJson, key);
        if (value instanceof Integer) {
            return ((Integer) value).doubleValue();
        } else if (value instanceof Double) {
            return (Double) value;
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).doubleValue();
        } else {
            return null;
        }
    }

    /**
     * Returns all coordinates of the provided {@link GeoJson} objects. Nested structures like
     * {@link MultiPoint} are flattened, or in other words: all {@link ApiLocation}'s will be
     * collected in the returned list of coordinates, and other informations might be discarded.
     *
     * @param geoJsons the GeoJson objects
     * @return the list of coordinates
     */
    public static List<ApiLocation> joinedCoordinates(List<? extends GeoJson> geoJsons) {
        List<ApiLocation> locations = new ArrayList<>();

        for (GeoJson geoJson : geoJsons) {
            if (geoJson == null) {
                continue;
            }

            // Null entries are skipped, but the per-object list is added as is, so each element
            // type must return a non-null list.
            locations.addAll(geoJson.joinedCoordinates());
        }

        return locations;
    }

    /**
     * Returns all time positions of the provided {@link GeoJson} objects. Similar to
     * {@link #joinedCoordinates(List)} all nested structures like {@link MultiPoint}
     * are flattened.
     *
     * @param geoJsons the GeoJson objects
     * @return the list of timestamps
     */
    public static List<Long> joinedTimestamps(List<? extends GeoJson> geoJsons) {
        List<Long> timestamps = new ArrayList<>();

        for (GeoJson geoJson : geoJsons) {
            if (geoJson == null) {
                continue;
            }

            timestamps.addAll(geoJson.joinedTimestamps());
        }

        return timestamps;
    }

    /**
     * Determines the two-dimensional length in meters of the provided {@link GeoJson} object.
     *
     * @param geoJson the GeoJson object
     * @return the length
     * @see #length(List)
     */
    public static double length(GeoJson geoJson) {
        return length(CollectionUtils.wrap(geoJson));
    }

    /**
     * Determines the two-dimensional length in meters of the provided {@link GeoJson} objects.
     *
     * @param geoJsons the GeoJson objects
     * @return the length
     */
    public static double length(List<? extends GeoJson> geoJsons) {
        // Segments are summed per object only; previousPoint is reset for each element, so no
        // distance is counted between the end of one object and the start of the next.
        double lineLength = 0.0;

        for (GeoJson geoJson : geoJsons) {
            if (geoJson == null) {
                continue;
            }
            List<ApiLocation> points = geoJson.joinedCoordinates();
            ApiLocation previousPoint = null;
            for (int j = 0; j < points.size(); j++) {
                ApiLocation currentPoint = points.get(j);
                // Invalid points are skipped without breaking the line, so the segment joins the
                // last valid point to the next valid one, bridging the gap.
                if (!currentPoint.isValid()) {
                    continue;
                }
                if (previousPoint != null) {
                    lineLength += currentPoint.distanceTo(previousPoint);
                }
                previousPoint = currentPoint;
            }
        }

        return lineLength;
    }

    /**
     * Determines the maximum altitude of the provided {@link GeoJson}.
     *
     * @param geoJson the GeoJson object
     * @return the maximum altitude, or {@code null} if no altitude values are available
     * @see #maxAltitude(List)
     */
    public static Double maxAltitude(GeoJson geoJson) {
        return maxAltitude(CollectionUtils.wrap(geoJson));
    }

    /**
     * Determines the maximum altitude of the provided {@link GeoJson}s.
     *
     * @param geoJsons the GeoJson objects
     * @return the maximum altitude, or {@code null} if no altitude values are available
     */
    public static Double maxAltitude(List<? extends GeoJson> geoJsons) {
        // Stays null until a valid point with altitude is seen, so the result distinguishes "no
        // data" from a real altitude of 0.
        Double altitudeMax = null;

        for (GeoJson geoJson : geoJsons) {
            if (geoJson == null) {
                continue;
            }
            List<ApiLocation> locations = geoJson.joinedCoordinates();
            for (int i = 0; i < locations.size(); i++) {
                ApiLocation apiLocation = locations.get(i);
                if (apiLocation.isValid() && apiLocation.hasAltitude()) {
                    // The first altitude seeds the maximum; later ones are compared with Math.max,
                    // so negative altitudes are handled correctly.
                    altitudeMax = (altitudeMax == null) ? apiLocation.getAltitude()
                            : Math.max(altitudeMax, apiLocation.getAltitude());
                }
            }
        }

        return altitudeMax;
    }

    /**
     * Determines the minimum altitude of the provided {@link GeoJson}.
     *
     * @param geoJson the GeoJson object
     * @return the minimum altitude, or {@code null} if no altitude values are available
     * @see #minAltitude(List)
     */
    public static Double minAltitude(GeoJson geoJson) {
        return minAltitude(CollectionUtils.wrap(geoJson));
    }

    /**
     * Determines the minimum altitude of the provided {@link GeoJson}s.
     *
     * @param geoJsons the GeoJson objects
     * @return the minimum altitude, or {@code null} if no altitude values are available
     */
    public static Double minAltitude(List<? extends GeoJson> geoJsons) {
        Double altitudeMin = null;

        for (GeoJson geoJson : geoJsons) {
            if (geoJson == null) {
                continue;
            }
            List<ApiLocation> locations = geoJson.joinedCoordinates();
            for (int i = 0; i < locations.size(); i++) {
                ApiLocation apiLocation = locations.get(i);
                if (apiLocation.isValid() && apiLocation.hasAltitude()) {
                    // Mirrors maxAltitude: seeded by the first altitude found, then narrowed with
                    // Math.min.
                    altitudeMin = (altitudeMin == null) ? apiLocation.getAltitude()
                            : Math.min(altitudeMin, apiLocation.getAltitude());
                }
            }
        }
        return altitudeMin;
    }

    /**
     * Reverses the geometry of the provided {@link GeoJson} object.
     *
     * @param geoJson the GeoJson
     * @return the reversed GeoJson object
     */
    public static GeoJson reverse(GeoJson geoJson) {
        ReverseAction action = new ReverseAction();
        // The result is null for types the visitor does not handle; all element types handled in
        // ReverseAction set it.
        geoJson.apply(action);

        return action.getReversedGeoJson();
    }

    /**
     * Merges and normalizes multiple {@link GeoJson} objects into a single {@link GeoJsonFeatureCollection}.
     *
     * @param geoJsons the list of (normalized) GeoJson objects
     * @return the merged {@link GeoJsonFeatureCollection}
     * @see #normalize(GeoJson)
     */
    public static GeoJsonFeatureCollection merge(List<? extends GeoJson> geoJsons) {
        // A single collection is returned as the same instance, not copied, and its bbox is kept
        // as is; a null first element here throws.
        if (geoJsons.size() == 1 && geoJsons.get(0).getType() == GeoJson.Type.FEATURE_COLLECTION) {
            return (GeoJsonFeatureCollection) geoJsons.get(0);
        }

        List<GeoJsonFeature> features = new ArrayList<>();
        // The action appends into the features list passed to it, so it must be created after that
        // list and before the loop.
        GeoJsonAction action = new MergeAction(features);
        List<ApiLocation> borderPoints = new ArrayList<>();

        for (GeoJson geoJson : geoJsons) {
            if (geoJson == null) {
                continue;
            }

            // Features keep their own object; bare geometries are wrapped with asFeature, and
            // collections contribute each member in order.
            geoJson.apply(action);

            BoundingBox bbox = geoJson.getBbox();
            if (bbox != null && bbox.isValid()) {
                borderPoints.add(bbox.getNorthEast());
                borderPoints.add(bbox.getSouthWest());
            }
        }

        return GeoJsonFeatureCollection.builder()
                .features(features)
                .bbox(borderPoints.isEmpty() ? null : BoundingBox.builder().points(borderPoints).build())
                .build();
    }

    /**
     * Visitor that flattens any GeoJson into the shared feature list owned by the caller; it holds
     * no other state.
     */
    public static class MergeAction extends GeoJsonActionAdapter {

        private final List<GeoJsonFeature> mFeatures;

        public MergeAction(List<GeoJsonFeature> features) {
            mFeatures = features;
        }

        @Override
        public void handle(GeoJsonFeature geoJsonFeature) {
            mFeatures.add(geoJsonFeature);
        }

        @Override
        public void handle(GeoJsonFeatureCollection geoJsonFeatureCollection) {
            for (GeoJsonFeature feature : geoJsonFeatureCollection.getFeatures()) {
                mFeatures.add(feature);
            }
        }

        @Override
        public void handle(GeoJsonGeometry<?> geoJsonGeometry) {
            // Turns a bare geometry into a feature so the merged result contains only features.
            handle(geoJsonGeometry.asFeature());
        }

        @Override
        public void handle(GeometryCollection geometryCollection) {
            for (GeoJsonGeometry<?> geoJsonGeometry : geometryCollection.getGeometries()) {
                handle(geoJsonGeometry.asFeature());
            }
        }
    }

    /**
     * Normalizes the provided {@link GeoJson} object into a {@link GeoJsonFeatureCollection}.
     *
     * @param geoJson the GeoJson object
     * @return the normalize {@link GeoJsonFeatureCollection}
     * @see #merge(List)
     */
    public static GeoJsonFeatureCollection normalize(GeoJson geoJson) {
        NormalizeAction action = new NormalizeAction();
        geoJson.apply(action);

        return action.getFeatureCollection();
    }

    /**
     * Visitor producing one feature collection; a collection passes through unchanged, everything
     * else is wrapped.
     */
    public static class NormalizeAction extends GeoJsonActionAdapter {

        private GeoJsonFeatureCollection mFeatureCollection;

        private NormalizeAction() {

        }

        GeoJsonFeatureCollection getFeatureCollection() {
            return mFeatureCollection;
        }

        @Override
        public void handle(GeoJsonFeatureCollection geoJsonFeatureCollection) {
            mFeatureCollection = geoJsonFeatureCollection;
        }

        @Override
        public void handle(GeoJsonFeature geoJsonFeature) {
            // The wrapper takes over the feature's bbox, which may be null.
            mFeatureCollection = GeoJsonFeatureCollection.builder()
                    .features(CollectionUtils.wrap(geoJsonFeature))
                    .bbox(geoJsonFeature.getBbox())
                    .build();
        }

        @Override
        public void handle(GeoJsonGeometry<?> geoJsonGeometry) {
            handle(geoJsonGeometry.asFeature());
        }

        @Override
        public void handle(GeometryCollection geometryCollection) {
            List<GeoJsonFeature> features = new ArrayList<>();
            for (GeoJsonGeometry<?> geometry : geometryCollection.getGeometries()) {
                GeoJsonFeature feature = geometry.asFeature();
                features.add(feature);
            }

            // Each geometry becomes its own feature; the collection's bbox, computed when not
            // stored, is copied onto the result.
            mFeatureCollection = GeoJsonFeatureCollection.builder()
                    .features(features)
                    .bbox(geometryCollection.getBbox())
                    .build();
        }
    }

    /**
     * Visitor that records the "meta" value of the visited object; it stays null if no handler
     * runs.
     */
    public static class MetaExtractorAction extends GeoJsonActionAdapter {

        private Object mMeta;

        private MetaExtractorAction() {

        }

        Object getMeta() {
            return mMeta;
        }

        @Override
        public void handle(GeoJsonFeatureCollection geoJsonFeatureCollection) {
            mMeta = geoJsonFeatureCollection.get("meta");
        }

        @Override
        public void handle(GeoJsonFeature geoJsonFeature) {
            mMeta = geoJsonFeature.get("meta");
        }

        @Override
        public void handle(GeoJsonGeometry<?> geoJsonGeometry) {
            mMeta = geoJsonGeometry.get("meta");
        }

        @Override
        public void handle(GeometryCollection geometryCollection) {
            mMeta = geometryCollection.get("meta");
        }

    }

    public static class ReverseAction extends GeoJsonActionAdapter {

        private GeoJson mReversedGeoJson;

        public ReverseAction() {

        }

        GeoJson getReversedGeoJson() {
            return mReversedGeoJson;
        }

        @Override
        public void handle(GeoJsonFeature geoJsonFeature) {
            // Reverses only the geometry; properties and other fields of the feature are copied
            // unchanged through newBuilder.
            GeoJsonGeometry<?> reversedGeometry = (GeoJsonGeometry<?>) reverse(geoJsonFeature.getGeometry());
            mReversedGeoJson = geoJsonFeature.newBuilder().geometry(reversedGeometry).build();
        }

        @Override
        public void handle(GeoJsonFeatureCollection geoJsonFeatureCollection) {
            List<GeoJsonFeature> originalFeatures = geoJsonFeatureCollection.getFeatures();
            List<GeoJsonFeature> reversedFeatures = new ArrayList<>(originalFeatures.size());
            for (GeoJsonFeature originalFeature : originalFeatures) {
                // Inserting at index 0 reverses the feature order while each feature's own
                // geometry is reversed too, so the last path becomes the first.
                reversedFeatures.add(0, (GeoJsonFeature) reverse(originalFeature));
            }
            mReversedGeoJson = geoJsonFeatureCollection.newBuilder().features(reversedFeatures).build();
        }

        @Override
        public void handle(GeometryCollection geometryCollection) {
            List<? extends GeoJsonGeometry<?>> originalGeometries = geometryCollection.getGeometries();
            List<GeoJsonGeometry<?>> reversedGeometries = new ArrayList<>(originalGeometries.size());
            for (GeoJsonGeometry<?> originalGeometry : originalGeometries) {
                // Same as for features: the order of members and each member's coordinates are
                // both reversed.
                reversedGeometries.add(0, (GeoJsonGeometry<?>) reverse(originalGeometry));
            }
            mReversedGeoJson = geometryCollection.newBuilder().geometries(reversedGeometries).build();
        }

        @Override
        public void handle(Point point) {
            // A single point has no direction, so only a copy is made.
            mReversedGeoJson = point.newBuilder().build();
        }

        @Override
        public void handle(LineString lineString) {
            // Copied before reversing so the source LineString's coordinate list is never changed.
            ArrayList<ApiLocation> lineCoords = new ArrayList<>(lineString.getCoordinates());
            Collections.reverse(lineCoords);
            mReversedGeoJson = lineString.newBuilder().coordinates(lineCoords).build();
        }

        @Override
        public void handle(Polygon polygon) {
            // Polygons are copied without changing their winding
            mReversedGeoJson = polygon.newBuilder().build();
        }

        @Override
        public void handle(MultiPoint multiPoint) {
            ArrayList<ApiLocation> points = new ArrayList<>(multiPoint.getCoordinates());
            Collections.reverse(points);
            mReversedGeoJson = multiPoint.newBuilder().coordinates(points).build();
        }

        @Override
        public void handle(MultiLineString multiLineString) {
            List<List<ApiLocation>> originalLines = multiLineString.getCoordinates();
            List<List<ApiLocation>> reversedLines = new ArrayList<>(originalLines.size());
            for (List<ApiLocation> originalLine : originalLines) {
                List<ApiLocation> reversedLine = new ArrayList<>(originalLine);
                Collections.reverse(reversedLine);
                // Both the line order and each line's points are reversed, so the whole path is
                // walked backwards: [[a,b],[c,d]] becomes [[d,c],[b,a]].
                reversedLines.add(0, reversedLine);
            }

            mReversedGeoJson = multiLineString.newBuilder().coordinates(reversedLines).build();
        }

        @Override
        public void handle(MultiPolygon multiPolygon) {
            // Polygons are copied without changing their winding
            mReversedGeoJson = multiPolygon.newBuilder().build();
        }
    }

    // Adapter class to avoid having to implement Empty methods

    public static class GeoJsonActionAdapter implements GeoJsonAction {

        @Override
        public void handle(GeoJsonFeatureCollection geoJsonFeatureCollection) {

        }

        @Override
        public void handle(GeoJsonFeature geoJsonFeature) {

        }

        @Override
        public void handle(GeometryCollection geometryCollection) {

        }

        /**
         * The specific geometry handlers fall through to the generic geometry handler, so
         * subclasses may override only that one.
         */
        @Override
        public void handle(Point point) {
            handle((GeoJsonGeometry<?>) point);
        }

        @Override
        public void handle(MultiPoint multiPoint) {
            handle((GeoJsonGeometry<?>) multiPoint);
        }

        @Override
        public void handle(LineString lineString) {
            handle((GeoJsonGeometry<?>) lineString);
        }

        @Override
        public void handle(MultiLineString multiLineString) {
            handle((GeoJsonGeometry<?>) multiLineString);
        }

        @Override
        public void handle(Polygon polygon) {
            handle((GeoJsonGeometry<?>) polygon);
        }

        @Override
        public void handle(MultiPolygon multiPolygon) {
            handle((GeoJsonGeometry<?>) multiPolygon);
        }

        /**
         * Default no-op; types not overridden in a subclass are simply ignored.
         */
        public void handle(GeoJsonGeometry<?> geometry) {

        }
    }
}
