/*
 * Announcement output channels; each constant holds its JSON string twice, once in the annotation
 * for Jackson and once in mRawValue, and nothing maps a string back.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Where an announcement is given.
 */
public enum OutputChannel {

    @JsonProperty("ui")
    UI("ui"),
    @JsonProperty("speech")
    SPEECH("speech"),
    @JsonProperty("speechImportant")
    SPEECH_IMPORTANT("speechImportant"),
    @JsonProperty("watch")
    WATCH("watch");

    public final String mRawValue;

    OutputChannel(String rawValue) {
        this.mRawValue = rawValue;
    }
}
