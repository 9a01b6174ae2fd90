/*
 * Loads the native map library at most once, through a replaceable loader, under a class-wide
 * lock. A link failure is logged and reported, and a later call can retry.
 */
package mapmodule;

import com.mapbox.mapboxsdk.log.Logger;

public abstract class MapLibraryLoader {

    public static final MapLibraryLoader defaultLoader = new DefaultModuleProvider()
            .getLoaderFactory()
            .createLoader();

    public static volatile MapLibraryLoader loader = defaultLoader;

    public static boolean loaded = false;

    public static synchronized void ensureLoaded() {
        try {
            if (!loaded) {
                // The flag is set before loading and reset only when an UnsatisfiedLinkError is
                // caught, so a failed load is attempted again on the next call.
                loaded = true;
                loader.loadLibrary("mapbox-gl");
            }
        } catch (UnsatisfiedLinkError e) {
            loaded = false;
            Logger.e("Mbgl-LibraryLoader", "Failed to load native shared library.", e);
            ErrorReporter.reportError("Failed to load native shared library.", e);
        }
    }

    public abstract void loadLibrary(String name);

}
