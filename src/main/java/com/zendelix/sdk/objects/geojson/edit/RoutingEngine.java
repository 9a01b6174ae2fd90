/*
 * Maps each routing engine to the lowercase string Jackson writes and reads for it, and looks
 * engines up by that string.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * GeoJson's metadata: routing's engine
 */
public enum RoutingEngine {

    @JsonProperty("zendelix")
    ZENDELIX("zendelix"),

    @JsonProperty("google")
    GOOGLE("google"),

    @JsonProperty("osrm")
    OSRM("osrm"),

    @JsonProperty("unknown")
    UNKNOWN("unknown"),

    @JsonProperty("manual")
    MANUAL("manual");

    public final String mRawValue;

    RoutingEngine(String rawValue) {
        this.mRawValue = rawValue;
    }

    /**
     * Matches case-sensitively against each raw value, so "OSRM" or a null input finds nothing and
     * returns null rather than UNKNOWN.
     */
    public static RoutingEngine from(String rawValue) {
        for (RoutingEngine type : values()) {
            if (type.mRawValue.equals(rawValue)) {
                return type;
            }
        }
        return null;
    }

}
