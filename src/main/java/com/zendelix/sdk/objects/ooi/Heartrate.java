package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Every getter hides NaN and infinite values by returning null, so with NON_NULL they are left out
 * of serialized output. The builder keeps the raw values, so newBuilder() carries them over
 * unchanged.
 */
@JsonDeserialize(builder = Heartrate.Builder.class)
public class Heartrate {

    private final Double mAverage;

    private final Double mMax;

    private final Double mMin;

    private final Double mFlat;

    private final Double mDownHill;

    private final Double mUpHill;

    /**
     * Returns the average heartrate value.
     *
     * @return The heartrate or {@code null}.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getAverage() {
        // A null check alone is not enough: NaN and infinite values are also reported as absent,
        // so callers only ever see a finite number or null.
        if ((mAverage != null) && !mAverage.isNaN() && !mAverage.isInfinite()) {
            return mAverage;
        } else {
            return null;
        }
    }

    /**
     * Returns the maximum heartrate value.
     *
     * @return The heartrate or {@code null}.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMax() {
        if ((mMax != null) && !mMax.isNaN() && !mMax.isInfinite()) {
            return mMax;
        } else {
            return null;
        }
    }

    /**
     * Returns the minimum heartrate value.
     *
     * @return The heartrate or {@code null}.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMin() {
        if ((mMin != null) && !mMin.isNaN() && !mMin.isInfinite()) {
            return mMin;
        } else {
            return null;
        }
    }

    /**
     * The average heartrate value for flat parts.
     *
     * @return The heartrate or {@code null}.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getFlat() {
        if ((mFlat != null) && !mFlat.isNaN() && !mFlat.isInfinite()) {
            return mFlat;
        } else {
            return null;
        }
    }

    /**
     * The average heartrate value for down hill parts.
     *
     * @return The heartrate or {@code null}.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getDownHill() {
        if ((mDownHill != null) && !mDownHill.isNaN() && !mDownHill.isInfinite()) {
            return mDownHill;
        } else {
            return null;
        }
    }

    /**
     * The average heartrate value for up hill parts.
     *
     * @return The heartrate or {@code null}.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getUpHill() {
        if ((mUpHill != null) && !mUpHill.isNaN() && !mUpHill.isInfinite()) {
            return mUpHill;
        } else {
            return null;
        }
    }

    /**
     * This stores the raw values, including NaN and infinity. Filtering happens only in the
     * getters, so the stored state can differ from what the getters return.
     */
    private Heartrate(final Builder builder) {
        mAverage = builder.mAverage;
        mMax = builder.mMax;
        mMin = builder.mMin;
        mFlat = builder.mFlat;
        mDownHill = builder.mDownHill;
        mUpHill = builder.mUpHill;
    }

    /**
     * Creates a builder initialized with the values of this object.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new instance of the Builder.
     *
     * @return A new {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder to construct the <code>Heartrate</code> object.
     */
    public static final class Builder {

        private Double mAverage;

        private Double mMax;

        private Double mMin;

        private Double mFlat;

        private Double mUpHill;

        private Double mDownHill;

        public Builder() {
        }

        /**
         * This copies the raw fields, not the filtered getter results, so a rebuilt object keeps
         * any NaN or infinite input.
         */
        public Builder(final Heartrate source) {
            this.mAverage = source.mAverage;
            this.mMax = source.mMax;
            this.mMin = source.mMin;
            this.mFlat = source.mFlat;
            this.mUpHill = source.mUpHill;
            this.mDownHill = source.mDownHill;
        }

        public Heartrate build() {
            return new Heartrate(this);
        }

        /**
         * @param average The average heartrate value.
         * @return This {@link Builder} instance.
         * @see #getAverage()
         */
        @JsonProperty("average")
        public Builder average(final Double average) {
            this.mAverage = average;
            return this;
        }

        /**
         * @param max The maximum heartrate value.
         * @return This {@link Builder} instance.
         * @see #getMax()
         */
        @JsonProperty("max")
        public Builder max(final Double max) {
            this.mMax = max;
            return this;
        }

        /**
         * @param min The minimum heartrate value.
         * @return This {@link Builder} instance.
         * @see #getMin()
         */
        @JsonProperty("min")
        public Builder min(final Double min) {
            this.mMin = min;
            return this;
        }

        /**
         * @param flat The average heartrate value for flat parts.
         * @return This {@link Builder} instance.
         * @see #getFlat()
         */
        @JsonProperty("flat")
        public Builder flat(final Double flat) {
            this.mFlat = flat;
            return this;
        }

        /**
         * @param downHill The average heartrate value for down hill parts.
         * @return This {@link Builder} instance.
         * @see #getDownHill()
         */
        @JsonProperty("downHill")
        public Builder downHill(final Double downHill) {
            this.mDownHill = downHill;
            return this;
        }

        /**
         * @param upHill The average heartrate value for up hill parts.
         * @return This {@link Builder} instance.
         * @see #getUpHill()
         */
        @JsonProperty("upHill")
        public Builder upHill(final Double upHill) {
            this.mUpHill = upHill;
            return this;
        }
    }
}
