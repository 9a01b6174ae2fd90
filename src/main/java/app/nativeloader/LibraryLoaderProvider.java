package app.nativeloader;


/**
 * <p>An implementation of {@link LibraryLoaderProvider}. Creates new instances of
 * {@link LibraryLoader}.</p>
 */
public class LibraryLoaderProvider implements com.mapbox.mapboxsdk.LibraryLoaderProvider {

    @Override
    public com.mapbox.mapboxsdk.LibraryLoader getDefaultLibraryLoader() {
        // Each call returns a new loader, so callers never share an instance.
        return new LibraryLoader();
    }

    public static class LibraryLoader extends com.mapbox.mapboxsdk.LibraryLoader {

        @Override
        public void load(String s) {
            System.loadLibrary(s);
        }
    }
}
