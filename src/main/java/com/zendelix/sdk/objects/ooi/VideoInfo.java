package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A video information class representing where it is located and its duration.
 */
@SuppressWarnings("unused")
@JsonDeserialize(builder = VideoInfo.Builder.class)
public class VideoInfo implements Validatable {

    private final String mYoutubeId;
    private final String mDuration;
    private final String mExternalVideoUrl;

    private VideoInfo(Builder builder) {
        mYoutubeId = builder.mYoutubeId;
        mDuration = builder.mDuration;
        mExternalVideoUrl = builder.mExternalVideoUrl;
    }

    /**
     * The actual time length of the video.
     */
    public String getDuration() {
        return mDuration;
    }

    /**
     * The URL of the video outside YouTube.
     */
    @JsonProperty("externalVideoURL")
    public String getExternalVideoUrl() {
        return mExternalVideoUrl;
    }

    /**
     * The id of the video in YouTube.
     */
    public String getYoutubeId() {
        return mYoutubeId;
    }

    @Override
    public boolean isValid() {
        // Either a YouTube id or an external URL is enough; duration alone does not make the
        // object valid.
        return mYoutubeId != null || mExternalVideoUrl != null;
    }

    /**
     * Returns a {@link Builder} that is pre-populated with the
     * values of the current object
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Returns an empty {@link Builder} to be used to create a
     * {@link VideoInfo} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The builder for constructing {@link VideoInfo}s.
     */
    public static final class Builder {

        private String mYoutubeId;
        private String mDuration;
        private String mExternalVideoUrl;

        public Builder() {
        }

        public Builder(VideoInfo info) {
            mYoutubeId = info.mYoutubeId;
            mDuration = info.mDuration;
            mExternalVideoUrl = info.mExternalVideoUrl;
        }

        @JsonProperty("duration")
        public Builder duration(String duration) {
            mDuration = duration;
            return this;
        }

        /**
         * The key spells "URL" in capitals; it must match the getter's annotation for the data to
         * round-trip.
         */
        @JsonProperty("externalVideoURL")
        public Builder externalVideoUrl(String externalVideoUrl) {
            mExternalVideoUrl = externalVideoUrl;
            return this;
        }

        @JsonProperty("youtubeId")
        public Builder youtubeId(String youtubeId) {
            mYoutubeId = youtubeId;
            return this;
        }

        /**
         * Returns a new {@link VideoInfo} instance holding
         * the values provided to this builder.
         */
        public VideoInfo build() {
            // Performs no checks; both sources may be null, which isValid() reports.
            return new VideoInfo(this);
        }
    }

}
