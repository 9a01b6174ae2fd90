package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Contains information about snow quality and depth.
 */
@JsonDeserialize(builder = SnowInfo.Builder.class)
public class SnowInfo {

    /**
     * Free text, not a parsed date, so callers get back whatever the source sent, or null when it
     * is absent.
     */
    private final String mLastSnowfall;

    /**
     * The snowfall values are ints that default to 0 when absent, while the String fields default
     * to null.
     */
    private final int mSnowfallTop;

    private final int mSnowfallTotalTop;

    private final int mSnowfallBase;

    private final int mSnowfallTotalBase;

    /**
     * Quality is kept as an unvalidated string; any value, including null, passes through
     * unchanged.
     */
    private final String mSnowQualityTop;

    private final String mSnowQualityBase;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a string describing when the last snowfall occurred.
     *
     * @return a string describing when the last snowfall occurred.
     */
    public String getLastSnowfall() {
        return mLastSnowfall;
    }

    /**
     * Returns the snow quality at the base.
     *
     * @return the snow quality at the base.
     */
    public String getSnowQualityBase() {
        return mSnowQualityBase;
    }

    /**
     * Returns the snow quality at the top.
     *
     * @return the snow quality at the top.
     */
    public String getSnowQualityTop() {
        return mSnowQualityTop;
    }

    /**
     * Returns the snowfall at the base.
     *
     * @return the snowfall at the base.
     */
    public int getSnowfallBase() {
        return mSnowfallBase;
    }

    /**
     * Returns the snowfall at the top.
     *
     * @return the snowfall at the top.
     */
    public int getSnowfallTop() {
        return mSnowfallTop;
    }

    /**
     * Returns the total sum of snowfall at the base.
     *
     * @return the total sum of snowfall at the base.
     */
    public int getSnowfallTotalBase() {
        return mSnowfallTotalBase;
    }

    /**
     * Returns the total sum of snowfall at the top.
     *
     * @return the total sum of snowfall at the top.
     */
    public int getSnowfallTotalTop() {
        return mSnowfallTotalTop;
    }

    /**
     * Copies all seven values into a fresh builder; the original instance stays unchanged because
     * its fields are final.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Each builder field must be copied here and in the copying builder constructor, or a change
     * made through newBuilder is lost.
     */
    private SnowInfo(Builder builder) {
        mLastSnowfall = builder.mLastSnowfall;
        mSnowfallTop = builder.mSnowfallTop;
        mSnowfallTotalTop = builder.mSnowfallTotalTop;
        mSnowfallBase = builder.mSnowfallBase;
        mSnowfallTotalBase = builder.mSnowfallTotalBase;
        mSnowQualityTop = builder.mSnowQualityTop;
        mSnowQualityBase = builder.mSnowQualityBase;
    }

    /**
     * Used by Jackson for deserialization; every JSON key maps to one setter through its
     * JsonProperty name.
     */
    public static final class Builder {

        private String mLastSnowfall;

        private int mSnowfallTop;

        private int mSnowfallTotalTop;

        private int mSnowfallBase;

        private int mSnowfallTotalBase;

        private String mSnowQualityTop;

        private String mSnowQualityBase;

        /**
         * Returns a new SnowInfo.Builder
         */
        public Builder() {}

        /**
         * The parameter name does not match the type; it holds the SnowInfo being copied,
         * including its null strings as they are.
         */
        public Builder(SnowInfo barrier) {
            mLastSnowfall = barrier.mLastSnowfall;
            mSnowfallTop = barrier.mSnowfallTop;
            mSnowfallTotalTop = barrier.mSnowfallTotalTop;
            mSnowfallBase = barrier.mSnowfallBase;
            mSnowfallTotalBase = barrier.mSnowfallTotalBase;
            mSnowQualityTop = barrier.mSnowQualityTop;
            mSnowQualityBase = barrier.mSnowQualityBase;
        }

        /**
         * Sets a string describing the last snowfall.
         *
         * @param lastSnowfall the string describing the last snowfall.
         *
         * @return this builder
         */
        @JsonProperty("lastSnowfall")
        public Builder lastSnowfall(String lastSnowfall) {
            this.mLastSnowfall = lastSnowfall;
            return this;
        }

        /**
         * Sets the snow quality at the base.
         *
         * @param snowQualityBase the snow quality at the base.
         *
         * @return this builder
         */
        @JsonProperty("snowQualityBase")
        public Builder snowQualityBase(String snowQualityBase) {
            this.mSnowQualityBase = snowQualityBase;
            return this;
        }

        /**
         * Sets the snow quality at the top.
         *
         * @param snowQualityTop the snow quality at the top.
         *
         * @return this builder
         */
        @JsonProperty("snowQualityTop")
        public Builder snowQualityTop(String snowQualityTop) {
            this.mSnowQualityTop = snowQualityTop;
            return this;
        }

        /**
         * Sets the snowfall at the base.
         *
         * @param snowfallBase the snowfall at the base.
         *
         * @return this builder
         */
        @JsonProperty("snowfallBase")
        public Builder snowfallBase(int snowfallBase) {
            this.mSnowfallBase = snowfallBase;
            return this;
        }

        /**
         * Sets the snowfall at the top.
         *
         * @param snowfallTop the snowfall at the top.
         *
         * @return this builder
         */
        @JsonProperty("snowfallTop")
        public Builder snowfallTop(int snowfallTop) {
            this.mSnowfallTop = snowfallTop;
            return this;
        }

        /**
         * Sets the total snowfall at the base.
         *
         * @param snowfallTotalBase the total snowfall at the base.
         *
         * @return this builder
         */
        @JsonProperty("snowfallTotalBase")
        public Builder snowfallTotalBase(int snowfallTotalBase) {
            this.mSnowfallTotalBase = snowfallTotalBase;
            return this;
        }

        /**
         * Sets the total snowfall at the top.
         *
         * @param snowfallTotalTop the total snowfall at the top.
         *
         * @return this builder
         */
        @JsonProperty("snowfallTotalTop")
        public Builder snowfallTotalTop(int snowfallTotalTop) {
            this.mSnowfallTotalTop = snowfallTotalTop;
            return this;
        }

        /**
         * Returns the SnowInfo instance based on the values of this builder
         */
        public SnowInfo build() {
            // Builds without validation, so an empty builder yields all-zero snowfall and null
            // strings.
            return new SnowInfo(this);
        }

    }

}
