package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * GeoJson's metadata: routing mode
 */
public enum RoutingMode {

    @JsonProperty("activity")
    ACTIVITY("activity");

    public final String mRawValue;

    RoutingMode(String rawValue) {
        this.mRawValue = rawValue;
    }

    /**
     * Null when nothing matches, a null rawValue included.
     */
    public static RoutingMode from(String rawValue) {
        for (RoutingMode value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}
