/*
 * Supplies a map library loader that passes each requested name to System.loadLibrary; each
 * createLoader call returns a new loader.
 */
package nativeloader;

import mapmodule.LoaderFactory;
import mapmodule.MapLibraryLoader;

/** Loads native libraries through the system loader. */
public class DefaultLoaderFactory implements LoaderFactory {
    @Override
    public MapLibraryLoader createLoader() {
        return new MapLibraryLoader() {
            @Override
            public void loadLibrary(String name) {
                System.loadLibrary(name);
            }
        };
    }
}
