/*
 * Carries the debug values as strings and is Serializable, so it can travel as an intent extra.
 * Each null argument is stored as an empty string.
 */
package com.zendelix.skyline.testValuesDialog;

import java.io.Serializable;

/**
 * Fixed test values for the skyline screen in debug builds: a position, an azimuth and field of
 * view overrides (strings as typed in; empty means unset).
 */
public class VEDebugValues implements Serializable {
    /**
     * Statics are not serialized and each construction overwrites them, so they hold the raw
     * field-of-view arguments, null included, of the most recently built instance in this process.
     */
    public static String verticalFoV;
    public static String horizontalFoV;

    private final String latitude;
    private final String longitude;
    private final String azimuth;
    private final String version;
    private final String verticalFieldOfView;
    private final String horizontalFieldOfView;

    /**
     * The order differs from the fields: the field-of-view values come before version, which is
     * last.
     */
    public VEDebugValues(String latitude, String longitude, String azimuth, String verticalFoV, String horizontalFoV, String version) {
        this.latitude = latitude != null ? latitude : "";
        this.longitude = longitude != null ? longitude : "";
        this.azimuth = azimuth != null ? azimuth : "";
        this.version = version != null ? version : "";
        this.verticalFieldOfView = verticalFoV != null ? verticalFoV : "";
        this.horizontalFieldOfView = horizontalFoV != null ? horizontalFoV : "";
        VEDebugValues.verticalFoV = verticalFoV;
        VEDebugValues.horizontalFoV = horizontalFoV;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAzimuth() {
        return azimuth;
    }

    public String getVerticalFoV() {
        return verticalFieldOfView;
    }

    public String getHorizontalFoV() {
        return horizontalFieldOfView;
    }

    public String getVersion() {
        return version;
    }
}
