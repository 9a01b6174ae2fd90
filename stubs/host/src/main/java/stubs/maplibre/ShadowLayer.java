// Stand-in for MapLibre's native style layers: each layer keeps its id, source, properties, filter and zoom range.
package stubs.maplibre;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mapbox.mapboxsdk.style.layers.BackgroundLayer;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.CustomLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.HeatmapLayer;
import com.mapbox.mapboxsdk.style.layers.HillshadeLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = Layer.class, isInAndroidSdk = false)
public class ShadowLayer {
    @RealObject protected Layer real;

    protected void init(String kind, String id, String source) {
        Node.attach(real, kind, id, source);
    }

    private Node node() { return Node.of(real); }

    @Implementation protected String nativeGetId() { return node().id; }

    @Implementation protected Object nativeGetVisibility() { return node().props.getOrDefault("visibility", "visible"); }

    @Implementation protected void nativeSetLayoutProperty(String name, Object value) { node().props.put(name, value); }

    /**
     * Layout and paint values share one map and are kept exactly as passed, without the conversion
     * and checks that MapLibre's native layer applies to each property.
     */
    @Implementation protected void nativeSetPaintProperty(String name, Object value) { node().props.put(name, value); }

    @Implementation protected void nativeSetFilter(Object[] filter) { node().filter = filter == null ? null : new Gson().toJsonTree(filter); }

    @Implementation protected JsonElement nativeGetFilter() { return node().filter; }

    @Implementation protected void nativeSetSourceLayer(String sourceLayer) { node().sourceLayer = sourceLayer; }

    @Implementation protected String nativeGetSourceLayer() { return node().sourceLayer; }

    @Implementation protected String nativeGetSourceId() { return node().source; }

    @Implementation protected float nativeGetMinZoom() { return node().minZoom; }

    @Implementation protected float nativeGetMaxZoom() { return node().maxZoom; }

    @Implementation protected void nativeSetMinZoom(float zoom) { node().minZoom = zoom; }

    @Implementation protected void nativeSetMaxZoom(float zoom) { node().maxZoom = zoom; }

    @Implements(value = SymbolLayer.class, isInAndroidSdk = false)
    public static class Symbol extends ShadowLayer {
        @Implementation protected void initialize(String id, String source) { init("symbol", id, source); }
    }

    @Implements(value = LineLayer.class, isInAndroidSdk = false)
    public static class Line extends ShadowLayer {
        @Implementation protected void initialize(String id, String source) { init("line", id, source); }
    }

    @Implements(value = FillLayer.class, isInAndroidSdk = false)
    public static class Fill extends ShadowLayer {
        @Implementation protected void initialize(String id, String source) { init("fill", id, source); }
    }

    @Implements(value = CircleLayer.class, isInAndroidSdk = false)
    public static class Circle extends ShadowLayer {
        @Implementation protected void initialize(String id, String source) { init("circle", id, source); }
    }

    @Implements(value = RasterLayer.class, isInAndroidSdk = false)
    public static class Raster extends ShadowLayer {
        @Implementation protected void initialize(String id, String source) { init("raster", id, source); }
    }

    @Implements(value = HillshadeLayer.class, isInAndroidSdk = false)
    public static class Hillshade extends ShadowLayer {
        @Implementation protected void initialize(String id, String source) { init("hillshade", id, source); }
    }

    @Implements(value = HeatmapLayer.class, isInAndroidSdk = false)
    public static class Heatmap extends ShadowLayer {
        @Implementation protected void initialize(String id, String source) { init("heatmap", id, source); }
    }

    @Implements(value = FillExtrusionLayer.class, isInAndroidSdk = false)
    public static class FillExtrusion extends ShadowLayer {
        @Implementation protected void initialize(String id, String source) { init("fill-extrusion", id, source); }
    }

    @Implements(value = BackgroundLayer.class, isInAndroidSdk = false)
    public static class Background extends ShadowLayer {
        @Implementation protected void initialize(String id) { init("background", id, null); }
    }

    @Implements(className = "com.mapbox.mapboxsdk.location.LocationIndicatorLayer", isInAndroidSdk = false)
    public static class LocationIndicator extends ShadowLayer {
        @Implementation protected void initialize(String id) { init("location-indicator", id, null); }
    }

    @Implements(value = CustomLayer.class, isInAndroidSdk = false)
    public static class Custom extends ShadowLayer {
        /**
         * The host pointer is ignored and nothing is drawn, so the host's callbacks never run,
         * unlike MapLibre, which calls them while rendering.
         */
        @Implementation protected void initialize(String id, long host) { init("custom", id, null); }
    }
}
