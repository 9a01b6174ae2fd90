package com.zendelix.sdk.objects.routing;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The means of transport of a travel time leg.
 */
public enum TravelTimeMode {

    @JsonProperty("walk")
    WALK("walk"),
    @JsonProperty("train")
    TRAIN("train"),
    @JsonProperty("bus")
    BUS("bus"),
    @JsonProperty("ferry")
    FERRY("ferry"),
    @JsonProperty("plane")
    PLANE("plane");

    public final String mRawValue;

    TravelTimeMode(String rawValue) {
        this.mRawValue = rawValue;
    }

    /**
     * Null when nothing matches, a null rawValue included.
     */
    public static TravelTimeMode from(String rawValue) {
        for (TravelTimeMode value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}
