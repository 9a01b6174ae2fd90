// Stand-in for MapLibre's native style sources: each source keeps its id, URL and GeoJSON data and answers queries from it.
package stubs.maplibre;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.mapboxsdk.geometry.LatLngQuad;
import com.mapbox.mapboxsdk.style.sources.CustomGeometrySource;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.ImageSource;
import com.mapbox.mapboxsdk.style.sources.RasterDemSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.UnknownSource;
import com.mapbox.mapboxsdk.style.sources.VectorSource;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = Source.class, isInAndroidSdk = false)
public class ShadowSource {
    @RealObject protected Source real;

    protected Node init(String kind, String id, Object urlOrData) {
        Node n = Node.attach(real, kind, id, null);
        if (urlOrData instanceof String) n.url = (String) urlOrData;
        else if (urlOrData != null) n.url = String.valueOf(urlOrData);
        return n;
    }

    protected Node node() { return Node.of(real); }

    @Implementation protected String nativeGetId() { return node().id; }

    @Implementation protected String nativeGetAttribution() { return (String) node().props.get("attribution"); }

    @Implements(value = GeoJsonSource.class, isInAndroidSdk = false)
    public static class GeoJson extends ShadowSource {
        @Implementation protected void initialize(String id, Object options) { init("geojson", id, null); }

        @Implementation protected void nativeSetUrl(String url) { node().url = url; }

        @Implementation protected String nativeGetUrl() { return node().url; }

        @Implementation protected void nativeSetGeoJsonString(String json) { node().data = json; }

        @Implementation protected void nativeSetFeatureCollection(FeatureCollection data) { node().data = data; }

        @Implementation protected void nativeSetFeature(Feature data) { node().data = data; }

        @Implementation protected void nativeSetGeometry(Geometry data) { node().data = data; }

        /**
         * This stub ignores the filter and returns every feature held in the source's data, while
         * MapLibre applies the filter.
         */
        @Implementation protected Feature[] querySourceFeatures(Object[] filter) { return node().features().toArray(new Feature[0]); }

        /**
         * This stub never reads clustering options, so no cluster exists and children and leaves
         * always come back empty.
         */
        @Implementation protected Feature[] nativeGetClusterChildren(Feature cluster) { return new Feature[0]; }

        @Implementation protected Feature[] nativeGetClusterLeaves(Feature cluster, long limit, long offset) { return new Feature[0]; }
    }

    @Implements(value = VectorSource.class, isInAndroidSdk = false)
    public static class Vector extends ShadowSource {
        @Implementation protected void initialize(String id, Object urlOrTileSet) { init("vector", id, urlOrTileSet); }

        @Implementation protected String nativeGetUrl() { return node().url; }

        /**
         * This stub never loads tiles, so a vector source query always gives an empty array.
         */
        @Implementation protected Feature[] querySourceFeatures(String[] sourceLayers, Object[] filter) { return new Feature[0]; }
    }

    @Implements(value = RasterSource.class, isInAndroidSdk = false)
    public static class Raster extends ShadowSource {
        @Implementation protected void initialize(String id, Object urlOrTileSet, int tileSize) { init("raster", id, urlOrTileSet); }

        @Implementation protected String nativeGetUrl() { return node().url; }
    }

    @Implements(value = RasterDemSource.class, isInAndroidSdk = false)
    public static class RasterDem extends ShadowSource {
        @Implementation protected void initialize(String id, Object urlOrTileSet, int tileSize) { init("raster-dem", id, urlOrTileSet); }

        @Implementation protected String nativeGetUrl() { return node().url; }
    }

    @Implements(value = ImageSource.class, isInAndroidSdk = false)
    public static class Image extends ShadowSource {
        @Implementation protected void initialize(String id, LatLngQuad quad) { init("image", id, null).data = quad; }

        @Implementation protected void nativeSetUrl(String url) { node().url = url; }

        @Implementation protected String nativeGetUrl() { return node().url; }

        @Implementation protected void nativeSetCoordinates(LatLngQuad quad) { node().data = quad; }
    }

    @Implements(value = CustomGeometrySource.class, isInAndroidSdk = false)
    public static class Custom extends ShadowSource {
        @Implementation protected void initialize(String id, Object options) { init("custom", id, null); }

        @Implementation protected Feature[] querySourceFeatures(Object[] filter) { return new Feature[0]; }
    }

    @Implements(value = UnknownSource.class, isInAndroidSdk = false)
    public static class Unknown extends ShadowSource {
        @Implementation protected void initialize() { }
    }
}
