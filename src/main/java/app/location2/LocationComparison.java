package app.location2;

import android.location.Location;
import android.location.LocationManager;

/**
 * Ranks a candidate fix against the current best one using elapsed-realtime age, accuracy adjusted
 * by provider, and provider.
 */
public final class LocationComparison {

    /**
     * Interval of time within which we'd rather pick the (probably) more accurate location.
     */
    private static final long TWO_MINUTES_IN_NS = 2 * 60 * 1000000000L;

    /**
     * Determines whether one Location reading is better than the current Location fix.
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     * @return {@code true} if the new location is better, else {@code false}
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location.
            return true;
        }

        // Check whether the new location fix is newer or older.
        long nanosDelta = location.getElapsedRealtimeNanos() - currentBestLocation.getElapsedRealtimeNanos();
        // If the new location is more than two minutes newer, use it.
        boolean isSignificantlyNewer = nanosDelta > TWO_MINUTES_IN_NS;
        // If the new location more than two minutes older, don't use it.
        boolean isSignificantlyOlder = nanosDelta < -TWO_MINUTES_IN_NS;
        // Check whether the new location fix is newer or older.
        boolean isNewer = nanosDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate.
        int accuracyDelta = (int) (getAdjustedAccuracy(location) - getAdjustedAccuracy(currentBestLocation));
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // With the network offset applied, a network fix at 10 m against a GPS fix at 10 m gives a
        // delta of 50.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider.
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Within the two-minute window, a more accurate fix wins even when it is older.
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }

    /**
     * Checks whether two providers are the same.
     */
    public static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same, while one null provider does not.
        if (provider1 == null) {
            return provider2 == null;
        }

        if (provider1.equals(provider2)) {
            return true;
        }

        // A GPS location is treated as coming from the same provider as a network location.
        return provider1.equals(LocationManager.GPS_PROVIDER) &&
                LocationManager.NETWORK_PROVIDER.equals(provider2);
    }

    /**
     * Adjusts the reported accuracy value for network locations by adding 50 meters,
     * which makes network-based locations less likely to be preferred over GPS-based locations.
     */
    public static float getAdjustedAccuracy(Location location) {
        if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
            // Add the base network accuracy in meters.
            return location.getAccuracy() + 50;
        } else {
            return location.getAccuracy();
        }
    }

}
