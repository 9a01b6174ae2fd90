package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Object representing astronomical data for a forecast.
 */
@JsonDeserialize(builder = Astronomy.Builder.class)
public class Astronomy {
    /**
     * Both times are kept as the raw strings from the JSON; no parsing or format check happens
     * here, so any value, including null, passes through.
     */
    private final String mSunrise;
    private final String mSunset;

    private Astronomy(Builder builder) {
        mSunrise = builder.mSunrise;
        mSunset = builder.mSunset;
    }

    /**
     * Builder for simplified {@link Astronomy} object creation.
     */
    @SuppressWarnings("unused")
    public static final class Builder {
        private String mSunrise;
        private String mSunset;

        public Builder() {}

        /**
         * Copies every field of an existing instance, so newBuilder() followed by build() gives an
         * equal object that can be changed one field at a time.
         */
        public Builder(Astronomy astronomy) {
            mSunrise = astronomy.mSunrise;
            mSunset = astronomy.mSunset;
        }

        /**
         * Set time of sunrise.
         *
         * @param sunrise time of sunrise
         * @return the Builder instance
         */
        @JsonProperty("sunrise")
        public Builder sunrise(String sunrise) {
            this.mSunrise = sunrise;
            return this;
        }

        /**
         * Set time of sunset.
         *
         * @param sunset time of sunset
         * @return the Builder instance
         */
        @JsonProperty("sunset")
        public Builder sunset(String sunset) {
            this.mSunset = sunset;
            return this;
        }

        /**
         * Build a new instance of {@link Astronomy}.
         *
         * @return a new instance
         */
        public Astronomy build() {
            // Fields still unset stay null in the built object; nothing here rejects a missing
            // sunrise or sunset.
            return new Astronomy(this);
        }
    }

    /**
     * Get a new builder for {@link Astronomy} with all data set.
     *
     * @return a new Builder instance
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new builder.
     *
     * @return a new instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Time of sunrise.
     */
    public String getSunrise() {
        return mSunrise;
    }

    /**
     * Time of sunset.
     */
    public String getSunset() {
        return mSunset;
    }
}
