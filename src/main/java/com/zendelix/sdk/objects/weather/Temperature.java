package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Temperature forecast information
 */
@JsonDeserialize(builder = Temperature.Builder.class)
public class Temperature {

    /**
     * Boxed, so a missing key stays null. Callers must handle null before unboxing.
     */
    private final Integer mHigh;
    private final Integer mLow;
    private final Integer mChill;

    /**
     * A builder for {@link Temperature} objects.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The perceived temperature
     */
    public Integer getChill() {
        // May return null. Assigning it to an int throws NullPointerException.
        return mChill;
    }

    /**
     * The highest temperature
     */
    public Integer getHigh() {
        return mHigh;
    }

    /**
     * The lowest temperature
     */
    public Integer getLow() {
        return mLow;
    }

    /**
     * Creates and returns a new Builder initialized with the values of this instance.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Private, so instances are created only by Builder.build().
     */
    private Temperature(Builder builder) {
        mHigh = builder.mHigh;
        mLow = builder.mLow;
        mChill = builder.mChill;
    }

    /**
     * Builder for {@link Temperature} objects.
     *
     * @see #builder()
     */
    public static final class Builder {

        private Integer mHigh;
        private Integer mLow;
        private Integer mChill;

        /**
         * The constructor creates a Builder with the values from the passed-in immutable instance.
         */
        public Builder(Temperature temperature) {
            // Copying references is enough because Integer is immutable.
            mHigh = temperature.mHigh;
            mLow = temperature.mLow;
            mChill = temperature.mChill;
        }

        /**
         * Required by Jackson for builder-based deserialization.
         */
        public Builder() {
        }

        /**
         * Returns a new instance of {@link Temperature} constructed with the
         * values previously set using this Builder.
         */
        public Temperature build() {
            // No ordering between high and low is enforced.
            return new Temperature(this);
        }

        /**
         * The perceived temperature
         */
        @JsonProperty("chill")
        public Builder chill(Integer chill) {
            mChill = chill;
            return this;
        }

        /**
         * The highest temperature
         */
        @JsonProperty("high")
        public Builder high(Integer high) {
            mHigh = high;
            return this;
        }

        /**
         * The lowest temperature
         */
        @JsonProperty("low")
        public Builder low(Integer low) {
            mLow = low;
            return this;
        }
    }
}
