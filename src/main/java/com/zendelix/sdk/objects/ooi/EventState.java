/*
 * Event states with their JSON strings; only an unknown state is defined.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum EventState {

    @JsonProperty("unknown")
    UNKNOWN("unknown");

    public final String mRawValue;

    EventState(String rawValue) {
        this.mRawValue = rawValue;
    }
}
