package com.zendelix.sdk.objects.geojson;

/**
 * Visitor over the GeoJson types; each type's apply calls the handle overload for its own class.
 */
public interface GeoJsonAction {

    void handle(GeoJsonFeatureCollection geoJsonFeatureCollection);

    void handle(GeoJsonFeature geoJsonFeature);

    void handle(GeometryCollection geometryCollection);

    void handle(Point point);

    void handle(MultiPoint multiPoint);

    void handle(LineString lineString);

    void handle(MultiLineString multiLineString);

    void handle(Polygon polygon);

    void handle(MultiPolygon multiPolygon);
}
