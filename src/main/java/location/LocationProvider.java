package location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import app.location.LocationUtils;
import rx.Emitter;
import rx.Observable;

/** The device position: the last known fix and a stream of GPS fixes. */
public final class LocationProvider {
    private static LocationProvider instance;

    private final Context context;

    private LocationProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LocationProvider(context);
        }
        return instance;
    }

    /** The last known fix; null when none is known or it is older than maxAgeMillis (negative: any age). */
    @Nullable
    public Location getLastLocation(long maxAgeMillis) {
        Location location = LocationUtils.getLastKnownLocation(context);
        if (location == null || maxAgeMillis < 0) {
            return location;
        }
        long ageMillis = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
        return ageMillis <= maxAgeMillis ? location : null;
    }

    /** GPS fixes at the request's interval while subscribed; without permission or GPS the stream fails. */
    @SuppressLint("MissingPermission")
    public Observable<Location> getLocationUpdates(final LocationRequest request) {
        return Observable.create(emitter -> {
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            final LocationListener listener = emitter::onNext;
            try {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(), 0f, listener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                emitter.onError(e);
                return;
            }
            emitter.setCancellation(() -> manager.removeUpdates(listener));
        }, Emitter.BackpressureMode.LATEST);
    }
}
