/*
 * One travel time profile, mapped by Jackson to and from "publicTransport"; from offers the same
 * string lookup for code outside Jackson.
 */
package com.zendelix.sdk.objects.routing;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum TravelTimeProfile {

    @JsonProperty("publicTransport")
    PUBLIC_TRANSPORT("publicTransport");

    public final String mRawValue;

    TravelTimeProfile(String rawValue) {
        this.mRawValue = rawValue;
    }

    /**
     * Null when nothing matches, a null rawValue included.
     */
    public static TravelTimeProfile from(String rawValue) {
        for (TravelTimeProfile value : values()) {
            // Matching is exact and case-sensitive, so "PublicTransport" gives null.
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}
