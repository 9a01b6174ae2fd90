package com.zendelix.sdk.objects.routing;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Whether the travel time is searched for a departure or an arrival time.
 */
public enum TravelTimeSearchMode {

    @JsonProperty("departure")
    DEPARTURE("departure"),
    @JsonProperty("arrival")
    ARRIVAL("arrival");

    public final String mRawValue;

    TravelTimeSearchMode(String rawValue) {
        this.mRawValue = rawValue;
    }

    /**
     * Null when nothing matches, a null rawValue included.
     */
    public static TravelTimeSearchMode from(String rawValue) {
        for (TravelTimeSearchMode value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}
