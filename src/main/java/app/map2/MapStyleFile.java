package app.map2;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.gozo.R;
import com.zendelix.sdk.OAX;

import app.evlanor.MapBackend;
import okhttp3.HttpUrl;
import okhttp3.Request;

/** The style json file a base map or style names, fetched from the map backend's style endpoint. */
public final class MapStyleFile {
    private final String name;

    private MapStyleFile(@NonNull String name) {
        this.name = name;
    }

    public static MapStyleFile fromName(@Nullable String name) {
        String trimmed = name != null ? name.trim() : "";
        // a name may be given with its file extension
        return new MapStyleFile(trimmed.endsWith(".json") ? trimmed.substring(0, trimmed.length() - 5) : trimmed);
    }

    @NonNull
    public String getName() {
        return name;
    }

    /** Returns null when no style file is named. */
    @Nullable
    public Request createRequest(@NonNull Context context) {
        if (name.isEmpty()) {
            return null;
        }
        MapBackend backend = MapBackend.forContext(context);
        HttpUrl url = new HttpUrl.Builder()
                .scheme(backend.getScheme())
                .host(backend.getHost(null, false))
                .port(backend.getPort())
                .addPathSegments("map/v1/style")
                .addPathSegment(name + ".json")
                .addQueryParameter("proj", context.getString(R.string.app__project_id))
                .addQueryParameter("key", context.getString(R.string.app__api_key))
                .build();
        return new Request.Builder().url(url).header("User-Agent", OAX.userAgent(context)).build();
    }
}
