package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How the geometry of a path segment was made.
 */
public enum InputType {

    @JsonProperty("manual")
    MANUAL("manual"),
    @JsonProperty("routing")
    ROUTING("routing"),
    @JsonProperty("gpx")
    GPX("gpx"),
    @JsonProperty("recorded")
    RECORDED("recorded");

    public final String mRawValue;

    InputType(String rawValue) {
        this.mRawValue = rawValue;
    }

    /**
     * Null when nothing matches, a null rawValue included.
     */
    public static InputType from(String rawValue) {
        for (InputType value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}
