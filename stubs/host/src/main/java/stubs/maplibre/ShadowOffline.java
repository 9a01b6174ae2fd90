// Stand-in for MapLibre's native offline database: regions, their metadata and download state kept in memory.
package stubs.maplibre;

import android.os.Handler;
import android.os.Looper;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionDefinition;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.mapbox.mapboxsdk.storage.FileSource;
import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Keeps offline regions in memory for each Robolectric application instead of MapLibre's on-disk
 * database, so regions live only for the test's application and nothing is downloaded.
 */
public class ShadowOffline {
    static final class Stored {
        OfflineRegionDefinition definition;
        byte[] metadata;
        boolean complete;
        boolean active;
        long completed;
    }

    private static final Map<Object, Map<Long, Stored>> BY_APP = new WeakHashMap<>();

    static synchronized Map<Long, Stored> regions() {
        return BY_APP.computeIfAbsent(RuntimeEnvironment.getApplication(), app -> new LinkedHashMap<>());
    }

    static OfflineRegion region(long id, FileSource fileSource) {
        Stored s = regions().get(id);
        try {
            Constructor<OfflineRegion> c = OfflineRegion.class.getDeclaredConstructor(long.class, FileSource.class, long.class, OfflineRegionDefinition.class, byte[].class);
            c.setAccessible(true);
            return c.newInstance(id, fileSource, id, s.definition, s.metadata);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static long tiles(OfflineRegionDefinition definition) {
        if (!(definition instanceof OfflineTilePyramidRegionDefinition)) return 1;
        OfflineTilePyramidRegionDefinition d = (OfflineTilePyramidRegionDefinition) definition;
        LatLngBounds b = d.getBounds();
        long count = 0;
        for (int z = (int) Math.floor(d.getMinZoom()); z <= (int) Math.ceil(Math.min(d.getMaxZoom(), 22)); z++) {
            double n = Math.pow(2, z);
            long x = (long) Math.floor((b.getLonEast() + 180) / 360 * n) - (long) Math.floor((b.getLonWest() + 180) / 360 * n) + 1;
            long y = (long) Math.floor(tileY(b.getLatSouth(), n)) - (long) Math.floor(tileY(b.getLatNorth(), n)) + 1;
            count += Math.max(1, x) * Math.max(1, y);
        }
        return count;
    }

    private static double tileY(double lat, double n) {
        double r = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n;
    }

    static OfflineRegionStatus status(long id, int state) {
        Stored s = regions().get(id);
        long required = s == null ? 0 : tiles(s.definition) + 1, done = s == null ? 0 : s.complete ? required : s.completed;
        try {
            Constructor<OfflineRegionStatus> c = OfflineRegionStatus.class.getDeclaredConstructor(int.class, long.class, long.class, long.class, long.class, long.class, boolean.class);
            c.setAccessible(true);
            // Byte sizes are always reported as zero and the resource count as precise, whereas
            // MapLibre reports the bytes actually stored.
            return c.newInstance(state, done, 0L, Math.max(0, done - 1), 0L, required, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(value = OfflineManager.class, isInAndroidSdk = false)
    public static class Manager {
        @Implementation protected void initialize(FileSource fileSource) { }

        @Implementation protected void listOfflineRegions(FileSource fileSource, OfflineManager.ListOfflineRegionsCallback callback) {
            OfflineRegion[] regions = regions().keySet().stream().map(id -> region(id, fileSource)).toArray(OfflineRegion[]::new);
            callback.onList(regions);
        }

        @Implementation protected void createOfflineRegion(FileSource fileSource, OfflineRegionDefinition definition, byte[] metadata,
                OfflineManager.CreateOfflineRegionCallback callback) {
            Stored s = new Stored();
            s.definition = definition;
            s.metadata = metadata;
            long id = regions().keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
            regions().put(id, s);
            callback.onCreate(region(id, fileSource));
        }

        @Implementation protected void mergeOfflineRegions(FileSource fileSource, String path, OfflineManager.MergeOfflineRegionsCallback callback) {
            // Always fails here, unlike MapLibre, which merges the regions of the database file at
            // the path.
            callback.onError("merging offline databases is not available in the JVM stand-in");
        }

        @Implementation protected void nativeResetDatabase(OfflineManager.FileSourceCallback callback) {
            regions().clear();
            callback.onSuccess();
        }

        /**
         * These ambient cache and packing calls report success without doing anything, whereas
         * MapLibre acts on its database.
         */
        @Implementation protected void nativePackDatabase(OfflineManager.FileSourceCallback callback) { callback.onSuccess(); }

        @Implementation protected void nativeInvalidateAmbientCache(OfflineManager.FileSourceCallback callback) { callback.onSuccess(); }

        @Implementation protected void nativeClearAmbientCache(OfflineManager.FileSourceCallback callback) { callback.onSuccess(); }

        @Implementation protected void nativeSetMaximumAmbientCacheSize(long size, OfflineManager.FileSourceCallback callback) { callback.onSuccess(); }
    }

    @Implements(value = OfflineRegion.class, isInAndroidSdk = false)
    public static class Region {
        @RealObject private OfflineRegion real;
        private OfflineRegion.OfflineRegionObserver observer;

        private long id() { return ReflectionHelpers.getField(real, "id"); }

        @Implementation protected void initialize(long ptr, FileSource fileSource) { }

        @Implementation protected void setOfflineRegionObserver(OfflineRegion.OfflineRegionObserver observer) { this.observer = observer; }

        /**
         * An active region loads its resources (the style and each tile of its pyramid) in four steps of 100 ms, each
         * reported to the observer, until all are there; an inactive one pauses where it is.
         */
        @Implementation protected void setOfflineRegionDownloadState(int state) {
            Stored s = regions().get(id());
            if (s == null) return;
            boolean wasActive = s.active;
            s.active = state == OfflineRegion.STATE_ACTIVE && !s.complete;
            if (s.active && !wasActive) load(s, id());
        }

        private void load(Stored s, long id) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!s.active || regions().get(id) != s) return;
                long required = tiles(s.definition) + 1;
                s.completed = Math.min(required, s.completed + Math.max(1, (required + 3) / 4));
                s.complete = s.completed == required;
                s.active = !s.complete;
                if (observer != null) observer.onStatusChanged(status(id, OfflineRegion.STATE_ACTIVE));
                if (s.active) load(s, id);
            }, 100);
        }

        @Implementation protected void getOfflineRegionStatus(OfflineRegion.OfflineRegionStatusCallback callback) {
            // Always reports STATE_INACTIVE, even while a simulated download runs, unlike
            // MapLibre, which reports the region's current download state.
            if (regions().containsKey(id())) callback.onStatus(status(id(), OfflineRegion.STATE_INACTIVE));
            else callback.onError("offline region " + id() + " does not exist");
        }

        @Implementation protected void deleteOfflineRegion(OfflineRegion.OfflineRegionDeleteCallback callback) {
            if (regions().remove(id()) != null) callback.onDelete();
            else callback.onError("offline region " + id() + " does not exist");
        }

        @Implementation protected void updateOfflineRegionMetadata(byte[] metadata, OfflineRegion.OfflineRegionUpdateMetadataCallback callback) {
            Stored s = regions().get(id());
            if (s == null) {
                callback.onError("offline region " + id() + " does not exist");
                return;
            }
            s.metadata = metadata;
            callback.onUpdate(metadata);
        }

        /**
         * Reports success without changing anything, whereas MapLibre marks the region's stored
         * resources as needing revalidation.
         */
        @Implementation protected void invalidateOfflineRegion(OfflineRegion.OfflineRegionInvalidateCallback callback) { callback.onInvalidate(); }
    }
}
