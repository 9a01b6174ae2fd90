// Stand-in for MapLibre's native tile server defaults: the well-known servers' options built on the JVM.
package stubs.maplibre;

import com.mapbox.mapboxsdk.util.DefaultStyle;
import com.mapbox.mapboxsdk.util.TileServerOptions;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TileServerOptions.class, isInAndroidSdk = false)
public class ShadowTileServerOptions {
    private static TileServerOptions options(String base, String alias, String key, boolean keyRequired, String style) {
        // All three servers share these path templates and one default style called Basic here,
        // whereas MapLibre's native defaults differ per server, listing several Mapbox styles.
        return new TileServerOptions(base, alias, "/{domain}.json", "sources", null, "/{path}", "styles", null,
                "/{path}/sprite{scale}.{format}", "sprites", null, "/{fontstack}/{start}-{end}.pbf", "fonts", null,
                "/{path}", "tiles", null, key, keyRequired, style, new DefaultStyle[]{new DefaultStyle(style, "Basic", 1)});
    }

    @Implementation protected static TileServerOptions defaultConfiguration() { return mapLibreConfiguration(); }

    @Implementation protected static TileServerOptions mapLibreConfiguration() {
        return options("https://demotiles.maplibre.org", "maplibre", "", false, "maplibre://maps/style");
    }

    @Implementation protected static TileServerOptions mapboxConfiguration() {
        return options("https://api.mapbox.com", "mapbox", "access_token", true, "mapbox://styles/mapbox/streets-v11");
    }

    @Implementation protected static TileServerOptions mapTilerConfiguration() {
        return options("https://api.maptiler.com", "maptiler", "key", true, "maptiler://maps/streets");
    }
}
