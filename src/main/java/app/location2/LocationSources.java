package app.location2;

import android.content.Context;

public class LocationSources {

    /**
     * Creates the primary {@link LocationClient}, backed by a {@link FusedLocationClient}.
     */
    public static LocationClient createPrimary(Context context) {
        // The application context is passed so the client never holds on to an activity or other
        // short-lived context.
        return new LocationClientWrapper<>(new FusedLocationClient(context.getApplicationContext()));
    }

    /**
     * Creates the fallback {@link LocationClient}, backed by a {@link PlatformLocationClient}.
     */
    public static LocationClient createFallback(Context context) {
        return new LocationClientWrapper<>(new PlatformLocationClient(context.getApplicationContext()));
    }

}
