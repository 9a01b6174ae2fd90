// Stand-in for MapLibre's native map snapshotter: answers with a blank image of the asked size whose projection follows the asked camera.
package stubs.maplibre;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot;
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter;
import com.mapbox.mapboxsdk.storage.FileSource;
import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class ShadowSnapshotter {
    @Implements(value = MapSnapshotter.class, isInAndroidSdk = false)
    public static class Snapshotter {
        @RealObject private MapSnapshotter real;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Map<String, Object> layers = new LinkedHashMap<>(), sources = new LinkedHashMap<>();
        private float ratio = 1;
        private int width, height;
        private LatLngBounds region;
        private CameraPosition camera;
        private boolean logo;
        private String style;

        @Implementation protected void nativeInitialize(MapSnapshotter self, FileSource fileSource, float pixelRatio, int w, int h, String styleUrl,
                String styleJson, LatLngBounds bounds, CameraPosition position, boolean showLogo, String fontFamily) {
            ratio = pixelRatio;
            width = w;
            height = h;
            region = bounds;
            camera = position;
            logo = showLogo;
            style = styleUrl != null ? styleUrl : styleJson;
        }

        @Implementation protected void setSize(int w, int h) {
            width = w;
            height = h;
        }

        @Implementation protected void setCameraPosition(CameraPosition position) {
            camera = position;
            region = null;
        }

        @Implementation protected void setRegion(LatLngBounds bounds) { region = bounds; }

        @Implementation protected void setStyleUrl(String url) { style = url; }

        @Implementation protected void setStyleJson(String json) { style = json; }

        /**
         * The below, above and index arguments are ignored in this stub, so layers just keep the
         * order they were added in. MapLibre instead inserts each layer relative to the named
         * layer or at the given index.
         */
        @Implementation protected void nativeAddLayerBelow(long ptr, String below) { addLayer(ptr); }

        @Implementation protected void nativeAddLayerAbove(long ptr, String above) { addLayer(ptr); }

        @Implementation protected void nativeAddLayerAt(long ptr, int index) { addLayer(ptr); }

        private void addLayer(long ptr) {
            Node n = Node.all().get(ptr);
            if (n != null) layers.put(n.id, n.peer(true));
        }

        @Implementation protected void nativeAddSource(com.mapbox.mapboxsdk.style.sources.Source source, long ptr) {
            Node n = Node.all().get(ptr);
            if (n != null) sources.put(n.id, source);
        }

        @Implementation protected com.mapbox.mapboxsdk.style.layers.Layer nativeGetLayer(String id) { return (com.mapbox.mapboxsdk.style.layers.Layer) layers.get(id); }

        @Implementation protected com.mapbox.mapboxsdk.style.sources.Source nativeGetSource(String id) { return (com.mapbox.mapboxsdk.style.sources.Source) sources.get(id); }

        @Implementation protected void nativeCancel() { main.removeCallbacksAndMessages(null); }

        @Implementation protected void nativeStart() {
            main.post(() -> {
                // Only a missing or empty style fails in this stub. Nothing is fetched or parsed,
                // so any other text counts as a loaded style, even one MapLibre could not load.
                if (style == null || style.isEmpty()) {
                    ReflectionHelpers.callInstanceMethod(real, "onDidFailLoadingStyle", ClassParameter.from(String.class, "no style"));
                    return;
                }
                ReflectionHelpers.callInstanceMethod(real, "onDidFinishLoadingStyle");
                double lat = 0, lng = 0, zoom = 0, bearing = 0;
                if (region != null) {
                    LatLng c = region.getCenter();
                    lat = c.getLatitude();
                    lng = c.getLongitude();
                    double spanX = Math.max(1e-9, region.getLonEast() - region.getLonWest()) / 360 * 512;
                    double spanY = Math.max(1e-9, mercY(region.getLatSouth()) - mercY(region.getLatNorth())) * 512;
                    zoom = Math.log(Math.min(width / spanX, height / spanY)) / Math.log(2);
                } else if (camera != null) {
                    if (camera.target != null) {
                        lat = camera.target.getLatitude();
                        lng = camera.target.getLongitude();
                    }
                    zoom = Math.max(0, camera.zoom);
                    bearing = Math.max(0, camera.bearing);
                }
                MapSnapshot snapshot;
                try {
                    Constructor<MapSnapshot> c = MapSnapshot.class.getDeclaredConstructor(long.class, Bitmap.class, String[].class, boolean.class);
                    c.setAccessible(true);
                    // In this stub the snapshot carries no attribution strings, while MapLibre
                    // fills them from the sources of the rendered style.
                    snapshot = c.newInstance(0L, Bitmap.createBitmap(Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio)), Bitmap.Config.ARGB_8888), new String[0], logo);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                Snapshot s = Shadow.extract(snapshot);
                s.view = new double[]{lat, lng, zoom, bearing, width, height, ratio};
                ReflectionHelpers.callInstanceMethod(real, "onSnapshotReady", ClassParameter.from(MapSnapshot.class, snapshot));
            });
        }
    }

    static double mercY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    @Implements(value = MapSnapshot.class, isInAndroidSdk = false)
    public static class Snapshot {
        double[] view = {0, 0, 0, 0, 0, 0, 1};

        @Implementation protected PointF pixelForLatLng(LatLng p) {
            double w = 512 * Math.pow(2, view[2]), b = Math.toRadians(-view[3]);
            double dx = (p.getLongitude() - view[1]) / 360 * w, dy = (mercY(p.getLatitude()) - mercY(view[0])) * w;
            return new PointF((float) ((view[4] / 2 + dx * Math.cos(b) - dy * Math.sin(b)) * view[6]), (float) ((view[5] / 2 + dx * Math.sin(b) + dy * Math.cos(b)) * view[6]));
        }

        @Implementation protected LatLng latLngForPixel(PointF p) {
            double w = 512 * Math.pow(2, view[2]), b = Math.toRadians(view[3]), sx = p.x / view[6] - view[4] / 2, sy = p.y / view[6] - view[5] / 2;
            double dx = sx * Math.cos(b) - sy * Math.sin(b), dy = sx * Math.sin(b) + sy * Math.cos(b), my = mercY(view[0]) + dy / w;
            return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))), view[1] + dx / w * 360);
        }
    }
}
