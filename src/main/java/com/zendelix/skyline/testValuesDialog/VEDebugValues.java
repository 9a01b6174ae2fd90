package com.zendelix.skyline.testValuesDialog;

import java.io.Serializable;

/**
 * Fixed test values for the skyline screen in debug builds: a position, an azimuth and field of
 * view overrides (strings as typed in; empty means unset).
 */
public class VEDebugValues implements Serializable {
    public static String verticalFoV;
    public static String horizontalFoV;

    private final String latitude;
    private final String longitude;
    private final String azimuth;
    private final String version;

    public VEDebugValues(String latitude, String longitude, String azimuth, String verticalFoV, String horizontalFoV, String version) {
        this.latitude = latitude != null ? latitude : "";
        this.longitude = longitude != null ? longitude : "";
        this.azimuth = azimuth != null ? azimuth : "";
        this.version = version != null ? version : "";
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
        return verticalFoV != null ? verticalFoV : "";
    }

    public String getHorizontalFoV() {
        return horizontalFoV != null ? horizontalFoV : "";
    }

    public String getVersion() {
        return version;
    }
}
