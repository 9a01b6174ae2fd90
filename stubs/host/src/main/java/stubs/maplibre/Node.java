// Stand-in for MapLibre's native style objects: the state of one layer or source, found by its native pointer.
package stubs.maplibre;

import com.google.gson.JsonElement;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.RuntimeEnvironment;

final class Node {
    private static final Map<Object, Map<Long, Node>> BY_APP = new WeakHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    final long ptr = NEXT.getAndIncrement();
    final String kind;
    final String id;
    String source;
    String sourceLayer;
    String url;
    Object data;
    JsonElement filter;
    float minZoom = 0;
    float maxZoom = 24;
    final Map<String, Object> props = new LinkedHashMap<>();
    Object peer;

    Node(String kind, String id, String source) {
        this.kind = kind;
        this.id = id;
        this.source = source;
        all().put(ptr, this);
    }

    static synchronized Map<Long, Node> all() {
        return BY_APP.computeIfAbsent(RuntimeEnvironment.getApplication(), app -> new ConcurrentHashMap<>());
    }

    static Node attach(Object peer, String kind, String id, String source) {
        Node n = new Node(kind, id, source);
        n.peer = peer;
        try {
            pointer(peer.getClass()).setLong(peer, n.ptr);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return n;
    }

    static Node of(Object peer) {
        try {
            Node n = all().get(pointer(peer.getClass()).getLong(peer));
            if (n == null) throw new IllegalStateException("no native peer for " + peer.getClass().getSimpleName());
            return n;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field pointer(Class<?> c) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("nativePtr");
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalStateException("no nativePtr field");
    }

    Object peer(boolean layer) {
        if (peer == null) {
            String name = layer ? LAYERS.getOrDefault(kind, "style.layers.SymbolLayer") : SOURCES.getOrDefault(kind, "style.sources.UnknownSource");
            try {
                Constructor<?> c = Class.forName("com.mapbox.mapboxsdk." + name).getDeclaredConstructor(long.class);
                c.setAccessible(true);
                peer = c.newInstance(ptr);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return peer;
    }

    boolean visible(double zoom) {
        return !"none".equals(props.get("visibility")) && zoom >= minZoom && zoom < maxZoom;
    }

    /**
     * Only inline data, held as a GeoJSON string or object, yields features; a source whose data
     * is a URL, and any vector source, gives an empty list, whereas MapLibre fetches the URL or
     * the tiles.
     */
    List<Feature> features() {
        List<Feature> out = new ArrayList<>();
        Object d = data;
        if (d instanceof String) {
            String s = ((String) d).trim();
            if (s.contains("\"FeatureCollection\"")) d = FeatureCollection.fromJson(s);
            else if (s.contains("\"Feature\"")) d = Feature.fromJson(s);
            else if (s.startsWith("{")) d = Feature.fromJson("{\"type\":\"Feature\",\"geometry\":" + s + "}");
        }
        if (d instanceof FeatureCollection && ((FeatureCollection) d).features() != null) out.addAll(((FeatureCollection) d).features());
        else if (d instanceof Feature) out.add((Feature) d);
        else if (d instanceof Geometry) out.add(Feature.fromGeometry((Geometry) d));
        return out;
    }

    private static final Map<String, String> LAYERS = Map.of("symbol", "style.layers.SymbolLayer", "line", "style.layers.LineLayer",
            "fill", "style.layers.FillLayer", "circle", "style.layers.CircleLayer", "raster", "style.layers.RasterLayer",
            "background", "style.layers.BackgroundLayer", "hillshade", "style.layers.HillshadeLayer", "heatmap", "style.layers.HeatmapLayer",
            "fill-extrusion", "style.layers.FillExtrusionLayer", "location-indicator", "location.LocationIndicatorLayer");
    private static final Map<String, String> SOURCES = Map.of("geojson", "style.sources.GeoJsonSource", "vector", "style.sources.VectorSource",
            "raster", "style.sources.RasterSource", "raster-dem", "style.sources.RasterDemSource", "image", "style.sources.ImageSource");
}
