/*
 * Each of the eight directions is written in JSON as its one- or two-letter abbreviation, e.g.
 * SOUTH_WEST as "SW"; nothing here maps a string back to a constant.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A compass direction, e.g. of a slope or of the wind.
 */
public enum Exposition {

    @JsonProperty("N")
    NORTH("N"),
    @JsonProperty("NE")
    NORTH_EAST("NE"),
    @JsonProperty("E")
    EAST("E"),
    @JsonProperty("SE")
    SOUTH_EAST("SE"),
    @JsonProperty("S")
    SOUTH("S"),
    @JsonProperty("SW")
    SOUTH_WEST("SW"),
    @JsonProperty("W")
    WEST("W"),
    @JsonProperty("NW")
    NORTH_WEST("NW");

    public final String mRawValue;

    Exposition(String rawValue) {
        this.mRawValue = rawValue;
    }
}
