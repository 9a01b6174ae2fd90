/*
 * Skiing techniques, classic and skating, each bound to its lowercase JSON string and kept in
 * mRawValue.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum SkiingTechnique {

    @JsonProperty("classic")
    CLASSIC("classic"),
    @JsonProperty("skating")
    SKATING("skating");

    public final String mRawValue;

    SkiingTechnique(String rawValue) {
        this.mRawValue = rawValue;
    }
}
