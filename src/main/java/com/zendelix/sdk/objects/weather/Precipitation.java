package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Precipitation forecast information
 */
@JsonDeserialize(builder = Precipitation.Builder.class)
public class Precipitation {

    /**
     * All fields are primitives, so any key missing from the JSON becomes 0 or 0.0, with no null
     * to mark it as absent.
     */
    private final double mTotal;
    /**
     * Stored as an int exactly as received. No range is enforced.
     */
    private final int mProbability;
    private final double mRain;
    private final double mSnow;
    /**
     * An int taken as received. A missing key yields 0, which looks the same as a snow line of
     * zero.
     */
    private final int mSnowLine;

    /**
     * A builder for {@link Precipitation} objects.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The probability, that precipitation will occur
     */
    public int getProbability() {
        return mProbability;
    }

    /**
     * Amount of rain
     */
    public double getRain() {
        return mRain;
    }

    /**
     * Amount of snow
     */
    public double getSnow() {
        return mSnow;
    }

    /**
     * Snow line
     */
    public int getSnowLine() {
        return mSnowLine;
    }

    /**
     * Total amount of precipitation
     */
    public double getTotal() {
        return mTotal;
    }

    /**
     * Creates and returns a new Builder initialized with the values of this instance.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Private, so instances are created only through Builder.build().
     */
    private Precipitation(Builder builder) {
        mTotal = builder.mTotal;
        mProbability = builder.mProbability;
        mRain = builder.mRain;
        mSnow = builder.mSnow;
        mSnowLine = builder.mSnowLine;
    }

    /**
     * Builder for {@link Precipitation} objects.
     *
     * @see #builder()
     */
    public static final class Builder {

        private double mTotal;
        private int mProbability;
        private double mRain;
        private double mSnow;
        private int mSnowLine;

        /**
         * The constructor creates a Builder with the values from the passed-in immutable instance.
         */
        public Builder(Precipitation precipitation) {
            // A plain field copy is enough here because every field is a primitive.
            mTotal = precipitation.mTotal;
            mProbability = precipitation.mProbability;
            mRain = precipitation.mRain;
            mSnow = precipitation.mSnow;
            mSnowLine = precipitation.mSnowLine;
        }

        /**
         * The no-argument constructor lets Jackson deserialize through this builder.
         */
        public Builder() {
        }

        /**
         * Returns a new instance of {@link Precipitation} constructed with the
         * values previously set using this Builder.
         */
        public Precipitation build() {
            // Nothing checks that total relates to rain and snow, so the values are kept exactly
            // as set.
            return new Precipitation(this);
        }

        /**
         * The probability that precipitation will occur
         */
        @JsonProperty("probability")
        public Builder probability(int probability) {
            mProbability = probability;
            return this;
        }

        /**
         * Amount of rain
         */
        @JsonProperty("rain")
        public Builder rain(double rain) {
            mRain = rain;
            return this;
        }

        /**
         * Amount of snow
         */
        @JsonProperty("snow")
        public Builder snow(double snow) {
            mSnow = snow;
            return this;
        }

        /**
         * The snow line
         */
        @JsonProperty("snowLine")
        public Builder snowLine(int snowLine) {
            mSnowLine = snowLine;
            return this;
        }

        /**
         * Total amount of precipitation
         */
        @JsonProperty("total")
        public Builder total(double total) {
            // Stored independently of rain and snow. No sum is computed.
            mTotal = total;
            return this;
        }
    }
}
