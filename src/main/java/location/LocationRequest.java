package location;

/** How often location updates are wanted. */
public final class LocationRequest {
    private final long intervalMillis;

    public LocationRequest(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }
}
