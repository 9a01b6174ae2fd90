/*
 * Wraps a single audio file reference, built immutably through the nested Builder that Jackson
 * uses for JSON, and counts as valid only when that reference is non-null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * AudioInfo
 * <p>
 * Audio info model
 */
@JsonDeserialize(builder = AudioInfo.Builder.class)
public class AudioInfo implements Validatable {

    /**
     * Stored as the raw string from JSON with no format check.
     */
    private final String mAudioFile;

    private AudioInfo(Builder b) {
        mAudioFile = b.mAudioFile;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getAudioFile() {
        return mAudioFile;
    }

    @Override
    public boolean isValid() {
        // An empty string still passes; only null fails.
        return mAudioFile != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private String mAudioFile;

        public Builder() {
        }

        public Builder(AudioInfo o) {
            mAudioFile = o.mAudioFile;
        }

        @JsonProperty("audioFile")
        public Builder audioFile(String audioFile) {
            mAudioFile = audioFile;
            return this;
        }

        public AudioInfo build() {
            return new AudioInfo(this);
        }
    }
}
