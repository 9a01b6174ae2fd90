/*
 * Two pro levels, written in JSON as pro and proPlus, with the same strings in mRawValue.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ProLevel {

    @JsonProperty("pro")
    PRO("pro"),
    @JsonProperty("proPlus")
    PRO_PLUS("proPlus");

    public final String mRawValue;

    ProLevel(String rawValue) {
        this.mRawValue = rawValue;
    }
}
