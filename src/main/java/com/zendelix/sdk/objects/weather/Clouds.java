package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Object representing the cloud cover for a forecast.
 */
@JsonDeserialize(builder = Clouds.Builder.class)
public class Clouds {
    /**
     * Defaults to 0 when the JSON has no "coverage" key, so a missing value cannot be told apart
     * from a real 0 percent.
     */
    private final int mCoverage;

    private Clouds(Builder builder) {
        mCoverage = builder.mCoverage;
    }

    /**
     * Builder for simplified {@link Clouds} object creation.
     */
    @SuppressWarnings("unused")
    public static final class Builder {
        private int mCoverage;

        public Builder() {}

        /**
         * Copies the coverage so newBuilder() can produce a modified copy without touching this
         * instance.
         */
        public Builder(Clouds clouds) {
            mCoverage = clouds.mCoverage;
        }

        /**
         * Set the level of cloud coverage.
         *
         * @param percent the level of cloud coverage
         * @return the Builder instance
         */
        @JsonProperty("coverage")
        public Builder coverage(int percent) {
            // No range check: values below 0 or above 100 are stored as given.
            this.mCoverage = percent;
            return this;
        }

        /**
         * Build a new instance of {@link Clouds}.
         *
         * @return a new instance
         */
        public Clouds build() {
            return new Clouds(this);
        }
    }

    /**
     * Get a new builder for {@link Clouds} with all data set.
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
     * Level of cloud coverage.
     */
    public int getCoverage() {
        return mCoverage;
    }

}
