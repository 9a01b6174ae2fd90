package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A time element class.
 */
@SuppressWarnings("WeakerAccess")
@JsonDeserialize(builder = Time.Builder.class)
public class Time {

    private final String mFrom;
    private final String mTo;

    /**
     * Both values are kept as the raw strings from JSON, with no parsing or ordering check between
     * from and to.
     */
    private Time(Builder builder) {
        mFrom = builder.mFrom;
        mTo = builder.mTo;
    }

    /**
     * The starting time.
     */
    public String getFrom() {
        return mFrom;
    }

    /**
     * The ending time.
     */
    public String getTo() {
        return mTo;
    }

    /**
     * Returns a {@link Builder} that is pre-populated with the
     * values of the current object
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Returns an empty {@link Builder} to be used to create a {@link Time}
     * instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The builder for constructing {@link Time} objects.
     */
    public static final class Builder {

        private String mFrom;
        private String mTo;

        public Builder() {
        }

        public Builder(Time time) {
            mFrom = time.mFrom;
            mTo = time.mTo;
        }

        /**
         * The JSON keys "from" and "to" map directly onto these setters during deserialization.
         */
        @JsonProperty("from")
        public Builder from(String from) {
            mFrom = from;
            return this;
        }

        @JsonProperty("to")
        public Builder to(String to) {
            mTo = to;
            return this;
        }

        /**
         * Returns a {@link Time} instance with the content that has been
         * collected by this builder.
         */
        public Time build() {
            // Never fails; either bound may be null.
            return new Time(this);
        }

    }

}
