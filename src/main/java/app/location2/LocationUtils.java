package app.location2;

import android.location.Location;

/**
 * Same ranking as LocationComparison, but it uses wall-clock time, raw accuracy and exact provider
 * equality.
 */
public final class LocationUtils {

    /**
     * Interval of time within which we'd rather pick the (probably) more accurate location.
     */
    private static final long TWO_MINUTES = 2 * 60 * 1000;

    /**
     * Checks that the given reference is not null.
     *
     * @param reference  which shall be checked.
     * @param message    for the exception
     * @param <T>        the reference type
     * @return reference if it is not null
     * @throws NullPointerException when reference was null.
     */
    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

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
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // If the new location is more than two minutes newer, use it.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        // If the new location more than two minutes older, don't use it.
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        // Check whether the new location fix is newer or older.
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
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
     * Check for class presence
     *
     * @param className class to check
     * @return {@code true} if class was found, else {@code false}
     */
    public static boolean isClassPresent(String className) {
        try {
            // Class.forName also initializes the class when it is found, so its static
            // initializers run.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Checks whether two providers are the same
     */
    public static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

}
