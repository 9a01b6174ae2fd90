package app.nativeloader;

import app.libraryloader.NativeLoader;
import app.libraryloader.NativeLoaderProvider;

/**
 * <p>An implementation of {@link NativeLoaderProvider}. Creates new instances of
 * {@link NativeLoader}.</p>
 */
public class LibraryLoaderProvider implements NativeLoaderProvider {

    @Override
    public NativeLoader createLoader() {
        // Each call returns a new loader, so callers never share an instance.
        return new LibraryLoader();
    }

    public static class LibraryLoader extends NativeLoader {

        @Override
        public void loadLibrary(String s) {
            System.loadLibrary(s);
        }
    }
}
