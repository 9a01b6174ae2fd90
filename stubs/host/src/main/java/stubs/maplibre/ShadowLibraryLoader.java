// Stand-in for MapLibre's native library loader: there is no native library on the JVM, so loading does nothing.
package stubs.maplibre;

import com.mapbox.mapboxsdk.LibraryLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LibraryLoader.class, isInAndroidSdk = false)
public class ShadowLibraryLoader {
    @Implementation protected static void load() { }
}
