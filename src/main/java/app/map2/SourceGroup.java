package app.map2;

/** Names of the style sources the app adds; sources of these groups not added are dropped from the style. */
public enum SourceGroup {
    VECTOR("vector"),
    RASTER_BOTTOM("raster-bottom"),
    RASTER_TOP("raster-top"),
    RASTER_HYBRID("raster-hybrid"),
    RASTER_EXTERNAL("raster-external");

    public final String mRawValue;

    SourceGroup(String rawValue) {
        this.mRawValue = rawValue;
    }

    public static boolean isManaged(String sourceName) {
        for (SourceGroup group : values()) {
            if (sourceName.startsWith(group.mRawValue)) {
                return true;
            }
        }
        return false;
    }
}
