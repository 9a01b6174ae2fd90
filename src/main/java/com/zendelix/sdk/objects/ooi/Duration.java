package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Duration.Builder.class)
public class Duration {

    /**
     * Minimal is a primitive and defaults to 0 when unset, unlike the other durations, which stay
     * null.
     */
    private final double mMinimal;
    private final Double mMoving;
    private final Double mFlat;
    private final Double mDownHill;
    private final Double mUpHill;

    private Duration(Builder builder) {
        mMinimal = builder.mMinimal;
        mMoving = builder.mMoving;
        mFlat = builder.mFlat;
        mDownHill = builder.mDownHill;
        mUpHill = builder.mUpHill;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Get the <em>minimal</em> duration.
     */
    public double getMinimal() {
        return mMinimal;
    }

    /**
     * Get the <em>moving</em> duration, or null if it is missing or not finite.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMoving() {
        // NaN and infinite values are reported as null, so together with NON_NULL they are left
        // out of serialized JSON.
        if (mMoving != null && !mMoving.isNaN() && !mMoving.isInfinite()) {
            return mMoving;
        }
        return null;
    }

    /**
     * Get the <em>flat</em> duration, or null if it is missing or not finite.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getFlat() {
        if (mFlat != null && !mFlat.isNaN() && !mFlat.isInfinite()) {
            return mFlat;
        }
        return null;
    }

    /**
     * Get the <em>downhill</em> duration, or null if it is missing or not finite.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getDownHill() {
        if (mDownHill != null && !mDownHill.isNaN() && !mDownHill.isInfinite()) {
            return mDownHill;
        }
        return null;
    }

    /**
     * Get the <em>uphill</em> duration, or null if it is missing or not finite.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getUpHill() {
        if (mUpHill != null && !mUpHill.isNaN() && !mUpHill.isInfinite()) {
            return mUpHill;
        }
        return null;
    }

    /**
     * Returns a new builder with the values of this object.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        public Builder() {
        }

        /**
         * Copies the raw fields, so non-finite values survive a round trip through newBuilder even
         * though the getters hide them.
         */
        public Builder(Duration duration) {
            mMinimal = duration.mMinimal;
            mMoving = duration.mMoving;
            mFlat = duration.mFlat;
            mDownHill = duration.mDownHill;
            mUpHill = duration.mUpHill;
        }

        private double mMinimal;
        private Double mMoving;
        private Double mFlat;
        private Double mDownHill;
        private Double mUpHill;

        /**
         * Set the <em>minimal</em> duration.
         */
        @JsonProperty("minimal")
        public Builder minimal(double minimal) {
            this.mMinimal = minimal;
            return this;
        }

        /**
         * Set the <em>moving</em> duration.
         */
        @JsonProperty("moving")
        public Builder moving(Double moving) {
            this.mMoving = moving;
            return this;
        }

        /**
         * Set the <em>flat</em> duration.
         */
        @JsonProperty("flat")
        public Builder flat(Double flat) {
            this.mFlat = flat;
            return this;
        }

        /**
         * Set the <em>downhill</em> duration.
         */
        @JsonProperty("downHill")
        public Builder downHill(Double downHill) {
            this.mDownHill = downHill;
            return this;
        }

        /**
         * Set the <em>uphill</em> duration.
         */
        @JsonProperty("upHill")
        public Builder upHill(Double upHill) {
            this.mUpHill = upHill;
            return this;
        }

        /**
         * Returns an object with the values of this builder.
         */
        public Duration build() {
            return new Duration(this);
        }
    }
}
