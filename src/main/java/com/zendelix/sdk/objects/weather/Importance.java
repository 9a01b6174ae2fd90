/*
 * Two importance levels that Jackson maps to and from "high" and "extreme"; mRawValue holds those
 * strings.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Importance {

    @JsonProperty("high")
    HIGH("high"),
    @JsonProperty("extreme")
    EXTREME("extreme");

    public final String mRawValue;

    Importance(String rawValue) {
        this.mRawValue = rawValue;
    }
}
