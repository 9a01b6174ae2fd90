package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Who can see and join a social group.
 */
public enum GroupState {

    @JsonProperty("public")
    PUBLIC("public"),
    @JsonProperty("private")
    PRIVATE("private"),
    @JsonProperty("hidden")
    HIDDEN("hidden");

    public final String mRawValue;

    GroupState(String rawValue) {
        this.mRawValue = rawValue;
    }
}
