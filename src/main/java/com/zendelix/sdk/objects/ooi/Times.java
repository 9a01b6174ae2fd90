package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Class representing the start and end time of an object.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@JsonDeserialize(builder = Times.Builder.class)
public class Times {

    private final String mStartTime;
    private final String mEndTime;
    private final String mTimezone;

    // All three values stay unparsed strings; the timezone is held beside them, not applied to
    // them.
    private Times(Builder builder) {
        mStartTime = builder.mStartTime;
        mEndTime = builder.mEndTime;
        mTimezone = builder.mTimezone;
    }

    /**
     * The end time.
     */
    public String getEndTime() {
        return mEndTime;
    }

    /**
     * The start time.
     */
    public String getStartTime() {
        return mStartTime;
    }

    /**
     * The timezone for these times.
     */
    public String getTimezone() {
        return mTimezone;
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
     * {@link Times} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The builder for constructing {@link Times} objects.
     */
    public static final class Builder {

        private String mStartTime;
        private String mEndTime;
        private String mTimezone;

        public Builder() {
        }

        public Builder(Times times) {
            mStartTime = times.mStartTime;
            mEndTime = times.mEndTime;
            mTimezone = times.mTimezone;
        }

        /**
         * Setter names match the JSON keys used when Jackson deserializes through this builder.
         */
        @JsonProperty("endTime")
        public Builder endTime(String endTime) {
            mEndTime = endTime;
            return this;
        }

        @JsonProperty("startTime")
        public Builder startTime(String startTime) {
            mStartTime = startTime;
            return this;
        }

        @JsonProperty("timezone")
        public Builder timezone(String timezone) {
            mTimezone = timezone;
            return this;
        }

        /**
         * Returns a {@link Times} instance with the content that has
         * been collected by this builder.
         */
        public Times build() {
            // Performs no checks, so any of the three fields may be null in the result.
            return new Times(this);
        }

    }

}
