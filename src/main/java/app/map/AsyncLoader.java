package app.map;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.maps.MapboxMap;

import app.map2.MapConfig;

/**
 * Holds the current data snapshot (built by createData under getLock()) and binds it to a map:
 * LOAD after a new style was set, UPDATE when the data changed on the current style.
 */
public abstract class AsyncLoader<T> {

    public enum Mode {LOAD, UPDATE}

    private final Object lock = new Object();
    private T data;

    @NonNull
    public final Object getLock() {
        return lock;
    }

    @Nullable
    public final T getData() {
        synchronized (lock) {
            return data;
        }
    }

    public final void setData(@Nullable T data) {
        synchronized (lock) {
            this.data = data;
        }
    }

    @NonNull
    public abstract T createData(@NonNull Context context);

    public abstract void bindFragment(Fragment fragment, MapConfig mapConfig, MapboxMap map, Mode mode);

    public void load(Fragment fragment, MapConfig mapConfig, MapboxMap map, Mode mode) {
        if (fragment != null && map != null) {
            bindFragment(fragment, mapConfig, map, mode);
        }
    }
}
