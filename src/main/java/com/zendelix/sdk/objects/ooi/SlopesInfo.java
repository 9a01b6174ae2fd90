package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Contains information about slopes
 */
@JsonDeserialize(builder = SlopesInfo.Builder.class)
public class SlopesInfo {

    /**
     * All values are plain ints, so a property missing from the JSON reads back as 0 and cannot be
     * told apart from a real zero.
     */
    private final int mTotal;

    private final int mOpen;

    /**
     * Lengths are kept as whole numbers; any fraction in the source data cannot be held here.
     */
    private final int mLengthTotal;

    private final int mLengthOpen;

    /**
     * No open counterpart exists for snowmaking, unlike the overall and per-colour lengths.
     */
    private final int mSnowmakingLengthTotal;

    private final int mBlueLengthTotal;

    private final int mBlueLengthOpen;

    private final int mRedLengthTotal;

    private final int mRedLengthOpen;

    private final int mBlackLengthTotal;

    private final int mBlackLengthOpen;

    /**
     * Starts from an empty builder in which every value is 0.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the length of open black slopes
     *
     * @return the length of open black slopes
     */
    public int getBlackLengthOpen() {
        return mBlackLengthOpen;
    }

    /**
     * Returns the total length of black slopes
     *
     * @return the total length of black slopes
     */
    public int getBlackLengthTotal() {
        return mBlackLengthTotal;
    }

    /**
     * Returns the length of open blue slopes
     *
     * @return the length of open blue slopes
     */
    public int getBlueLengthOpen() {
        return mBlueLengthOpen;
    }

    /**
     * Returns the total length of blue slopes
     *
     * @return the total length of blue slopes
     */
    public int getBlueLengthTotal() {
        return mBlueLengthTotal;
    }

    /**
     * Returns the length of open slopes
     *
     * @return the length of open slopes
     */
    public int getLengthOpen() {
        return mLengthOpen;
    }

    /**
     * Returns the total length of slopes
     *
     * @return the total length of slopes
     */
    public int getLengthTotal() {
        return mLengthTotal;
    }

    /**
     * Returns the number of open slopes
     *
     * @return the number of open slopes
     */
    public int getOpen() {
        return mOpen;
    }

    /**
     * Returns the length of open red slopes
     *
     * @return the length of open red slopes
     */
    public int getRedLengthOpen() {
        return mRedLengthOpen;
    }

    /**
     * Returns the total length of red slopes
     *
     * @return the total length of red slopes
     */
    public int getRedLengthTotal() {
        return mRedLengthTotal;
    }

    /**
     * Returns the total length of slopes with snowmaking
     *
     * @return the total length of slopes with snowmaking
     */
    public int getSnowmakingLengthTotal() {
        return mSnowmakingLengthTotal;
    }

    /**
     * Returns the number of slopes
     *
     * @return the number of slopes
     */
    public int getTotal() {
        return mTotal;
    }

    /**
     * Returns a builder preloaded with this object's values, so one field can be changed and a new
     * instance built without touching this one.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Copies every builder field once; a field added to the builder but not copied here would be
     * silently dropped on build.
     */
    private SlopesInfo(Builder builder) {
        mTotal = builder.mTotal;
        mOpen = builder.mOpen;
        mLengthTotal = builder.mLengthTotal;
        mLengthOpen = builder.mLengthOpen;
        mSnowmakingLengthTotal = builder.mSnowmakingLengthTotal;
        mBlueLengthTotal = builder.mBlueLengthTotal;
        mBlueLengthOpen = builder.mBlueLengthOpen;
        mRedLengthTotal = builder.mRedLengthTotal;
        mRedLengthOpen = builder.mRedLengthOpen;
        mBlackLengthTotal = builder.mBlackLengthTotal;
        mBlackLengthOpen = builder.mBlackLengthOpen;
    }

    /**
     * Jackson fills this builder through the annotated setters and then calls build(), as named by
     * the class-level JsonDeserialize annotation.
     */
    public static final class Builder {

        private int mTotal;

        private int mOpen;

        private int mLengthTotal;

        private int mLengthOpen;

        private int mSnowmakingLengthTotal;

        private int mBlueLengthTotal;

        private int mBlueLengthOpen;

        private int mRedLengthTotal;

        private int mRedLengthOpen;

        private int mBlackLengthTotal;

        private int mBlackLengthOpen;

        /**
         * Returns a new SlopesInfo.Builder
         */
        public Builder() {}

        /**
         * The parameter name does not match the type; it receives the SlopesInfo whose eleven
         * values are copied so the builder can start from them.
         */
        public Builder(SlopesInfo barrier) {
            mTotal = barrier.mTotal;
            mOpen = barrier.mOpen;
            mLengthTotal = barrier.mLengthTotal;
            mLengthOpen = barrier.mLengthOpen;
            mSnowmakingLengthTotal = barrier.mSnowmakingLengthTotal;
            mBlueLengthTotal = barrier.mBlueLengthTotal;
            mBlueLengthOpen = barrier.mBlueLengthOpen;
            mRedLengthTotal = barrier.mRedLengthTotal;
            mRedLengthOpen = barrier.mRedLengthOpen;
            mBlackLengthTotal = barrier.mBlackLengthTotal;
            mBlackLengthOpen = barrier.mBlackLengthOpen;
        }

        /**
         * Sets the length of open black slopes
         *
         * @param open the length of open black slopes
         *
         * @return this builder
         */
        @JsonProperty("blackLengthOpen")
        public Builder blackLengthOpen(int open) {
            this.mBlackLengthOpen = open;
            return this;
        }

        /**
         * Sets the total length of black slopes
         *
         * @param total the total length of black slopes
         *
         * @return this builder
         */
        @JsonProperty("blackLengthTotal")
        public Builder blackLengthTotal(int total) {
            this.mBlackLengthTotal = total;
            return this;
        }

        /**
         * Sets the length of open blue slopes
         *
         * @param open the length of open blue slopes
         *
         * @return this builder
         */
        @JsonProperty("blueLengthOpen")
        public Builder blueLengthOpen(int open) {
            this.mBlueLengthOpen = open;
            return this;
        }

        /**
         * Sets the total length of blue slopes
         *
         * @param total the total length of blue slopes
         *
         * @return this builder
         */
        @JsonProperty("blueLengthTotal")
        public Builder blueLengthTotal(int total) {
            this.mBlueLengthTotal = total;
            return this;
        }

        /**
         * Returns the SlopesInfo instance based on the values of this builder
         */
        public SlopesInfo build() {
            // No check is made that open values stay within their totals or that the colour
            // lengths add up to the overall length; any ints are accepted.
            return new SlopesInfo(this);
        }

        /**
         * Sets the length of open slopes
         *
         * @param open the length of open slopes
         *
         * @return this builder
         */
        @JsonProperty("lengthOpen")
        public Builder lengthOpen(int open) {
            this.mLengthOpen = open;
            return this;
        }

        /**
         * Sets the total slope length
         *
         * @param total the total slope length
         *
         * @return this builder
         */
        @JsonProperty("lengthTotal")
        public Builder lengthTotal(int total) {
            this.mLengthTotal = total;
            return this;
        }

        /**
         * Sets the number of open slopes
         *
         * @param open the number of open slopes
         *
         * @return this builder
         */
        @JsonProperty("open")
        public Builder open(int open) {
            this.mOpen = open;
            return this;
        }

        /**
         * Sets the length of open red slopes
         *
         * @param open the length of open red slopes
         *
         * @return this builder
         */
        @JsonProperty("redLengthOpen")
        public Builder redLengthOpen(int open) {
            this.mRedLengthOpen = open;
            return this;
        }

        /**
         * Sets the total length of red slopes
         *
         * @param total the total length of red slopes
         *
         * @return this builder
         */
        @JsonProperty("redLengthTotal")
        public Builder redLengthTotal(int total) {
            this.mRedLengthTotal = total;
            return this;
        }

        /**
         * Sets the total snowmaking length
         *
         * @param total the total length
         *
         * @return this builder
         */
        @JsonProperty("snowmakingLengthTotal")
        public Builder snowmakingLengthTotal(int total) {
            this.mSnowmakingLengthTotal = total;
            return this;
        }

        /**
         * Sets the number of slopes
         *
         * @param total the number of slopes
         *
         * @return this builder
         */
        @JsonProperty("total")
        public Builder total(int total) {
            // Takes the slope count, while lengthTotal takes the summed length; the two are
            // separate properties and neither is derived from the other.
            this.mTotal = total;
            return this;
        }

    }

}
