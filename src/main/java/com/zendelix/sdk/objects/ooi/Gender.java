/*
 * Gender choices with their JSON strings, including preferNotToSay for PREFER_NOT_TO_SAY;
 * mRawValue holds the same string, and nothing maps a string back.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Gender {

    @JsonProperty("male")
    MALE("male"),
    @JsonProperty("female")
    FEMALE("female"),
    @JsonProperty("other")
    OTHER("other"),
    @JsonProperty("preferNotToSay")
    PREFER_NOT_TO_SAY("preferNotToSay");

    public final String mRawValue;

    Gender(String rawValue) {
        this.mRawValue = rawValue;
    }
}
