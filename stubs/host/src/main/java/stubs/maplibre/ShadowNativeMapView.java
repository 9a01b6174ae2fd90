// Stand-in for MapLibre's native map: keeps camera, style, layers, sources, images and annotations on the JVM; nothing is drawn.
package stubs.maplibre;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.ProjectedMeters;
import com.mapbox.mapboxsdk.http.HttpResponder;
import com.mapbox.mapboxsdk.maps.Image;
import com.mapbox.mapboxsdk.style.layers.CannotAddLayerException;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.TransitionOptions;
import com.mapbox.mapboxsdk.style.light.Light;
import com.mapbox.mapboxsdk.style.sources.CannotAddSourceException;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.turf.TurfMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.mapbox.mapboxsdk.maps.NativeMapView", isInAndroidSdk = false)
public class ShadowNativeMapView {
    private static final double TILE = 512, EARTH = 6378137, MAX_LAT = 85.051128779806604;

    @RealObject private Object real;
    private final Handler main = new Handler(Looper.getMainLooper());
    private float ratio = 1;
    private int width, height;
    private double lat, lng, zoom, bearing, pitch, minZoom = 0, maxZoom = 25.5, minPitch = 0, maxPitch = 60;
    private double[] insets = new double[4];
    private LatLngBounds bounds;
    private boolean moved, destroyed, loaded, debug, prefetch = true;
    private int prefetchDelta = 4, styleGeneration;
    private String styleUrl, styleJson = "";
    private TransitionOptions transition = new TransitionOptions(300, 0, true);
    private final List<Node> layers = new ArrayList<>();
    private final Map<String, Node> sources = new LinkedHashMap<>();
    private final Map<String, Image> images = new HashMap<>();
    private final Map<Long, Annotation> annotations = new LinkedHashMap<>();
    private long nextAnnotation = 1;
    private Runnable transitionEnd;
    private Light light;

    @Implementation
    protected void nativeInitialize(@ClassName("com.mapbox.mapboxsdk.maps.NativeMapView") Object self,
            @ClassName("com.mapbox.mapboxsdk.storage.FileSource") Object fileSource,
            @ClassName("com.mapbox.mapboxsdk.maps.renderer.MapRenderer") Object renderer, float pixelRatio, boolean crossSourceCollisions) {
        ratio = pixelRatio;
    }

    @Implementation protected void nativeDestroy() {
        destroyed = true;
        main.removeCallbacksAndMessages(null);
    }

    @Implementation protected void nativeResizeView(int w, int h) {
        width = w;
        height = h;
    }

    private void call(String method, Object... args) {
        if (destroyed) return;
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            params[i] = a instanceof Boolean ? ClassParameter.from(boolean.class, a) : ClassParameter.from(a instanceof Bitmap ? Bitmap.class : String.class, a);
        }
        ReflectionHelpers.callInstanceMethod(real, method, params);
    }

    @Implementation protected void nativeSetStyleUrl(String url) {
        styleUrl = url;
        loadStyle(url, null);
    }

    @Implementation protected String nativeGetStyleUrl() { return styleUrl; }

    @Implementation protected void nativeSetStyleJson(String json) {
        styleUrl = null;
        loadStyle(null, json);
    }

    @Implementation protected String nativeGetStyleJson() { return styleJson; }

    @Implementation protected boolean nativeIsFullyLoaded() { return loaded; }

    private void loadStyle(String url, String json) {
        int generation = ++styleGeneration;
        loaded = false;
        call("onWillStartLoadingMap");
        if (json != null) {
            main.post(() -> styleArrived(generation, json, null));
            return;
        }
        try {
            if (url.startsWith("asset://")) {
                try (InputStream in = Mapbox.getApplicationContext().getAssets().open(url.substring(8))) {
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    main.post(() -> styleArrived(generation, text, null));
                }
            } else if (url.startsWith("file://")) {
                String text = new String(Files.readAllBytes(new File(url.substring(7)).toPath()), StandardCharsets.UTF_8);
                main.post(() -> styleArrived(generation, text, null));
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                Mapbox.getModuleProvider().createHttpRequest().executeRequest(new HttpResponder() {
                    @Override public void onResponse(int code, String etag, String modified, String cacheControl, String expires,
                            String retryAfter, String rateLimitReset, byte[] body) {
                        String text = body == null ? "" : new String(body, StandardCharsets.UTF_8);
                        main.post(() -> styleArrived(generation, code / 100 == 2 ? text : null, "HTTP status code " + code));
                    }

                    @Override public void handleFailure(int type, String message) {
                        main.post(() -> styleArrived(generation, null, message));
                    }
                }, 0, url, "", "", false);
            } else {
                main.post(() -> styleArrived(generation, null, "unsupported style URL " + url));
            }
        } catch (IOException | RuntimeException e) {
            main.post(() -> styleArrived(generation, null, String.valueOf(e.getMessage())));
        }
    }

    private void styleArrived(int generation, String json, String error) {
        if (generation != styleGeneration || destroyed) return;
        JsonObject style;
        try {
            style = json == null ? null : JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            style = null;
            error = "invalid style JSON: " + e.getMessage();
        }
        if (style == null) {
            call("onDidFailLoadingMap", error);
            return;
        }
        styleJson = json;
        layers.clear();
        sources.clear();
        // Images are cleared, and neither the style's sprite nor a source's TileJSON url is ever
        // fetched, so getImage finds only images added through the API, whereas MapLibre loads the
        // sprite's images with the style.
        images.clear();
        if (style.has("sources")) {
            for (Map.Entry<String, JsonElement> e : style.getAsJsonObject("sources").entrySet()) {
                JsonObject s = e.getValue().getAsJsonObject();
                Node n = new Node(text(s, "type"), e.getKey(), null);
                n.url = text(s, "url");
                if (s.has("data")) {
                    JsonElement data = s.get("data");
                    if (data.isJsonPrimitive()) n.url = data.getAsString();
                    else n.data = data.toString();
                }
                if (s.has("attribution")) n.props.put("attribution", text(s, "attribution"));
                sources.put(n.id, n);
            }
        }
        if (style.has("layers")) {
            for (JsonElement e : style.getAsJsonArray("layers")) {
                JsonObject l = e.getAsJsonObject();
                Node n = new Node(text(l, "type"), text(l, "id"), text(l, "source"));
                n.sourceLayer = text(l, "source-layer");
                if (l.has("minzoom")) n.minZoom = l.get("minzoom").getAsFloat();
                if (l.has("maxzoom")) n.maxZoom = l.get("maxzoom").getAsFloat();
                if (l.has("filter")) n.filter = l.get("filter");
                for (String group : new String[]{"layout", "paint"}) {
                    if (!l.has(group)) continue;
                    for (Map.Entry<String, JsonElement> p : l.getAsJsonObject(group).entrySet()) {
                        n.props.put(p.getKey(), p.getValue().isJsonPrimitive() ? p.getValue().getAsString() : p.getValue());
                    }
                }
                layers.add(n);
            }
        }
        if (!moved && style.has("center")) {
            place(style.getAsJsonArray("center").get(1).getAsDouble(), style.getAsJsonArray("center").get(0).getAsDouble(),
                    style.has("zoom") ? style.get("zoom").getAsDouble() : -1, style.has("bearing") ? style.get("bearing").getAsDouble() : -1,
                    style.has("pitch") ? style.get("pitch").getAsDouble() : -1, null);
            moved = false;
        }
        loaded = true;
        call("onDidFinishLoadingStyle");
        call("onDidFinishLoadingMap");
        render();
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private void render() {
        main.post(() -> {
            if (destroyed) return;
            call("onWillStartRenderingMap");
            for (int i = 0; i < 4; i++) {
                call("onWillStartRenderingFrame");
                call("onDidFinishRenderingFrame", true);
            }
            call("onDidFinishRenderingMap", true);
            call("onDidBecomeIdle");
        });
    }

    @Implementation protected void nativeTriggerRepaint() { render(); }

    @Implementation protected void nativeTakeSnapshot() {
        // The snapshot is a blank bitmap of the view's pixel size, at least 1 by 1, whereas
        // MapLibre returns the rendered map; with width 360, height 640 and ratio 3 the bitmap is
        // 1080 by 1920.
        main.post(() -> call("onSnapshotReady", Bitmap.createBitmap(Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio)), Bitmap.Config.ARGB_8888)));
    }

    @Implementation protected Layer[] nativeGetLayers() {
        Layer[] out = new Layer[layers.size()];
        for (int i = 0; i < out.length; i++) out[i] = (Layer) layers.get(i).peer(true);
        return out;
    }

    @Implementation protected Layer nativeGetLayer(String id) {
        int i = layerIndex(id);
        return i < 0 ? null : (Layer) layers.get(i).peer(true);
    }

    private int layerIndex(String id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).id.equals(id)) return i;
        return -1;
    }

    private void insertLayer(long ptr, int index) {
        Node n = Node.all().get(ptr);
        if (n == null) throw new CannotAddLayerException("Layer has no native peer");
        if (layerIndex(n.id) >= 0) throw new CannotAddLayerException("Layer " + n.id + " already exists");
        if (index < 0 || index > layers.size()) throw new CannotAddLayerException("Layer index out of range: " + index);
        layers.add(index, n);
    }

    @Implementation protected void nativeAddLayer(long ptr, String before) {
        int i = before == null ? -1 : layerIndex(before);
        insertLayer(ptr, i < 0 ? layers.size() : i);
    }

    @Implementation protected void nativeAddLayerAbove(long ptr, String above) {
        int i = above == null ? -1 : layerIndex(above);
        insertLayer(ptr, i < 0 ? layers.size() : i + 1);
    }

    @Implementation protected void nativeAddLayerAt(long ptr, int index) { insertLayer(ptr, index); }

    @Implementation protected boolean nativeRemoveLayer(long ptr) { return layers.remove(Node.all().get(ptr)); }

    @Implementation protected boolean nativeRemoveLayerAt(int index) {
        if (index < 0 || index >= layers.size()) return false;
        layers.remove(index);
        return true;
    }

    @Implementation protected Source[] nativeGetSources() {
        List<Source> out = new ArrayList<>();
        for (Node n : sources.values()) out.add((Source) n.peer(false));
        return out.toArray(new Source[0]);
    }

    @Implementation protected Source nativeGetSource(String id) {
        Node n = sources.get(id);
        return n == null ? null : (Source) n.peer(false);
    }

    @Implementation protected void nativeAddSource(Source source, long ptr) {
        Node n = Node.all().get(ptr);
        if (n == null) throw new CannotAddSourceException("Source has no native peer");
        if (sources.containsKey(n.id)) throw new CannotAddSourceException("Source " + n.id + " already exists");
        sources.put(n.id, n);
    }

    @Implementation protected boolean nativeRemoveSource(Source source, long ptr) {
        Node n = Node.all().get(ptr);
        if (n == null || sources.get(n.id) != n) return false;
        for (Node l : layers) if (n.id.equals(l.source)) return false;
        sources.remove(n.id);
        return true;
    }

    @Implementation protected void nativeAddImage(String name, Bitmap bitmap, float pixelRatio, boolean sdf) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        images.put(name, new Image(buffer.array(), pixelRatio, name, bitmap.getWidth(), bitmap.getHeight(), sdf));
    }

    @Implementation protected void nativeAddImages(Image[] added) {
        for (Image i : added) images.put((String) ReflectionHelpers.getField(i, "name"), i);
    }

    @Implementation protected void nativeRemoveImage(String name) { images.remove(name); }

    @Implementation protected Bitmap nativeGetImage(String name) {
        Image i = images.get(name);
        if (i == null) return null;
        Bitmap b = Bitmap.createBitmap((int) ReflectionHelpers.getField(i, "width"), (int) ReflectionHelpers.getField(i, "height"), Bitmap.Config.ARGB_8888);
        b.copyPixelsFromBuffer(ByteBuffer.wrap((byte[]) ReflectionHelpers.getField(i, "buffer")));
        return b;
    }

    @Implementation protected Light nativeGetLight() {
        if (light == null) {
            try {
                Constructor<Light> c = Light.class.getDeclaredConstructor(long.class);
                c.setAccessible(true);
                light = c.newInstance(0L);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return light;
    }

    @Implementation protected void nativeSetTransitionOptions(TransitionOptions options) { transition = options; }

    @Implementation protected TransitionOptions nativeGetTransitionOptions() { return transition; }

    @Implementation protected long nativeGetTransitionDuration() { return ReflectionHelpers.getField(transition, "duration"); }

    @Implementation protected void nativeSetTransitionDuration(long duration) { transition = new TransitionOptions(duration, nativeGetTransitionDelay(), transition.isEnablePlacementTransitions()); }

    @Implementation protected long nativeGetTransitionDelay() { return ReflectionHelpers.getField(transition, "delay"); }

    @Implementation protected void nativeSetTransitionDelay(long delay) { transition = new TransitionOptions(nativeGetTransitionDuration(), delay, transition.isEnablePlacementTransitions()); }

    @Implementation protected Feature[] nativeQueryRenderedFeaturesForPoint(float x, float y, String[] layerIds, Object[] filter) {
        // A point query is widened to a 16 by 16 pixel box around the point, and both queries
        // ignore the filter argument, whereas MapLibre tests the exact point against each
        // feature's drawn shape and applies the filter.
        return query(new RectF(x - 8, y - 8, x + 8, y + 8), layerIds);
    }

    @Implementation protected Feature[] nativeQueryRenderedFeaturesForBox(float left, float top, float right, float bottom, String[] layerIds, Object[] filter) {
        return query(new RectF(left, top, right, bottom), layerIds);
    }

    private Feature[] query(RectF box, String[] layerIds) {
        List<Feature> hits = new ArrayList<>();
        // No layer ids (MapboxMap passes an empty array) means every layer, as in MapLibre.
        List<String> wanted = layerIds == null || layerIds.length == 0 ? null : Arrays.asList(layerIds);
        for (int i = layers.size() - 1; i >= 0; i--) {
            Node l = layers.get(i);
            Node s = l.source == null ? null : sources.get(l.source);
            if (s == null || (wanted != null && !wanted.contains(l.id)) || !l.visible(zoom)) continue;
            for (Feature f : s.features()) {
                if (f.geometry() == null) continue;
                RectF extent = null;
                for (Point p : TurfMeta.coordAll(f, false)) {
                    PointF px = toScreen(p.latitude(), p.longitude());
                    if (extent == null) extent = new RectF(px.x, px.y, px.x, px.y);
                    else extent.union(px.x, px.y);
                }
                // Hits are decided by the screen bounding box of a feature's coordinates, not its
                // shape, unlike MapLibre. A diagonal line from (0,0) to (100,100) matches a box
                // spanning (90,10) to (95,15), which the line never crosses.
                if (extent != null && extent.left <= box.right && box.left <= extent.right && extent.top <= box.bottom && box.top <= extent.bottom) hits.add(f);
            }
        }
        return hits.toArray(new Feature[0]);
    }

    @Implementation protected long[] nativeAddMarkers(Marker[] markers) { return addAnnotations(markers); }

    @Implementation protected long[] nativeAddPolylines(Polyline[] lines) { return addAnnotations(lines); }

    @Implementation protected long[] nativeAddPolygons(Polygon[] polygons) { return addAnnotations(polygons); }

    private long[] addAnnotations(Annotation[] added) {
        long[] ids = new long[added.length];
        for (int i = 0; i < added.length; i++) {
            ids[i] = nextAnnotation++;
            annotations.put(ids[i], added[i]);
        }
        return ids;
    }

    @Implementation protected void nativeRemoveAnnotations(long[] ids) {
        for (long id : ids) annotations.remove(id);
    }

    @Implementation protected long[] nativeQueryPointAnnotations(RectF box) {
        List<Long> hits = new ArrayList<>();
        for (Map.Entry<Long, Annotation> e : annotations.entrySet()) {
            // A marker counts as a hit only when its position point lies in the box, whereas
            // MapLibre tests the area of the marker's icon, so a tap on the icon away from its
            // anchor can hit there but miss here.
            if (!(e.getValue() instanceof Marker)) continue;
            LatLng p = ((Marker) e.getValue()).getPosition();
            PointF px = toScreen(p.getLatitude(), p.getLongitude());
            if (box.contains(px.x, px.y)) hits.add(e.getKey());
        }
        return hits.stream().mapToLong(Long::longValue).toArray();
    }

    /**
     * Always empty here, whereas MapLibre returns the polylines and polygons in the box.
     */
    @Implementation protected long[] nativeQueryShapeAnnotations(RectF box) { return new long[0]; }

    private double worldSize() { return TILE * Math.pow(2, zoom); }

    private static double mercX(double lon) { return (lon + 180) / 360; }

    private static double mercY(double la) {
        double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, la))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private double centerX() { return insets[1] + (width - insets[1] - insets[3]) / 2; }

    private double centerY() { return insets[0] + (height - insets[0] - insets[2]) / 2; }

    /**
     * Pitch never enters the projection, so every conversion, query and visible-bounds result is
     * that of a flat map even when pitch is set, unlike MapLibre, which tilts the view.
     */
    private PointF toScreen(double la, double lon) {
        double w = worldSize(), dx = (mercX(lon) - mercX(lng)) * w, dy = (mercY(la) - mercY(lat)) * w, b = Math.toRadians(-bearing);
        return new PointF((float) (centerX() + dx * Math.cos(b) - dy * Math.sin(b)), (float) (centerY() + dx * Math.sin(b) + dy * Math.cos(b)));
    }

    private LatLng fromScreen(double x, double y) {
        double w = worldSize(), b = Math.toRadians(bearing), sx = x - centerX(), sy = y - centerY();
        double dx = sx * Math.cos(b) - sy * Math.sin(b), dy = sx * Math.sin(b) + sy * Math.cos(b);
        double my = mercY(lat) + dy / w;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))), (mercX(lng) + dx / w) * 360 - 180);
    }

    private void place(double la, double lon, double z, double b, double p, double[] padding) {
        if (padding != null) insets = padding.clone();
        if (z != -1 && !Double.isNaN(z)) zoom = Math.max(minZoom, Math.min(maxZoom, z));
        if (b != -1 && !Double.isNaN(b)) bearing = ((b % 360) + 360) % 360;
        if (p != -1 && !Double.isNaN(p)) pitch = Math.max(minPitch, Math.min(maxPitch, p));
        if (!Double.isNaN(la) && !Double.isNaN(lon)) {
            lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, la));
            lng = ((lon + 180) % 360 + 360) % 360 - 180;
        }
        if (bounds != null) {
            lat = Math.max(bounds.getLatSouth(), Math.min(bounds.getLatNorth(), lat));
            lng = Math.max(bounds.getLonWest(), Math.min(bounds.getLonEast(), lng));
        }
        moved = true;
    }

    /**
     * The camera getters already report the target before any callback, and onCameraIsChanging
     * fires once, whereas MapLibre moves through intermediate positions and fires that callback on
     * each frame of an animation. With a duration of 300, onCameraDidChange(true) and a render
     * follow 300 ms later on the main looper, or at once if another change or a cancel comes
     * first.
     */
    private void changed(long duration) {
        finishTransition();
        boolean animated = duration > 0;
        call("onCameraWillChange", animated);
        call("onCameraIsChanging");
        // An instant change posts no frames and no onDidBecomeIdle, whereas MapLibre renders after
        // a jump as well; here only animated changes end with render().
        if (!animated) {
            call("onCameraDidChange", false);
            return;
        }
        transitionEnd = () -> {
            transitionEnd = null;
            call("onCameraDidChange", true);
            render();
        };
        main.postDelayed(transitionEnd, duration);
    }

    private void finishTransition() {
        Runnable end = transitionEnd;
        if (end != null) {
            main.removeCallbacks(end);
            end.run();
        }
    }

    @Implementation protected void nativeCancelTransitions() { finishTransition(); }

    @Implementation protected void nativeSetGestureInProgress(boolean inProgress) { }

    @Implementation protected void nativeJumpTo(double b, double la, double lon, double p, double z, double[] padding) {
        place(la, lon, z, b, p, padding);
        changed(0);
    }

    /**
     * The easing flag is ignored, and flyTo below moves exactly like easeTo, whereas MapLibre's
     * flyTo zooms out and back in along its path.
     */
    @Implementation protected void nativeEaseTo(double b, double la, double lon, long duration, double p, double z, double[] padding, boolean easing) {
        place(la, lon, z, b, p, padding);
        changed(duration);
    }

    @Implementation protected void nativeFlyTo(double b, double la, double lon, long duration, double p, double z, double[] padding) {
        place(la, lon, z, b, p, padding);
        changed(duration);
    }

    @Implementation protected void nativeMoveBy(double dx, double dy, long duration) {
        LatLng c = fromScreen(centerX() - dx, centerY() - dy);
        place(c.getLatitude(), c.getLongitude(), -1, -1, -1, null);
        changed(duration);
    }

    @Implementation protected void nativeSetLatLng(double la, double lon, double[] padding, long duration) {
        place(la, lon, -1, -1, -1, padding);
        changed(duration);
    }

    @Implementation protected LatLng nativeGetLatLng() { return new LatLng(lat, lng); }

    @Implementation protected void nativeSetZoom(double z, double x, double y, long duration) {
        LatLng anchor = fromScreen(x, y);
        place(lat, lng, z, -1, -1, null);
        PointF shifted = toScreen(anchor.getLatitude(), anchor.getLongitude());
        LatLng c = fromScreen(centerX() + shifted.x - x, centerY() + shifted.y - y);
        place(c.getLatitude(), c.getLongitude(), -1, -1, -1, null);
        changed(duration);
    }

    @Implementation protected double nativeGetZoom() { return zoom; }

    @Implementation protected void nativeResetZoom() {
        place(lat, lng, 0, -1, -1, null);
        changed(0);
    }

    @Implementation protected void nativeResetPosition() {
        place(0, 0, 0, 0, 0, new double[4]);
        changed(0);
    }

    @Implementation protected double nativeGetPitch() { return pitch; }

    @Implementation protected void nativeSetPitch(double p, long duration) {
        place(lat, lng, -1, -1, p, null);
        changed(duration);
    }

    @Implementation protected void nativeSetBearing(double b, long duration) {
        place(lat, lng, -1, b, -1, null);
        changed(duration);
    }

    /**
     * The anchor x and y are ignored, so the map turns about its center, whereas MapLibre keeps
     * the point at (x, y) fixed on screen.
     */
    @Implementation protected void nativeSetBearingXY(double b, double x, double y, long duration) { nativeSetBearing(b, duration); }

    @Implementation protected void nativeRotateBy(double sx, double sy, double ex, double ey, long duration) {
        double start = Math.toDegrees(Math.atan2(sy - centerY(), sx - centerX())), end = Math.toDegrees(Math.atan2(ey - centerY(), ex - centerX()));
        nativeSetBearing(bearing - (end - start), duration);
    }

    @Implementation protected double nativeGetBearing() { return bearing; }

    @Implementation protected void nativeResetNorth() { nativeSetBearing(0, 0); }

    @Implementation protected void nativeSetMinZoom(double z) {
        minZoom = z;
        boolean touched = moved;
        place(lat, lng, zoom, -1, -1, null);
        moved = touched;
    }

    @Implementation protected double nativeGetMinZoom() { return minZoom; }

    @Implementation protected void nativeSetMaxZoom(double z) {
        maxZoom = z;
        boolean touched = moved;
        place(lat, lng, zoom, -1, -1, null);
        moved = touched;
    }

    @Implementation protected double nativeGetMaxZoom() { return maxZoom; }

    @Implementation protected void nativeSetMinPitch(double p) { minPitch = p; }

    @Implementation protected double nativeGetMinPitch() { return minPitch; }

    @Implementation protected void nativeSetMaxPitch(double p) { maxPitch = p; }

    @Implementation protected double nativeGetMaxPitch() { return maxPitch; }

    @Implementation protected void nativeSetLatLngBounds(LatLngBounds restriction) {
        bounds = restriction;
        if (bounds != null) place(lat, lng, -1, -1, -1, null);
    }

    @Implementation protected CameraPosition nativeGetCameraPosition() {
        return new CameraPosition(new LatLng(lat, lng), zoom, pitch, bearing,
                new double[]{insets[1] * ratio, insets[0] * ratio, insets[3] * ratio, insets[2] * ratio});
    }

    @Implementation protected CameraPosition nativeGetCameraForLatLngBounds(LatLngBounds box, double top, double left, double bottom, double right, double b, double p) {
        return cameraFor(box.getLatNorth(), box.getLonEast(), box.getLatSouth(), box.getLonWest(), top, left, bottom, right, b, p);
    }

    @Implementation protected CameraPosition nativeGetCameraForGeometry(Geometry geometry, double top, double left, double bottom, double right, double b, double p) {
        double n = -90, e = -180, s = 90, w = 180;
        for (Point pt : TurfMeta.coordAll(Feature.fromGeometry(geometry), false)) {
            n = Math.max(n, pt.latitude());
            s = Math.min(s, pt.latitude());
            e = Math.max(e, pt.longitude());
            w = Math.min(w, pt.longitude());
        }
        return cameraFor(n, e, s, w, top, left, bottom, right, b, p);
    }

    /**
     * Bearing and pitch are copied into the result but do not enter the fit, whereas MapLibre fits
     * the box as rotated by the bearing. Take a view 512 wide with no padding and a span of 45
     * degrees of longitude: spanX is 0.125 times 512, or 64, so fit is 8 and zoom is 3, if the
     * height allows no less.
     */
    private CameraPosition cameraFor(double n, double e, double s, double w, double top, double left, double bottom, double right, double b, double p) {
        double spanX = Math.abs(mercX(e) - mercX(w)) * TILE, spanY = Math.abs(mercY(s) - mercY(n)) * TILE;
        double fit = Math.min((width - left - right) / spanX, (height - top - bottom) / spanY);
        double z = fit > 0 && !Double.isInfinite(fit) ? Math.log(fit) / Math.log(2) : maxZoom;
        double my = (mercY(n) + mercY(s)) / 2;
        LatLng center = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))), (w + e) / 2);
        return new CameraPosition(center, Math.max(minZoom, Math.min(maxZoom, z)), p, b,
                new double[]{left * ratio, top * ratio, right * ratio, bottom * ratio});
    }

    @Implementation protected void nativeSetVisibleCoordinateBounds(LatLng[] coordinates, RectF padding, double direction, long duration) {
        double n = -90, e = -180, s = 90, w = 180;
        for (LatLng c : coordinates) {
            n = Math.max(n, c.getLatitude());
            s = Math.min(s, c.getLatitude());
            e = Math.max(e, c.getLongitude());
            w = Math.min(w, c.getLongitude());
        }
        CameraPosition c = cameraFor(n, e, s, w, padding.top, padding.left, padding.bottom, padding.right, direction, pitch);
        place(c.target.getLatitude(), c.target.getLongitude(), c.zoom, direction, -1, null);
        changed(duration);
    }

    @Implementation protected double nativeGetMetersPerPixelAtLatitude(double la, double z) {
        return Math.cos(Math.toRadians(la)) * 2 * Math.PI * EARTH / (TILE * Math.pow(2, z));
    }

    @Implementation protected ProjectedMeters nativeProjectedMetersForLatLng(double la, double lon) {
        return new ProjectedMeters(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, la))) / 2)) * EARTH, Math.toRadians(lon) * EARTH);
    }

    @Implementation protected LatLng nativeLatLngForProjectedMeters(double northing, double easting) {
        return new LatLng(Math.toDegrees(2 * Math.atan(Math.exp(northing / EARTH)) - Math.PI / 2), Math.toDegrees(easting / EARTH));
    }

    @Implementation protected PointF nativePixelForLatLng(double la, double lon) { return toScreen(la, lon); }

    @Implementation protected LatLng nativeLatLngForPixel(float x, float y) { return fromScreen(x, y); }

    @Implementation protected void nativePixelsForLatLngs(double[] in, double[] out, float pixelRatio) {
        for (int i = 0; i + 1 < in.length; i += 2) {
            PointF p = toScreen(in[i], in[i + 1]);
            out[i] = p.x * pixelRatio;
            out[i + 1] = p.y * pixelRatio;
        }
    }

    @Implementation protected void nativeLatLngsForPixels(double[] in, double[] out, float pixelRatio) {
        for (int i = 0; i + 1 < in.length; i += 2) {
            LatLng l = fromScreen(in[i] / pixelRatio, in[i + 1] / pixelRatio);
            out[i] = l.getLatitude();
            out[i + 1] = l.getLongitude();
        }
    }

    @Implementation protected void nativeGetVisibleCoordinateBounds(double[] out) {
        double n = -90, e = -Double.MAX_VALUE, s = 90, w = Double.MAX_VALUE;
        for (double[] corner : new double[][]{{0, 0}, {width, 0}, {0, height}, {width, height}}) {
            LatLng l = fromScreen(corner[0], corner[1]);
            n = Math.max(n, l.getLatitude());
            s = Math.min(s, l.getLatitude());
            e = Math.max(e, l.getLongitude());
            w = Math.min(w, l.getLongitude());
        }
        out[0] = s;
        out[1] = w;
        out[2] = n;
        out[3] = e;
    }

    /**
     * Always 0 here, whereas MapLibre returns the offset of the named annotation icon.
     */
    @Implementation protected double nativeGetTopOffsetPixelsForAnnotationSymbol(String symbol) { return 0; }

    @Implementation protected void nativeSetDebug(boolean on) { debug = on; }

    @Implementation protected boolean nativeGetDebug() { return debug; }

    @Implementation protected void nativeSetPrefetchTiles(boolean on) { prefetch = on; }

    @Implementation protected boolean nativeGetPrefetchTiles() { return prefetch; }

    @Implementation protected void nativeSetPrefetchZoomDelta(int delta) { prefetchDelta = delta; }

    @Implementation protected int nativeGetPrefetchZoomDelta() { return prefetchDelta; }
}
