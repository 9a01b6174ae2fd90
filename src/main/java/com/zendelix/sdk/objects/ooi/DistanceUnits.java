/*
 * Maps the two distance unit systems to the raw strings Jackson uses for them in JSON.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum DistanceUnits {

    @JsonProperty("metric")
    METRIC("metric"),
    @JsonProperty("imperial")
    IMPERIAL("imperial");

    public final String mRawValue;

    DistanceUnits(final String rawValue) {
        this.mRawValue = rawValue;
    }

    /**
     * Matching ignores case, so "Imperial" yields IMPERIAL; an unknown or null string matches
     * nothing and returns null.
     */
    public static DistanceUnits from(final String rawValue) {
        for (DistanceUnits value : values()) {
            if (value.mRawValue.equalsIgnoreCase(rawValue)) {
                return value;
            }
        }
        return null;
    }
}
