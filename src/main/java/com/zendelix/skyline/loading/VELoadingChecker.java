/*
 * Runs the checks made before the skyline starts. position() picks a location, and checkforErrors
 * turns it into a list of error codes. "gps" means no location was found; "height" means syncing
 * the height tiles within VEMainActivity.RADIUS of that location failed. An empty list means
 * nothing is missing. LoadingMessages is separate: it gives the loading screen a timed series of
 * texts. enforcePosition takes effect only if it is called before checkforErrors, which reads the
 * field when it builds its chain.
 */
package com.zendelix.skyline.loading;

import android.content.Context;
import android.location.Location;

import com.zendelix.skyline.R;
import com.zendelix.skyline.main.VEMainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import geo.TileRectangle;
import location.LocationProvider;
import location.LocationRequest;
import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;
import tiles.TileNameCollector;
import util.CancelToken;

/**
 * Checks what the skyline needs before it can show labels: a position ("gps") and the height
 * tiles around it ("height"). The result lists the codes of what is missing.
 */
public class VELoadingChecker {
    private final Context context;
    private Location enforcedPosition;

    public VELoadingChecker(Context context) {
        // Stores the application context, not the one passed in, so the checker holds no activity.
        this.context = context.getApplicationContext();
    }

    /** A fixed position replaces the GPS fix. */
    public void enforcePosition(Location position) {
        enforcedPosition = position;
    }

    public Observable<List<String>> checkforErrors(final CancelToken token) {
        return position().flatMap(new Func1<Location, Observable<List<String>>>() {
            @Override
            public Observable<List<String>> call(Location location) {
                final List<String> errors = new ArrayList<>();
                // position() turns a timeout or any error into null, so null here means no fix was
                // available.
                if (location == null) {
                    errors.add("gps");
                    return Observable.just(errors);
                }
                TileRectangle bounds = TileRectangle.around(location.getLatitude(), location.getLongitude(), VEMainActivity.RADIUS);
                // syncTiles may emit several booleans. onErrorReturn turns a failure into a final
                // false, and reduce ANDs all values starting from true. For example, true, false,
                // true reduce to false and add "height". If no value is emitted, the seed true
                // counts as synced.
                return TileNameCollector.getInstance()
                    .syncTiles(TileNameCollector.getTileNamesForRectangle(bounds), false, token)
                    .onErrorReturn(new Func1<Throwable, Boolean>() {
                        @Override
                        public Boolean call(Throwable throwable) {
                            return false;
                        }
                    })
                    .reduce(true, new Func2<Boolean, Boolean, Boolean>() {
                        @Override
                        public Boolean call(Boolean all, Boolean one) {
                            return all && one;
                        }
                    })
                    .map(new Func1<Boolean, List<String>>() {
                        @Override
                        public List<String> call(Boolean synced) {
                            if (!synced)
                                errors.add("height");
                            return errors;
                        }
                    });
            }
        });
    }

    /** Texts for the loading screen, one step every 3 s. */
    public Observable<String> LoadingMessages() {
        // interval emits 0, 1 and 2 at 0 s, 3 s and 6 s, and take stops the sequence after the
        // three texts.
        final int[] steps = { R.string.skyline_loading_position, R.string.skyline_loading_heights, R.string.skyline_loading_labels };
        return Observable.interval(0, 3, TimeUnit.SECONDS).take(steps.length).map(new Func1<Long, String>() {
            @Override
            public String call(Long step) {
                return context.getString(steps[step.intValue()]);
            }
        });
    }

    /** The enforced position, else the last fix of the last 5 minutes, else the first within 20 s, else null. */
    private Observable<Location> position() {
        if (enforcedPosition != null)
            return Observable.just(enforcedPosition);
        // A fix counts only if it is at most 5 minutes old, which is 300000 ms.
        Location last = LocationProvider.getInstance(context).getLastLocation(5 * 60 * 1000L);
        if (last != null)
            return Observable.just(last);
        // Waits for the first update of a 1000 ms request for at most 20 s. A timeout, a provider
        // error, or completion with no fix all become null through onErrorReturn.
        return LocationProvider.getInstance(context).getLocationUpdates(new LocationRequest(1000))
            .first()
            .timeout(20, TimeUnit.SECONDS)
            .onErrorReturn(new Func1<Throwable, Location>() {
                @Override
                public Location call(Throwable throwable) {
                    return null;
                }
            });
    }
}
