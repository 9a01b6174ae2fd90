package app.location2;

import android.content.Context;

import com.mapbox.mapboxsdk.location.engine.LocationEngine;
import com.mapbox.mapboxsdk.location.engine.LocationEngineDefault;
import com.mapbox.mapboxsdk.location.engine.LocationEngineProxy;
import com.mapbox.mapboxsdk.location.engine.MapboxFusedLocationEngineImpl;

public class LocationSources {

    /**
     * Creates the primary {@link LocationEngine}, backed by the fused provider.
     */
    public static LocationEngine createPrimary(Context context) {
        // The application context is passed so the client never holds on to an activity or other
        // short-lived context.
        return new LocationEngineProxy<>(new MapboxFusedLocationEngineImpl(context.getApplicationContext()));
    }

    /**
     * Creates the fallback {@link LocationEngine}: the platform default.
     */
    public static LocationEngine createFallback(Context context) {
        return LocationEngineDefault.INSTANCE.getDefaultLocationEngine(context.getApplicationContext());
    }

}
