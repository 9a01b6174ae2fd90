// Stand-in for MapLibre's native file source: keeps its settings and activation count on the JVM.
package stubs.maplibre;

import com.mapbox.mapboxsdk.storage.FileSource;
import com.mapbox.mapboxsdk.util.TileServerOptions;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = FileSource.class, isInAndroidSdk = false)
public class ShadowFileSource {
    private int activations;
    private String apiKey, apiBaseUrl;
    private TileServerOptions options;

    @Implementation protected void initialize(String apiKey, String cachePath, TileServerOptions options) {
        this.apiKey = apiKey;
        this.options = options;
    }

    @Implementation protected void setTileServerOptions(TileServerOptions options) { this.options = options; }

    @Implementation protected boolean isActivated() { return activations > 0; }

    @Implementation protected void activate() { activations++; }

    @Implementation protected void deactivate() { activations = Math.max(0, activations - 1); }

    @Implementation protected void setApiKey(String key) { apiKey = key; }

    @Implementation protected String getApiKey() { return apiKey; }

    @Implementation protected void setApiBaseUrl(String url) { apiBaseUrl = url; }

    @Implementation protected String getApiBaseUrl() { return apiBaseUrl != null ? apiBaseUrl : options != null ? options.getBaseURL() : null; }

    /**
     * The transform is dropped, so resource URLs are never rewritten, unlike MapLibre, which
     * passes each request URL through it.
     */
    @Implementation protected void setResourceTransform(FileSource.ResourceTransformCallback transform) { }

    @Implementation protected void setResourceCachePath(String path, FileSource.ResourcesCachePathChangeCallback callback) {
        if (callback != null) callback.onSuccess(path);
    }
}
