package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Whether an object is open at the moment; written as the constant name, e.g. "OPENED".
 */
public enum OpenState {

    @JsonProperty("UNKNOWN")
    UNKNOWN("UNKNOWN"),
    @JsonProperty("CLOSED")
    CLOSED("CLOSED"),
    @JsonProperty("OPENED")
    OPENED("OPENED"),
    @JsonProperty("PARTLY_OPENED")
    PARTLY_OPENED("PARTLY_OPENED");

    public final String mRawValue;

    OpenState(String rawValue) {
        this.mRawValue = rawValue;
    }
}
